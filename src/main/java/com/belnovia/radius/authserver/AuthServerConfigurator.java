/*
 * Builds a RADIUS server's runtime configuration. It loads a properties file and fills missing
 * settings from built-in defaults or a keyList. It reads enabled host rows and network client rows
 * from the database through pooled connections. It then installs log factories, NAS entries and
 * the listening address and ports on a RADIUSServer. The Properties object is the shared state:
 * readConfig fills it, the getters expose it, and reloadNAS rewrites its NAS entries. A server
 * must be supplied by constructor, setRADIUSServer or the readConfig argument before the server is
 * configured, since the server is called directly.
 */
package com.belnovia.radius.authserver;

import com.theorem.radserver3.NAS;
import com.theorem.radserver3.RADIUSServer;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.radius.access.SimpleDBAccess;
import com.belnovia.radius.log.MakeDbgLog;
import com.belnovia.radius.log.MakeSvrLog;
import com.belnovia.util.Config;
import com.belnovia.util.keyList;
import com.belnovia.util.stringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  This class coordinates the configuration of the AuthServer.
 */
public class AuthServerConfigurator {


    /**
     * The query in readConfig selects host rows of this type. A row's subtype then decides whether
     * it fills the plain keys (subtype 1) or the keys prefixed with acct_ (subtype 2).
     */
    private int radiusType = 1;
    private int radiusAuthSubType = 1;
    private int radiusAcctSubType = 2;


    /**
     *  Location for properties.
     */
    private Properties p = null;
    /**
     * The server that reloadNAS registers NASes on; it stays null until a constructor or
     * setRADIUSServer supplies one.
     */
    private RADIUSServer rs = null;
    /**
     * Evaluated once at class load from the BASEPATH setting; constructors fall back to it when
     * given a null path.
     */
    public static final String PROPERTIES_FILE = Config.getValue("BASEPATH")+"conf/WikidCode.properties";
    private String propertiesPath = PROPERTIES_FILE;
    /**
     * Created in readConfig from the configured database user and password. It is consulted before
     * the file for the key store, its password and the two packet limits.
     */
    private keyList kl = null;


	// Default values used when setting up the server

	private static final String jdbcDriver = "org.postgresql.Driver";

	private static final String jdbcURL = "jdbc:postgresql://127.0.0.1:5432/wikid";

	private static final String user = "wikidradserver";

	private static final String password = "";

	private static final String radiusAccessclass = "com.belnovia.radius.access.WikidAccess4";

	private static final String radiusPasswordfile = "passwords";

	private static final String radiusLog = "authserver.log";

	private static final String wauthHost = "127.0.0.1";

	private static final String wauthPort = "8388";

	private static final String wauthKfile = Config.getValue("BASEPATH") + "private/localhost.p12";

	private static final String wauthPass = "passphrase";
	/**
	 * Kept as strings because they are written straight into the radMinPack and radMaxPack
	 * properties when neither the keyList nor the file supplies them.
	 */
	private static final String minPack = "20";
	private static final String maxPack = "500";



	/**
	 * The properties start empty and stay so until readConfig loads them; a null path selects
	 * PROPERTIES_FILE.
	 */
	public AuthServerConfigurator(RADIUSServer irs, String propertyPath) {
		rs = irs;
		propertiesPath = propertyPath;
		if (propertiesPath == null)
			propertiesPath = PROPERTIES_FILE;
		p = new Properties();
	}


	/**
	 * No server is stored here, so setRADIUSServer must run before readConfig() or reloadNAS.
	 */
	public AuthServerConfigurator(String propertyPath) {
		propertiesPath = propertyPath;
		if (propertiesPath == null)
			propertiesPath = PROPERTIES_FILE;
		p = new Properties();

	}


	public AuthServerConfigurator() {
		propertiesPath = PROPERTIES_FILE;
		p = new Properties();
	}


	public void setRADIUSServer(RADIUSServer irs) {
		rs = irs;
	}


	public RADIUSServer getRADIUSServer() {
		return rs;
	}


