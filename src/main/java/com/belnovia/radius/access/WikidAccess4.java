/*
 * Authenticates RADIUS users against numeric one-time passcodes. The request's source IP selects a
 * domain code from the properties table, and the request's contents select PAP, CHAP, MS-CHAP
 * v1/v2 or EAP-MD5. For each protocol the expected passcode comes from dbConn.checkCredentials and
 * is compared by AuthInfo's matching routine. On success the reply carries "Access Granted" plus
 * attributes from populateCustomAttributes, and for most protocols dbConn.loginSucceeds records
 * the login. An empty PAP or CHAP password instead gets an Access-Challenge with a random State,
 * and the follow-up response is checked through the wClient built by set(), which, like
 * setProperties/addNas and logs, must run before authenticate.
 */
package com.belnovia.radius.access;

import com.theorem.radserver3.A;
import com.theorem.radserver3.AccessDropException;
import com.theorem.radserver3.AccessImpl;
import com.theorem.radserver3.AccessRejectException;
import com.theorem.radserver3.Attribute;
import com.theorem.radserver3.AttributeDataType;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.AuthInfo;
import com.theorem.radserver3.EAPInfo;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.Microsoft;
import com.theorem.radserver3.RADIUSEncrypt;
import com.theorem.radserver3.VendorSpecific;
import com.theorem.radserver3.eap.EAPMD5Auth;
import com.belnovia.client.wClient;
import com.belnovia.radius.util.WikidDBConn;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class WikidAccess4 extends AccessImpl {
	private static boolean DEBUG = true;

	/**
	 * Host passed to the wClient constructor; setDataBaseURL also writes it.
	 */
	private String name = "";

	private String keyfile = "";

	private String pass = "";

	private int port = 0;

	String ccode = "";

	private LogImpl svr = null;

	private LogImpl dbg = null;

	private wClient wc;

	private WikidDBConn dbConn = new WikidDBConn();

	private static final TreeSet AUTHTYPE_LIST = new TreeSet();

	private Properties properties = null;

	String msg = "Access Denied";

	private String currentAuthType = "";

	public static final int SHUTDOWN = 0x42;

	private static final int PAP = 1;

	private static final int CHAP = 2;

	private static final int MSCHAP = 3;

	private static final int MSCHAP2 = 4;

	private static final int EAPMD5 = 5;
	
	private static final int EAPT = 6;
	
	private static final int LEAP = 7;

	private static final int DIGEST = 8;

	/**
	 * Holds the protocol picked by the most recent Access-Request; it is only reassigned when
	 * testForMSCHAP returns 1, 2 or 3, otherwise the earlier value stays.
	 */
	private int AUTH_TYPE = 0;

	private static final Logger log = Logger.getLogger(WikidAccess4.class);

	public void setPort(int port) {
		this.port = port;
	}

	public void setDatabasePassword(String pass) {
		this.pass = pass;
	}

	public void setDataBaseURL(String dburl) {
		this.name = dburl;
	}

	/**
	 * Stores the connection settings and builds wc from them; if the constructor throws, the error
	 * is logged and printed and wc keeps its previous value, which starts as null.
	 */
	public void set(String name, int port, String keyfile, String pass) {
		this.name = name;
		this.keyfile = keyfile;
		this.pass = pass;
		this.port = port;
		try {
			wc = new wClient(this.name, this.port, this.keyfile, this.pass);
		} catch (Exception wce) {
			log.error("Problem constructing wClient ", wce);
			System.out.println("Problem constructing wClient " + wce);
		}
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * authenticate looks up "/" followed by the NAS's dotted host address, so nasId must use that
	 * form to match.
	 */
	public void addNas(String nasId, String nasDomain) {
		if (properties == null)
			properties = new Properties();

		properties.setProperty(nasId, nasDomain);
	}

	public void setFileName(String passwordFile) {
		keyfile = passwordFile;
	}

	/**
	 * Only the server log is stored; it receives invalid attribute keys and bad challenge
	 * responses.
	 */
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
		this.svr = svrLog;
	}

	public void authenticate(AuthInfo auth) throws AccessDropException,
			AccessRejectException {

		AttributeList inList = auth.getRequestAttributeList();
		debug(inList);

		String name = auth.getUserName();
		byte[] secret = auth.getSecret();
		byte[] authenticator = auth.getAuthenticator();

		InetAddress sourceIP = auth.getSourceAddress();

		String sc = "";
		String passcode = "";

		if (sourceIP != null) {
			String NASip = sourceIP.getHostAddress();
			debug("NASip is '" + NASip + "'");
			// Throws NullPointerException if neither setProperties nor addNas has run, because
			// properties starts as null.
			sc = properties.getProperty("/" + NASip);
			boolean check = false;
			if (sc != null && !sc.equals("")) { // found a NAS configuration
				AttributeList rList = new AttributeList();
				EAPInfo eapi = auth.getEAP();
				if (auth.isAccessRequest()) {
					// 1 and 2 mean MS-CHAP v1 and v2; for 3, CHAP-Password selects CHAP, an
					// EAP-Message selects EAP-MD5, and anything else falls back to PAP.
					int chtest = auth.testForMSCHAP();
					if (chtest == 1) {
						AUTH_TYPE = MSCHAP;
					} else if (chtest == 2) {
						AUTH_TYPE = MSCHAP2;
					} else if (chtest == 3) {
						if (inList.exists(A.CHAP_Password)) {
							AUTH_TYPE = CHAP;
						} else if (eapi != null) {
							AUTH_TYPE = EAPMD5;
						} else {
							AUTH_TYPE = PAP;
						}
					}
					if (AUTH_TYPE == CHAP) {
						debug("This is a CHAP Request");
						boolean null_check = false;
						byte[] pwd = inList.getBinaryAttribute(A.CHAP_Password);
						if (pwd == null || secret == null
								|| authenticator == null) {
							error("This CHAP request is null.");
							throw new com.theorem.radserver3.AccessRejectException(
									"Access Denied");
						} else {
							// decrypt
							passcode = new String(RADIUSEncrypt.decrypt(pwd,
									secret, authenticator));
							// A CHAP response that matches an empty secret means the user typed
							// nothing, which triggers the offline challenge below.
							null_check = auth.cmpCHAP("".getBytes());
							// The decrypted value is padded with NULs, so everything from the
							// first NUL on is dropped.
							int nl = passcode.indexOf((char) 0);
							if (nl != -1)
								passcode = passcode.substring(0, nl);
							debug("RADIUS client supplied a passcode");
							// 1. If null: do offline challenge
							if (null_check) {
								debug("This CHAP Challenge.");
								// system-generated challenge
								String rnd = getChallengePrompt();
								// The same random string goes in the prompt and in State; the
								// client echoes State back, and the challenge-response branch
								// passes it to wc.
								rList.addAttribute(A.Reply_Message, "Offline Challenge "
										+ rnd + ": ");
								rList.addAttribute(A.State, rnd);

								populateCustomAttributes(rList, sourceIP
										.getHostAddress(), sc, name);
								auth.setResponseAttributes(rList);
								auth.setAccessChallenge();
								return;
							}
							// 2. Else check integer response
							WikidDBConn.DbResult pc = null;

							// Any failure here, including a null result from checkCredentials, is
							// caught and leaves check false, so the request is rejected below.
							try {
								byte[] chapChallenge = getPassword(auth);
								debug("name " + name + " sc " + sc + " pwd "
										+ pwd.toString() + " ChapCh "
										+ chapChallenge.toString());
								pc = dbConn.checkCredentials(sc, name);
								byte[] expected = convertToBytes(pc
										.getPasscode());
								check = auth.cmpCHAP(expected);
							} catch (Exception wce2) {
								error("CHAP check bombed with " + wce2);
							}
							if (!check) {
								log.info("Access denied for " + name
										+ ", domain code: " + sc + " client: "
										+ sourceIP);
								throw new com.theorem.radserver3.AccessRejectException(
										"Access Denied");
							} else {
								rList.addAttribute(A.Reply_Message, "Access Granted");
								populateCustomAttributes(rList, sourceIP
										.getHostAddress(), sc, name);
								auth.setResponseAttributes(rList);
								auth.setAccessAccept();
								// Recorded only after the accept has been set on auth.
								dbConn.loginSucceeds(sc, name, pc);
								log.info("Access granted for " + name
										+ ", domain code: " + sc + " client: "
										+ sourceIP);
								return;
							}
						}
					} else if (AUTH_TYPE == PAP) { // This is a PAP request
						debug("PAP Request");
						byte[] pwd = auth.getUserPassword();
						if (pwd == null || secret == null
								|| authenticator == null) {
							// Reject a PAP attempt with a null password
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new com.theorem.radserver3.AccessRejectException(
									"Access Denied");
						} else {
							passcode = new String(RADIUSEncrypt.decrypt(pwd,
									secret, authenticator));
							int nl = passcode.indexOf((char) 0);
							if (nl != -1)
								passcode = passcode.substring(0, nl);
							debug("RADIUS client supplied a passcode");
							// An empty password after NUL trimming starts the offline challenge
							// instead of a passcode check.
							if (passcode == null || passcode.equals("")) {
								// generate challenge prompt and state
								String rnd = getChallengePrompt();
								rList.addAttribute(A.Reply_Message, "Offline Challenge "
										+ rnd + ": ");
								rList.addAttribute(A.State, rnd);

								populateCustomAttributes(rList, sourceIP
										.getHostAddress(), sc, name);
								auth.setResponseAttributes(rList);
								auth.setAccessChallenge();
								return;
							} else {
								WikidDBConn.DbResult pc = null;
								try {
									// The AccessRejectException thrown here is caught by the outer
									// handler, which leaves check false, so a non-numeric passcode
									// still ends in the reject below. Values past the int range,
									// such as 3000000000, also fail to parse and are rejected.
									try {
										new Integer(passcode);
									} catch (NumberFormatException nfe) {
										debug("Passcode is not a number.");
										throw new com.theorem.radserver3.AccessRejectException(
												"Access Denied");
									}

									debug("Checking " + name + ":" + sc);
									pc = dbConn.checkCredentials(sc, name);
									debug("Server returns passcode: " + pc);
									byte[] expected = convertToBytes(pc
											.getPasscode());
									// Compares the trimmed decoded User-Password with the decimal
									// bytes of the stored passcode.
									check = auth.cmp(auth
											.trim(auth.getDecodedUserPassword()),
											expected);
									debug("Check returned " + check);

								} catch (Exception wce2) {
									debug("Check PAP bombed with " + wce2);
								}
								if (!check) {
									log.info("Access denied for " + name
											+ ", domain code: " + sc
											+ " client: " + sourceIP);
									throw new com.theorem.radserver3.AccessRejectException(
											"Access Denied");
								} else {
									rList.addAttribute(A.Reply_Message, "Access Granted");
									populateCustomAttributes(rList, sourceIP
											.getHostAddress(), sc, name);
									auth.setResponseAttributes(rList);
									auth.setAccessAccept();
									dbConn.loginSucceeds(sc, name, pc);
									log.info("Access granted for " + name
											+ ", domain code: " + sc
											+ " client: " + sourceIP);
									return;
								}
							}
						}
					} else if (AUTH_TYPE == MSCHAP) {
						debug("This is a MSCHAP version 1 request");
						// get vendor specific attribute
						VendorSpecific[] msList = inList
								.getVendorSpecific(Microsoft.VENDORID);
						// Without any MS-CHAP vendor-specific attribute the packet is dropped
						// rather than rejected.
						if (msList.length == 0) {
							log
									.warn("Missing Microsoft Vendor-Specific attribute.");
							throw new AccessDropException(
									"Missing Microsoft Vendor-Specific attribute.");
						}
						// get passcode
						WikidDBConn.DbResult pc = dbConn.checkCredentials(sc,
								name);
						byte[] expected = convertToBytes(pc.getPasscode());
						try {
							// A mismatch surfaces as an exception, not a return value; both kinds
							// are logged and rethrown with the same message.
							auth.cmpMSCHAP(expected);
						} catch (AccessRejectException e) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new AccessRejectException(e.getMessage());
						} catch (AccessDropException e) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new AccessDropException(e.getMessage());
						}

						rList.addAttribute(A.Reply_Message, "Access Granted");
						AttributeList resp = new AttributeList();
						populateCustomAttributes(resp, sourceIP
								.getHostAddress(), sc, name);

						// MS-CHAP2-Success and MS-CHAP-Error are read from the request list and
						// merged into the reply list.
						Attribute[] vs = inList
								.getVendorSpecific(Microsoft.VENDORID,
										Microsoft.MS_CHAP2_Success);
						resp.mergeAttributes(vs);
						vs = inList.getVendorSpecific(
								Microsoft.VENDORID,
								Microsoft.MS_CHAP_Error);
						resp.mergeAttributes(vs);
						auth.appendResponseAttributes(resp);
						auth.setAccessAccept();
						dbConn.loginSucceeds(sc, name, pc);
						log.info("Access granted for " + name
								+ ", domain code: " + sc + " client: "
								+ sourceIP);
						return;
					} else if (AUTH_TYPE == MSCHAP2) {
						debug("This is a MSCHAPV2 request");
						// get vendor specific attribute
						VendorSpecific[] msList = inList
								.getVendorSpecific(Microsoft.VENDORID);
						if (msList.length == 0) {
							log
									.warn("Missing Microsoft Vendor-Specific attribute.");
							throw new AccessDropException(
									"Missing Microsoft Vendor-Specific attribute.");
						}

						// get passcode
						WikidDBConn.DbResult pc = dbConn.checkCredentials(sc,
								name);
						// Same decimal-string bytes that convertToBytes produces.
						byte[] expected = Long.toString(pc.getPasscode())
								.getBytes();
						try {
							boolean result = false;
							try {
								// If the check with the flag false rejects, it is retried once
								// with true; a second reject goes to the outer handler.
								result = auth.cmpMSCHAP(expected, false);
							} catch (AccessRejectException ade) {
								result = auth.cmpMSCHAP(expected, true);
							}
						} catch (AccessRejectException e) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new AccessRejectException(e.getMessage());
						} catch (AccessDropException e) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new AccessDropException(e.getMessage());
						}

						rList.addAttribute(A.Reply_Message, "Access Granted");
						AttributeList resp = new AttributeList();
						populateCustomAttributes(resp, sourceIP
								.getHostAddress(), sc, name);
						Attribute[] vs = inList
								.getVendorSpecific(Microsoft.VENDORID,
										Microsoft.MS_CHAP2_Success);
						resp.mergeAttributes(vs);
						vs = inList.getVendorSpecific(
								Microsoft.VENDORID,
								Microsoft.MS_CHAP_Error);
						resp.mergeAttributes(vs);
						auth.appendResponseAttributes(resp);
						auth.setAccessAccept();
						dbConn.loginSucceeds(sc, name, pc);
						log.info("Access granted for " + name
								+ ", domain code: " + sc + " client: "
								+ sourceIP);
					} else if (AUTH_TYPE == EAPMD5) {
						try {
							WikidDBConn.DbResult pc = dbConn.checkCredentials(sc,
									name);
							byte[] expected = convertToBytes(pc.getPasscode());
							// doEAP throws on failure, so reaching the next line means the EAP
							// step passed.
							doEAP(auth, expected, rList);
						} catch (AccessRejectException eape) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw eape;
						} catch (AccessDropException deap) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw deap;
						}
						log.info("Access granted for " + name
								+ ", domain code: " + sc + " client: "
								+ sourceIP);
						return;
					}
				} else if (auth.isAccessChallengeResponse()) {
					if (eapi != null) {
						WikidDBConn.DbResult pc;
						try {
							pc = dbConn.checkCredentials(sc, name);
							byte[] expected = convertToBytes(pc.getPasscode());
							// Added before doEAP so that MD5 receives a list that already holds
							// the custom reply attributes.
							populateCustomAttributes(rList, sourceIP
									.getHostAddress(), sc, name);
							doEAP(auth, expected, rList);
						} catch (AccessRejectException eape) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw eape;
						} catch (AccessDropException deap) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw deap;
						}
						dbConn.loginSucceeds(sc, name, pc);
						log.info("Access granted for " + name
								+ ", domain code: " + sc + " client: "
								+ sourceIP);
						return;
					} else {
						// The State value the challenge carried; wc verifies the answer against
						// it.
						String state = inList.getStringAttribute(A.State);
						debug("state is " + state);
						// a CHAP client answers in CHAP-Password, with no User-Password to decrypt
						boolean chapAnswer = inList.exists(A.CHAP_Password);
						byte[] pwd = chapAnswer ? inList.getBinaryAttribute(A.CHAP_Password) : auth.getUserPassword();
						try {
							if (!chapAnswer)
								passcode = new String(RADIUSEncrypt.decrypt(pwd,
										secret, authenticator));
						} catch (Exception rande) {
							log.info("Access denied for " + name
									+ ", domain code: " + sc + " client: "
									+ sourceIP);
							throw new com.theorem.radserver3.AccessRejectException(
									"Access Denied");
						}
						debug("Checking " + name + " :: " + state + " :: "
								+ sc);
						if (!chapAnswer) {
							int nl = passcode.indexOf((char) 0);
							if (nl != -1)
								passcode = passcode.substring(0, nl);
							// Offline PAP answers are verified by wc, not by a local comparison
							// with checkCredentials.
							check = wc.CheckCredentials(name, state, passcode,
									sc);
							if (!check) {
								svr
										.write("Bad offline challenge response for user "
												+ name);
								log.info("Access denied for " + name
										+ ", domain code: " + sc + " client: "
										+ sourceIP);
								throw new com.theorem.radserver3.AccessRejectException(
										"Access Denied");
							}
						} else {
							// Supplies the CHAP challenge: CHAP-Challenge if present, otherwise
							// the request authenticator.
							byte[] chapChallenge = getPassword(auth);
							check = wc.chapVerify(name, sc, state, pwd,
									chapChallenge);
							if (!check) {
								svr
										.write("Bad offline challenge response for user "
												+ name);
								log.info("Access denied for " + name
										+ ", domain code: " + sc + " client: "
										+ sourceIP);
								throw new com.theorem.radserver3.AccessRejectException(
										"Access Denied");
							}
						}
						// This challenge-response branch does not call dbConn.loginSucceeds.
						rList.addAttribute(A.Reply_Message, "Access Granted");
						populateCustomAttributes(rList, sourceIP
								.getHostAddress(), sc, name);
						auth.setResponseAttributes(rList);
						auth.setAccessAccept();
						log.info("Access granted for " + name
								+ ", domain code: " + sc + " client: "
								+ sourceIP);
						return;
					}
				} else {
					// Reached when the packet is neither an Access-Request nor a challenge
					// response.
					debug("Unknown/Unsupported request");
					throw new com.theorem.radserver3.AccessRejectException(
							"Unknown/Unsupported request");
				}
			} else {
				error("The NAS IP supplied does not match the NAS table");
				throw new com.theorem.radserver3.AccessRejectException(
						"The NAS IP supplied does not match the NAS table");
			}
		} else {
			error("Sorry: your NAS didn't supply IP address");
			throw new com.theorem.radserver3.AccessRejectException(
					"Sorry: your NAS didn't supply IP address");
		}
	}

	/**
	 * Builds reply attributes from two sources: NAS-level attributes keyed by host address, then
	 * group attributes for the domain code and user. putAll lets a group value replace a NAS value
	 * with the same key. Keys are attribute numbers as text; each value is converted to the type
	 * the attribute needs, and a value that fails conversion is logged and skipped.
	 * Vendor-specific attributes for the group are appended last.
	 */
	private void populateCustomAttributes(AttributeList rList, String hostAddress,
			String domainCode, String user) {
		Hashtable<String,String> custAttribs = dbConn.getReturnAttributes(hostAddress);
		Hashtable<String,String> groupAttribs = dbConn.getGroupReturnAttributes(domainCode, user);
		custAttribs.putAll(groupAttribs);
		
		// Hashtable iteration order is unspecified, so the order of attributes in the reply is not
		// fixed.
		for(Map.Entry<String,String> ent : custAttribs.entrySet()) {
			// Integer.MIN_VALUE marks a key that did not parse; only the final string branch
			// checks for it.
			int attibKey = Integer.MIN_VALUE;
			try {
				attibKey = Integer.parseInt(ent.getKey().trim());
			}
			catch(Exception e) {
				this.svr.write("Invalid RADIUS attribute key for NAS " + hostAddress + ": " + ent.getKey());
			}

			if( (AttributeDataType.getDataType(attibKey) == AttributeDataType.IPADDR) ||
					(AttributeDataType.getDataType(attibKey) == AttributeDataType.IPV6ADDR)) {
				try {
					rList.addAttribute(attibKey, stringToIP(ent.getValue()));				
				}
				catch(UnknownHostException | NumberFormatException e) {
					log.debug("Invalid IP address for attribute " + attibKey);
				}
			}			
			else if( AttributeDataType.getDataType(attibKey) == AttributeDataType.INTEGER ) {
				try {
					rList.addAttribute(attibKey, Integer.parseInt(ent.getValue()));
				}
				catch(NumberFormatException e) {
					log.debug("Invalid Integer value for attribute " + attibKey);
				}
			}
			else if( AttributeDataType.getDataType(attibKey) == AttributeDataType.OCTETS ) {
				try {
					rList.addAttribute(attibKey, stringToOctets(ent.getValue()));
				}
				catch(Exception e) {
					log.debug("Invalid Octet value for attribute " + attibKey);
				}

			}
			else if( AttributeDataType.getDataType(attibKey) == AttributeDataType.DATE ) {
				try {
					rList.addAttribute(attibKey, stringToDate(ent.getValue()));
				}
				catch(ParseException e) {
					log.debug("Invalid Date value for attribute " + attibKey + " Date format is yyyy/MM/dd HH:mm");
				}

			}
			else {
				// assume String data type
				if(attibKey != Integer.MIN_VALUE) {
					rList.addAttribute(attibKey, ent.getValue());
				}
			}
		}
		
		// check for VSAs
		List<Attribute> vendorAttribs = dbConn.getGroupVendorReturnAttributes(domainCode, user);
		// Vendor attributes arrive already built and are added unchanged, in list order.
		for( int i=0; i<vendorAttribs.size(); i++ ) {
			rList.addAttribute(vendorAttribs.get(i));
		}		
	}
	
	/**
	 * Pattern is year/month/day hour:minute in the JVM default time zone; SimpleDateFormat is
	 * lenient by default, so a month of 13 rolls into the next year, and trailing text after a
	 * match is ignored.
	 */
	private Date stringToDate(String value) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return sdf.parse(value);
	}

	private byte[] stringToOctets(String value) {
		// Uses the platform default charset.
		return value.getBytes();
	}

	/**
	 * Each dot-separated decimal part becomes one byte: four parts give an IPv4 address, sixteen
	 * give IPv6, and any other count makes getByAddress throw UnknownHostException. write keeps
	 * only the low 8 bits, so 256 becomes 0; a non-numeric part throws NumberFormatException.
	 */
	private InetAddress stringToIP(String value) throws UnknownHostException {
		String[] parts = value.trim().split("\\.");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(String s : parts) {
			baos.write(Integer.parseInt(s));
		}
		
		return InetAddress.getByAddress(baos.toByteArray());
	}
	
	/**
	 * Picks the challenge bytes: User-Password if present, else CHAP-Challenge, else the first 16
	 * bytes of the request authenticator, which RADIUS CHAP uses when no CHAP-Challenge is sent.
	 * The authenticator must be at least 16 bytes, or arraycopy throws.
	 */
	byte[] getPassword(AuthInfo auth) {
		AttributeList aList = auth.getRequestAttributeList();
		byte[] value = aList.getBinaryAttribute(A.User_Password);
		if (value == null) {
			value = aList.getBinaryAttribute(A.CHAP_Challenge);
			if (value == null) {
				value = new byte[16];
				System.arraycopy(auth.getAuthenticator(), 0, value, 0, 16);
			}
		}
		return value;
	}

	/**
	 * Debug and error output go to both the logger and standard out, and only while DEBUG is true.
	 */
	void debug(String st) {
		if (DEBUG) {
			log.debug(st);
			System.out.println(st);
		}
	}

	void error(String st) {
		if (DEBUG) {
			log.error(st);
			System.out.println(st);
		}
	}

	void debug(AttributeList al) {
		if (DEBUG) {
			log.debug(al.toString());
			System.out.println(al.toString());
		}
	}

	/**
	 * Turns a random double into text and keeps at most its last 10 characters:
	 * "0.123456789012345" (17 chars) becomes "6789012345". Shorter strings are kept whole, and
	 * values below 0.001 print in E notation, so a prompt may contain "E" and "-".
	 */
	private static String getChallengePrompt() {
		SecureRandom sr = new SecureRandom();
		sr.generateSeed(12);
		double rnum = sr.nextDouble();
		String rnd = Double.toString(rnum);
		if (rnd.length() > 10) {
			rnd = rnd.substring(rnd.length() - 10);
		}
		return rnd;
	}

	/**
	 * Collects MS-CHAP2-Success and MS-CHAP-Error vendor attributes from the given list into a new
	 * list, the same merge done inline in the MS-CHAP branches.
	 */
	private AttributeList extractMSCHAPSuccess(AttributeList inList) {
		AttributeList resp = new AttributeList();
		Attribute[] vs = inList.getVendorSpecific(
				Microsoft.VENDORID, Microsoft.MS_CHAP2_Success);
		resp.mergeAttributes(vs);
		vs = inList.getVendorSpecific(Microsoft.VENDORID,
				Microsoft.MS_CHAP_Error);
		resp.mergeAttributes(vs);
		return resp;
	}

	/**
	 * Decimal text of the passcode, so leading zeros are not kept: a stored 012345 is held as
	 * 12345 and yields the bytes of "12345".
	 */
	private byte[] convertToBytes(long l) {
		return Long.toString(l).getBytes();
	}

	/**
	 * Runs one EAP-MD5 round against the expected passcode bytes, adding Reply-Message on success
	 * and throwing on failure.
	 */
	private void doEAP(AuthInfo auth, byte[] expected, AttributeList rList)
			throws AccessRejectException, AccessDropException {
		debug("This is a EAPMD5 request");
		EAPInfo eapic = auth.getEAP();
		if (eapic == null) {
			throw new AccessDropException(
					"Expecting an EAP-MD5 authentication. No EAP-Message attribute found in packet.");
		}
		// A start packet handled by the library returns here without any passcode check.
		if (eapic.handleStartPacket(null)) {
			return;
		}
		EAPPacket ep = eapic.getPacket();
		EAPMD5Auth md5Auth = new EAPMD5Auth(auth, ep);
		if (!md5Auth.MD5(expected, rList)) {
			debug("Call to EAPMD5Auth.MD5() returned false.  Password was not verified.");
			// On a mismatch the NAK is requested and the reject carries an EAP Failure packet with
			// the same identifier as the request; msg holds the reject text.
			md5Auth.getNAK();
			// The PW did not match
			msg = "Unknown EAP authentication  type requested: "
					+ ep.getTypeName();
			AccessRejectException areeap = new AccessRejectException(msg);
			areeap.setAttributes(ep.createFailure(ep.getPacketIdentifier()));
			throw areeap;
		}
		rList.addAttribute(A.Reply_Message,
				"Access Granted");
	}
}
