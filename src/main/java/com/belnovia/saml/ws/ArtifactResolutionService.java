/*
 * Answers SAML artifact resolution by matching each artifact in a request against unexpired
 * saml_sessions rows and turning it into an assertion for the user it was issued to. resolve reads
 * the session's consumer, user and domain, then builds an assertion limited to the consumer's
 * service URL and valid for the domain's time limit. That assertion holds an authentication
 * statement naming the user and client address, and an attribute statement carrying the domain
 * code. request feeds SAML request elements of a DOM body to resolve; example writes a fixed test
 * body; the printResults methods dump an artifact to standard output.
 */
package com.belnovia.saml.ws;

import com.belnovia.db.PooledConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.apache.axis.utils.XMLUtils;
import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLBrowserProfile;
import org.opensaml.SAMLException;
import org.opensaml.SAMLIdentifier;
import org.opensaml.SAMLIdentifierFactory;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLRequest;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
* The Artifact Resolution Service.
*/

public class ArtifactResolutionService implements SAMLBrowserProfile.ArtifactMapper {

	static Logger logger = Logger.getLogger(ArtifactResolutionService.class.getName());

	/**
	 * Returns one response that gains an assertion for each valid artifact; its status reflects
	 * the last artifact handled, so the first invalid one sets REQUESTER and stops the loop while
	 * earlier assertions stay in the response.
	 */
	public SAMLResponse resolve(SAMLRequest request) throws SAMLException {
		SAMLResponse response = new SAMLResponse();
		Connection con = null;
		try {
			con = PooledConnectionManager.getConnection();
			// Scratch document that the finished response is written into at the end; an error
			// while doing so is rethrown as SAMLException.
			DocumentImpl doc = new DocumentImpl();

			// Begin doing the work:
				SAMLIdentifier idgen = SAMLIdentifierFactory.getInstance();
				System.err.println("SAML ID of request: " + request.getId());
				System.err.println("SAML Time of request: " + request.getIssueInstant().toString());

				// Create Response
				response.setInResponseTo(request.getId());
				response.setId(idgen.getIdentifier());
				System.err.println("SAML response ID: " + response.getId());

				//Find transactions in the database
				java.sql.PreparedStatement pstmt = con.prepareStatement("SELECT ss.*,sc.service_url FROM saml_sessions ss LEFT OUTER JOIN  saml_consumers sc ON (ss.consumer_id=sc.id) WHERE ss.artifact=? AND ss.expired_at>NOW()");

				String query_finduser = "select * from usr_dev_dom where id_usermap=?"; 
				java.sql.PreparedStatement pstmt_finduser = con.prepareStatement(query_finduser);

				String query_domain = "select id_domain, code, name, registered_url, use_saml, saml_idp_url, saml_assertion_timelimit  FROM domain where code=? and use_saml=1";
				java.sql.PreparedStatement pstmt_domain = con.prepareStatement(query_domain);

				// An artifact resolves once: its session expires as it is resolved.
				java.sql.PreparedStatement pstmt_expire = con.prepareStatement("UPDATE saml_sessions SET expired_at=NOW() WHERE artifact=? AND expired_at>NOW()");
	
				try {
				//Iterate (should be only one)
				System.err.println("Looping over request ...");
				Iterator it = request.getArtifacts();
				while(it.hasNext())
				{
					System.err.println("Checking artifact ...");
					SAMLArtifact artifact = (SAMLArtifact)it.next();

					// Only sessions whose expiry is still ahead match; the outer join keeps a
					// session whose consumer row is gone, with service_url then null.
					pstmt.setString(1, artifact.encode());
					pstmt_expire.setString(1, artifact.encode());
					ResultSet rs = pstmt.executeQuery();
					// The update runs only after the select finds a row and must change at least
					// one row; once a resolution has set expired_at, a later request for the same
					// artifact finds no row with expired_at>NOW() and is refused.
					if (rs.next() && pstmt_expire.executeUpdate() > 0) {
						System.err.println("Artifact is valid ...");
						String service_url = rs.getString("service_url");
						String ip = rs.getString("subject_ip");
						String id_user = rs.getString("id_user");
						// With several artifacts, each valid one overwrites the recipient, so the
						// last one's service URL remains.
						response.setRecipient(service_url);

						//FIXME: What if there is no domain assigned to user?
						String domaincode = "";
						// Without a usr_dev_dom row, the assertion names the user "unknown" and
						// carries an empty domain code.
						String username = "unknown";
						System.err.println("QUERY: " + query_finduser);
						pstmt_finduser.setString(1, id_user);
						ResultSet rs_finduser = pstmt_finduser.executeQuery();
						if (rs_finduser.next()) {
							domaincode = rs_finduser.getString("code");
							username = rs_finduser.getString("userid");
						}
						System.err.println("id_user = " + id_user);
						System.err.println("domain = " + domaincode);
						System.err.println("username = " + username);
						boolean useSAML = false;
						String idp_url = "http://www.idp-vendor.example/";
						// Stays at 60 seconds when the user's domain is missing or has use_saml
						// off.
						int timelimit = 60;
						System.err.println("QUERY: " + query_domain);
						pstmt_domain.setString(1, domaincode);
						ResultSet rs_domain = pstmt_domain.executeQuery();
						if (rs_domain.next()) {
							// JDBC getInt turns a NULL column into 0, which makes the assertion's
							// validity window empty.
							timelimit  = rs_domain.getInt("saml_assertion_timelimit");
							idp_url = rs_domain.getString("saml_idp_url");
							useSAML = true;
						}

						// Create a new assertion
						SAMLAssertion a = new SAMLAssertion();
						// Set its ID, issuer, and notbefore/on
						a.setId(idgen.getIdentifier());
						//FIXME - issuer is us: make it configurable for testing. 
						a.setIssuer("http://www.idp-vendor.example/");
						// The assertion is valid from now for timelimit seconds, so 60 gives an
						// end 60000 ms later; the product is int arithmetic, so limits above
						// 2147483 seconds overflow.
						a.setNotBefore(new Date());
						// Add conditions
						a.addCondition(new SAMLAudienceRestrictionCondition(java.util.Collections.singleton(service_url)));
						a.setNotOnOrAfter(new Date(System.currentTimeMillis() + timelimit*1000));
						
						// Create subject
						SAMLSubject subject = new SAMLSubject(new SAMLNameIdentifier(username,  null, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"), Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:artifact"), null, null);
						 
						// Create SAMLAuthenticationStatement
						SAMLAuthenticationStatement as = new SAMLAuthenticationStatement();
						// The subject names the user in the unspecified format with the artifact
						// confirmation method.
						as.setSubject(subject);
						as.setAuthInstant(new Date());
						as.setAuthMethod( "urn:oasis:names:tc:SAML:1.0:am:SPKI");
						// The client address recorded when the artifact was issued becomes the
						// statement's subject IP.
						as.setSubjectIP(ip);
						a.addStatement(as);

						//Now put in the domain code:

						SAMLAttributeStatement attrStatement = new SAMLAttributeStatement();
						
						// The attribute statement has its own bearer-confirmed subject rather than
						// the user, and carries the user's domain code as its one value.
						SAMLSubject attrSubject = new SAMLSubject(new SAMLNameIdentifier("IdpVendor",
									"urn:idp-vendor.example", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
									Collections.singleton("urn:oasis:names:tc:SAML:1.0:cm:bearer"),
									null, null);
						attrStatement.setSubject(attrSubject);
							
						SAMLAttribute attr = new SAMLAttribute();
						attr.setName("domaincode");
						attr.setNamespace("urn:idp-vendor.example");
						// An empty domain code is still sent, as a single empty value.
						attr.setValues(Collections.singleton(domaincode));
						attrStatement.addAttribute(attr);

						a.addStatement(attrStatement);
						
						// Add assertion to response
						response.addAssertion(a);
						
						//Update status in response
						SAMLException ok = new SAMLException(SAMLException.SUCCESS, "Successfully authenticated request.");
					  	// Each valid artifact resets the status to success.
					  	response.setStatus(ok);
					} else {
						// Not authenticated
						SAMLException failed = new SAMLException(SAMLException.REQUESTER, "Failed to authenticate request.");
					  	response.setStatus(failed);
						// Stops at the first invalid artifact; later artifacts are not examined.
						break;
					}
				}
				System.err.println("Done with request loop.");
				} catch (Exception ex) {
						// Database or SAML errors inside the loop become a RESPONDER status on the
						// returned response instead of an exception.
						SAMLException failed = new SAMLException(SAMLException.RESPONDER, "Unable to authenticate request.", ex);
					  	response.setStatus(failed);						
				}

			response.toDOM(doc, false);
		} catch (Exception exp) {
			// Errors outside the loop, such as getting the connection or preparing statements, are
			// logged and rethrown carrying only the message.
			logger.error(exp, exp);
			throw new SAMLException(exp.getMessage());	
		} finally {
			// Returns the connection to the pool whether or not resolution succeeded.
			PooledConnectionManager.closeConnection(con);
		}
		return response;
	}

	/**
	 * Ignores req and fills resp's body with a fixed ns0:TestNS0 element holding ns1:TestNS1 with
	 * the text TEST RESPONSE.
	 */
	public void example(SOAPEnvelope req, SOAPEnvelope resp) throws SOAPException
	{
		System.out.println("Running CheckArtifact.example(req, resp) ...");
		SOAPBody body = resp.getBody();
		Name ns0 = resp.createName("TestNS0", "ns0", "http://example.com");
		Name ns1 = resp.createName("TestNS1", "ns1", "http://example.com");
		SOAPElement bodyElmnt = body.addBodyElement(ns0);
		SOAPElement el = bodyElmnt.addChildElement(ns1);
		el.addTextNode("TEST RESPONSE");
	}

	// Resolves each SAML request element of the body and collects the responses in a new document.
	public Document request(Document bodydoc) throws SOAPException
	{
		System.out.println("Running CheckArtifact.request(req, resp) ...");

		Document replydoc = null;
		try {
			DocumentBuilder builder;
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			replydoc = builder.newDocument();
			
			// A DOM Document has at most one element child, so each call resolves at most one
			// request; other node types are only printed.
			NodeList nl = bodydoc.getChildNodes();
			int len = nl.getLength();
			for(int i=0; i<len; ++i) {
				Node n = nl.item(i);
				short typ = n.getNodeType();
				System.out.println("Node " + i + " (type " + typ + "): ");
				if (typ == Document.DOCUMENT_NODE) {
					System.out.println("Node is a Document.");
					System.out.println(XMLUtils.DocumentToString((Document)n));
				} else if (typ == Document.ELEMENT_NODE) {
					System.out.println("Node is a Element.");
					System.out.println(XMLUtils.ElementToString((Element)n));
					SAMLRequest req = new SAMLRequest((Element)n);
					SAMLResponse resp = resolve(req);
					Node r = resp.toDOM(replydoc, true);
					replydoc.appendChild(r);
				}
				System.out.println("");
			}
		} catch (Exception exp) {
			logger.error(exp, exp);	
		} 
		System.out.println("CheckArtifact.request all done!");
		return replydoc;
	}


	/**
	 * Prints with the URI line shown as NONE.
	 */
	void printResults(Artifact artifact) throws Exception {
		printResults(artifact, null);
	}
	
	/**
	 * Prints the same dump as TransferService.printResults, but to standard output; the ruler
	 * starts after nine spaces so its column 1 aligns with the first Base64 character.
	 */
	void printResults(Artifact artifact, Object o) throws Exception {
		if (artifact == null) return;
		Artifact.TypeCode typeCode = artifact.getTypeCode();
		String msg = "Artifact Type " + typeCode.toString();
		msg += " (size = " + artifact.size() + ")";
		System.out.println(msg);
		if (o != null) {
			System.out.println("URI:     " + o.toString());
		} else {
			System.out.println("URI:     NONE");
		}
		System.out.println("Hex:     " + artifact.toString());
		System.out.println("Base64:  " + artifact.encode());
	   System.out.println("         ----------------------------------------------------------------------");
	   System.out.println("         1234567890123456789012345678901234567890123456789012345678901234567890");
	   System.out.println("                  1         2         3         4         5         6         7");
	   System.out.println("         ----------------------------------------------------------------------");
	}

	public boolean DEBUG = true;

}