	public void setPropertiesPath(String cfile) {
		propertiesPath = cfile;
	}


	public String getPrpertiesPath() {
		return propertiesPath;
	}


	/**
	 * Returns null before readConfig has run and for keys that neither the file, the defaults nor
	 * the database set.
	 */
	public String getProperty(String key) {
		return p.getProperty(key);
	}


	public Properties getProperties() {
		return p;
	}


	/**
	 * Returns the previous value for the key, or null if it had none.
	 */
	public Object setProperty(String pkey, String pvalue) {
		return p.setProperty(pkey, pvalue);
	}


	/**
	 * The given server is configured instead of the stored one, and the stored field is left
	 * unchanged, so a later reloadNAS still targets the server set earlier.
	 */
	public void readConfig(RADIUSServer rs)
		throws Exception {
		readConfig(rs, propertiesPath);
	}


	public void readConfig()
		throws Exception {
		readConfig(rs, propertiesPath);
	}


	/**
	 * Loads the file, then writes each default it falls back on back into the properties so later
	 * readers see one complete set. Host rows, logging, NASes and the server address follow in
	 * that order, since the debug log needs the host rows. Database and NAS errors print a line
	 * and exit the process with status 1; a bad host address or port is thrown to the caller.
	 */
	public void readConfig(RADIUSServer rs, String configFile)
		throws Exception {
		try
			{
				// Only a missing file is tolerated; any other read error propagates to the caller.
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(configFile));
				p.load(bis);
				bis.close();
			} catch (FileNotFoundException fnf) {
				// a missing file leaves only the defaults below
			}
		 String fuser = p.getProperty("user");
        if (fuser == null) {
            fuser = user;
            p.setProperty("user", fuser);
        }
        String fpassword = p.getProperty("password");
        if (fpassword == null) {
            fpassword = password;
            p.setProperty("password", fpassword);
        }


        // The user and password here are the file values when present, otherwise the built-in
        // ones.
        kl = new keyList(fuser,fpassword);
		// Setting up the auth server logging
		String logFile;

		// radius_log only names the log files and, unlike the settings below, is not written back
		// into the properties.
		if ((logFile = p.getProperty("radius_log")) == null) {
			logFile = radiusLog;
		}

		// With radius_log unset, the server log becomes BASEPATH plus
		// log/WiKIDradius.server.authserver.log, and the debug log gets the same name with debug
		// in place of server.
		String serverLogFile = Config.getValue("BASEPATH")+"log/WiKIDradius.server." + logFile;
		String debugLogFile = Config.getValue("BASEPATH")+"log/WiKIDradius.debug." + logFile;

		String accessClassName = "";
		if ((accessClassName = p.getProperty("radius_accessclass")) == null) {
			accessClassName = radiusAccessclass;
			p.setProperty("radius_accessclass", accessClassName);
		}

		String passwordfile = p.getProperty("radius_passwordfile");
		if (passwordfile == null) {
			passwordfile = radiusPasswordfile;
			p.setProperty("radius_passwordfile", passwordfile);
		}

		String jdbcurl = p.getProperty("jdbcURL");
		if (jdbcurl == null) {
			jdbcurl = jdbcURL;
			p.setProperty("jdbcURL", jdbcurl);
		}

		String jdbcdriver = p.getProperty("jdbcDriver");
		if (jdbcdriver == null) {
			jdbcdriver = jdbcDriver;
			p.setProperty("jdbcDriver", jdbcdriver);
		}

        // Precedence is keyList, then file, then built-in default. The winner is always written
        // back, so a keyList value replaces a file value in the properties. The same holds for the
        // next three settings.
        String wauthkfile = kl.get("radKeyStore");
        if (wauthkfile == null){
            wauthkfile = p.getProperty("wauth_kfile");
            if (wauthkfile == null)
                wauthkfile = wauthKfile;
            }
		p.setProperty("wauth_kfile", wauthkfile);

		String wauthpass = kl.get("localhost.p12PW");
        if (wauthpass == null){
            wauthpass = p.getProperty("wauth_pass");
            if (wauthpass == null)
                wauthpass = wauthPass;
        }
        p.setProperty("wauth_pass", wauthpass);

        String sMin = kl.get("radMinPack");
        if (sMin == null){
            sMin =  p.getProperty("radMinPack");
            if (sMin == null)
                sMin = minPack;
            }
        p.setProperty("radMinPack", sMin);

        String sMax = kl.get("radMaxPack");
        if (sMax == null){
            sMax =  p.getProperty("radMaxPack");
            if (sMax == null)
                sMax = maxPack;
        }
        p.setProperty("radMaxPack", sMax);


		// These two have no keyList lookup: the file value wins, else the default, and the result
		// is written back.
		String wauthhost = p.getProperty("wauth_host");
		if (wauthhost == null) {
			wauthhost = wauthHost;
		}
		p.setProperty("wauth_host", wauthhost);

		String wauthport = p.getProperty("wauth_port");
		if (wauthport == null) {
			wauthport = wauthPort;
		}
		p.setProperty("wauth_port", wauthport);

		// access to the database
		SimpleDBAccess db = new SimpleDBAccess(jdbcdriver, jdbcurl, user, password);

		// ************************************************************************************
		// Getting the host information
		ResultSet hostinfo = null;
		
		// Overwritten on every host row, so after the loop it holds the last row's level. Rows are
		// ordered by subtype, so an accounting row's level wins over the auth row's.
		int debugLevel = 0;
		Connection conn = null;
		try {
			// The connection comes from the pool and is handed back in the finally block below.
			conn = PooledConnectionManager.getConnection();
			Statement stat = conn.createStatement();

			try {
				// Only enabled rows of radiusType are read, ascending by subtype, so any auth row
				// is processed before any accounting row.
				hostinfo = db.select(stat,
						"select name,ip,port,config,multihome,subtype,debug_level,restrict_nc from host where type=" 
						+ radiusType + " and enabled=1 order by subtype");
			} catch (NullPointerException hnp) {
				System.out.println("A host of null pointers");
				System.exit(1);
			}
			try {
				// The exception thrown here is caught by the outer handler, which prints it and
				// exits.
				if (hostinfo == null) {
					throw new Exception("There is no enabled host on this WiKID Server");
					
				}
			} catch (NullPointerException np) {
				System.out.print("Null pointy");
				System.exit(1);
			}
			try {
				while (hostinfo.next()) {
					String prefix = "";

					// Subtype "1" writes plain keys such as ip, and "2" writes acct_ip and so on.
					// Anything else, including null, ends in the outer handler and exits.
					String subtype = hostinfo.getString("subtype");
					if (subtype == null) {
						throw new Exception("Unknown Radius Subtype.");
					} else if (subtype.equals(radiusAuthSubType + "")) {
						prefix = "";
					} else if (subtype.equals(radiusAcctSubType + "")) {
						prefix = "acct_";
					} else {
						throw new Exception("Unknown Radius Subtype.");
					}

					String debug_level = hostinfo.getString("debug_level");
					// the stored level is one above the internal one; 0 turns off the debug log
					try {
						// A stored 1 gives 0 and turns the debug log off, and a stored 3 gives 2.
						// A null or non-numeric value also yields 0, because parseInt throws
						// NumberFormatException for both.
						debugLevel = Integer.parseInt(debug_level);
						debugLevel--;
					} catch (NumberFormatException nfe) {
						debugLevel = 0;
					}

					// runName is not stored in the database
					p.setProperty(prefix + "runName", "WikidRadius" + prefix);

					// A null column here makes setProperty throw NullPointerException. The handler
					// after the loop catches it, and the remaining rows are skipped without
					// exiting.
					p.setProperty(prefix + "name", hostinfo.getString("name"));
					p.setProperty(prefix + "ip", hostinfo.getString("ip"));
					p.setProperty(prefix + "port", hostinfo.getString("port"));

					// A null, "1" or "on" enables multihoming, and any other value disables it.
					// The server setting is applied per row, so the last row decides.
					String mh = hostinfo.getString("multihome");
					if (mh != null && !mh.equals("1") && !mh.equals("on")) {
						rs.setMultihome(false);
					} else {
						rs.setMultihome(true);
					}

					// Properties hold no nulls: a null column is left unset
					if (mh != null)
						p.setProperty(prefix + "mh", mh);
					// Restrict the NC check to a specific NC
					String rnc = hostinfo.getString("restrict_nc");
					if (rnc != null)
						p.setProperty(prefix + "rnc", rnc);
					// set the debug on/off
					p.setProperty(prefix + "debug", hostinfo.getString("debug_level"));


					// Password and secret encodings come from the host's config column
					// Missing pwencode or scencode entries default to "UTF8"; present values are
					// trimmed.
					Hashtable<String, String> x = stringUtils.toHash(hostinfo.getString("config"));

					String ptemp = x.get("pwencode");
					String stemp = x.get("scencode");
					if (ptemp != null) {
						p.setProperty(prefix + "pwencode", ptemp.trim());
					} else {
						p.setProperty(prefix + "pwencode", "UTF8");
					}
					if (stemp != null) {
						p.setProperty(prefix + "scencode", stemp.trim());
					} else {
						p.setProperty(prefix + "scencode", "UTF8");
					}
				}
			} catch (NullPointerException anp) {
				// The process continues after this message, so any settings the interrupted row
				// never wrote keep their file or default values.
				System.out.println("A Null pointer in the while");
			}
		} catch (Exception dbe) {
			System.out.println("AuthServerConfigurator Exception from Host connection: " + dbe);
			System.exit(1);
		} finally {
			PooledConnectionManager.closeConnection(conn);
		}


		// ***************************************************************

		// Server and debug logging
		MakeSvrLog logImpl = new MakeSvrLog(serverLogFile);
		// The server log factory is installed before the debug one, and no debugLog call happens
		// before both are in place.
		rs.setServerLogImplFactory(logImpl);
		if (debugLevel == 0) {
			debugLogFile = "false";
		}


		MakeDbgLog dlogImpl = new MakeDbgLog(debugLogFile);
		rs.setDebugLogImplFactory(dlogImpl);

		rs.debugLog("Server Logging started.");
		new SimpleDBAccess(jdbcdriver, jdbcurl, user, password);
		// *********************************************************************************
		// Gather information about the NCs
		int totalNas = 0;

		java.sql.Connection conn2 = null;

		try {
			// A second pooled connection is used for the client rows, with the same db helper as
			// the host query.
			conn2 = PooledConnectionManager.getConnection();
			Statement stat2 = conn2.createStatement();
			
			ResultSet nasinfo = null;
			totalNas = 0;

			try {
				// Ordering by id_nc makes the NAS1, NAS2 … labels follow id order.
				nasinfo = db.select(stat2,"select id_nc,ip,name,secret,enforced,domain from radius_nc_view order by id_nc");
				while (nasinfo.next()) {
					String nasname = nasinfo.getString("name");
					if (nasname != null) {
						nasname = nasname.trim();
					}
					String nasip = nasinfo.getString("ip");
	
					InetAddress nasAddr = null;
					try {
						// An address that cannot be resolved is logged and rethrown; the handler
						// below then prints it and exits with status 1.
						nasAddr = InetAddress.getByName(nasip);
					} catch (Exception e) {
						rs.debugLog("NAS " + nasname + " has an unresolved address: [" + nasip + "]");
						throw new Exception("NAS " + nasname + " has an unresolved address: [" + nasip + "]");
					}
					String nassecret = nasinfo.getString("secret");
					if (nassecret != null) {
						nassecret = nassecret.trim();
					}
	
					String nasenforced = nasinfo.getString("enforced");
	
					// enforcement is currently always off
					boolean enforced = "1".equals(nasenforced);
					enforced = false;
					String nasdomain = nasinfo.getString("domain");
					if (nasdomain != null) {
						nasdomain = nasdomain.trim();
					}
	
					// For example, the third row gives the label NAS3. Its value holds the
					// InetAddress text form (host name and address joined by a slash), and a null
					// domain becomes the text null through concatenation.
					totalNas++;
					String nasLabel = "NAS" + Integer.toString(totalNas);
					p.setProperty(nasLabel, "nasName=" + nasAddr + "&nasdomain=" + nasdomain);
	
					NAS nas = new NAS(nasAddr, nassecret);
					rs.addNAS(nas);
	
					// The secret is masked in the debug line and only its trimmed value is passed
					// to the NAS.
					rs.debugLog("NAS: " + nasAddr + ", " + nasname + ", " + "********" + ", " + "," + enforced + ", " + nasdomain);
				}
				// Written only after every row succeeds; a failing row exits before this point.
				p.setProperty("totalNas", Integer.toString(totalNas));
			} catch (Exception NASe) {
				System.out.println("AuthServerConfigurator Exception from NAS connection: " + NASe);
				System.exit(1);
			}
		} finally {
			PooledConnectionManager.closeConnection(conn2);
		}


		InetAddress hostAddr = null;
		String hostip = "";
		try {
			// The unprefixed ip comes from a subtype 1 row or, if there is none, from the
			// properties file.
			hostip = p.getProperty("ip");
			hostAddr = InetAddress.getByName(hostip);
		} catch (Exception e) {
			rs.debugLog("Host has a bad inet address: " + hostip);
			throw new Exception("Host has a bad inet address: " + hostip);
		}

		String authPort = p.getProperty("port");
		String acctPort = p.getProperty("acct_port");

		int iauthPort = 0;
		int iacctPort = 0;

		try {
			// A missing port reaches parseInt as null and is reported as a bad port number: null.
			// A missing accounting port becomes 0.
			iauthPort = Integer.parseInt(authPort);
			if (acctPort != null) {
				try {
					iacctPort = Integer.parseInt(acctPort);
				} catch (NumberFormatException acctnfe) {
					rs.debugLog("Host has a bad port number: " + acctPort);
					// This plain Exception is not a NumberFormatException, so the catch below
					// skips it and it goes straight to the caller.
					throw new Exception("Host has a bad accounting port number: " + acctPort);
				}

			} else {
				iacctPort = 0;
			}

		} catch (NumberFormatException nfe) {
			rs.debugLog("Host has a bad port number: " + authPort);
			throw new Exception("Host has a bad port number: " + authPort);
		}

		// runName is WikidRadius for an auth row. It is read unprefixed, so only a subtype 1 row
		// or the file supplies it.
		String hostname = p.getProperty("runName");
		rs.setServerInfo(hostAddr, hostname, iauthPort, iacctPort);

		rs.debugLog(hostAddr + ", " + hostname + ", " + iauthPort + ", " + iacctPort);
	}



	/**
	 *  Tokenizer that keeps empty fields between consecutive separators.
	 */
	class FullStringTokenizer {

		private String[] toks = null;
		private int tokenPosn = 0;


		/**
		 * Empty fields come back as null entries. For example, "a,,b" with "," yields a, null, b,
		 * and a leading separator yields a leading null.
		 */
		FullStringTokenizer(String data, String sep) {
			tokenize(data, sep, "");
		}


		FullStringTokenizer(String data, String sep, String empty) {
			tokenize(data, sep, empty);
		}


		private void tokenize(String data, String sep, String empty) {
			// it's hard to know in advance how many tokens the string holds
			String[] tList = new String[100]; // One hundred long?!
			int scount = 0;
			// A separator is appended so the last field is followed by one. The initial lastToken
			// equals that separator, so a separator at the very start counts as consecutive.
			char sepChar = sep.charAt(0);
			data += sepChar;
			StringTokenizer st = new StringTokenizer(data, sep, true);
			String thisToken = "";
			String lastToken = "" + sepChar;
			while (st.hasMoreTokens()) {
				// Tokens are trimmed before the comparisons, and separator tokens are dropped from
				// the output only when they are commas.
				thisToken = (st.nextToken()).trim();
				if (thisToken.equals(lastToken)) {
					// We have found two consecutive separators. We have to insert an empty entry into
					// the output array to handle this.
					tList[scount++] = null;
				} else if (thisToken.equals(","))
					;
				else {
					// We have a normal token, put it in the array as usual
					tList[scount++] = thisToken;
				}
				lastToken = thisToken;
			}
			toks = new String[scount];
			System.arraycopy(tList, 0, toks, 0, scount);
			tokenPosn = 0;
		}


		boolean hasMoreTokens() {
			return tokenPosn < toks.length;
		}


		String getNextToken() {
			// Throws ArrayIndexOutOfBoundsException past the end, so callers check hasMoreTokens
			// first.
			return toks[tokenPosn++];
		}


		String[] getAllTokens() {
			// Returns the internal array itself, so changes by the caller affect later
			// getNextToken results.
			return toks;
		}
	}

    /**
     * Repeats the NAS part of readConfig with the given connection settings. It numbers labels
     * from NAS1 again, so labels above the new totalNas keep old values. Any failure exits the
     * process with status 1.
     */
    public void reloadNAS(String jdbcdriver, String jdbcurl, String user, String password)
    {
        try {
            // Registers NASes on the server held in the field, not one passed to readConfig.
            SimpleDBAccess db1 = new SimpleDBAccess(jdbcdriver, jdbcurl, user, password);

            //************************************************************************************
            // database connection for the NASes.

            java.sql.Connection conn2 = null;

            try {
                conn2 = PooledConnectionManager.getConnection();
                Statement stat2 = conn2.createStatement();

                ResultSet nasinfo = null;
                // Counting restarts at zero, so labels are rewritten from NAS1 and totalNas
                // reflects only this reload.
                int totalNas = 0;

                try {
                    nasinfo = db1.select(stat2,"select id_nc,ip,name,secret,enforced,domain from radius_nc_view order by id_nc");
                    while (nasinfo.next()) {
                        String nasname = nasinfo.getString("name");
                        if (nasname != null) {
                            nasname = nasname.trim();
                        }
                        String nasip = nasinfo.getString("ip");

                        InetAddress nasAddr = null;
                        try {
                            nasAddr = InetAddress.getByName(nasip);
                        } catch (Exception e) {
                            rs.debugLog("NAS " + nasname + " has an unresolved address: [" + nasip + "]");
                            throw new Exception("NAS " + nasname + " has an unresolved address: [" + nasip + "]");
                        }
                        String nassecret = nasinfo.getString("secret");
                        if (nassecret != null) {
                            nassecret = nassecret.trim();
                        }

                        String nasenforced = nasinfo.getString("enforced");

                        // enforcement is currently always off
                        boolean enforced = "1".equals(nasenforced);
                        enforced = false;
                        String nasdomain = nasinfo.getString("domain");
                        if (nasdomain != null) {
                            nasdomain = nasdomain.trim();
                        }

                        totalNas++;
                        String nasLabel = "NAS" + Integer.toString(totalNas);
                        p.setProperty(nasLabel, "nasName=" + nasAddr + "&nasdomain=" + nasdomain);

                        NAS nas = new NAS(nasAddr, nassecret);
                        rs.addNAS(nas);

                        rs.debugLog("NAS: " + nasAddr + ", " + nasname + ", " + "********" + ", " + "," + enforced + ", " + nasdomain);
                    }
                    p.setProperty("totalNas", Integer.toString(totalNas));
                } catch (Exception NASe) {
                    System.out.println("AuthServerConfigurator Exception from NAS connection: " + NASe);
                    System.exit(1);
                }
            } finally {
                PooledConnectionManager.closeConnection(conn2);
            }
        } // end of NAS
    catch (Exception dbNAS) {
        System.out.println("Exception getting NASes" + dbNAS);
        System.exit(1);
    }
    }

}
