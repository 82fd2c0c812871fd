/*
 * Handles the first step of an artifact sign-in by turning a GET with TARGET, and optionally USER
 * and PASSCODE, into a redirect to the SAML consumer registered for that target. doGet looks up
 * the user's domain, checks whether that domain has use_saml set, and reads the consumer's service
 * URL and parameter names. The redirect carries the target, plus a fresh artifact only when SAML
 * is on and the passcode matches the user's current one. Each issued artifact is stored in
 * saml_sessions with expiry, consumer and client address, where ArtifactResolutionService later
 * looks it up. Any failure empties the redirect and yields a 500 response.
 */
package com.belnovia.saml;

import com.belnovia.db.PooledConnectionManager;
import com.belnovia.radius.util.WikidDBConn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.opensaml.SAMLConfig;
import org.opensaml.SAMLIdentifier;
import org.opensaml.artifact.Artifact;
import org.opensaml.artifact.SAMLArtifact;
import org.opensaml.artifact.SAMLArtifactType0001;
import org.opensaml.artifact.Util;

public class TransferService extends HttpServlet {
	static Logger logger = Logger.getLogger(TransferService.class.getName());

	public TransferService() {}

	/**
	* Initialize global variables
	*
	* @throws ServletException if an error occurs
	*/
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
	}
	

	public void destroy() {}

	/**
	* Process a GET request.
	*
	* @param request the servlet request
	* @param response the servlet response
	* @throws IOException if an error occurs
	* @throws ServletException if an error occurs
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		// The redirect target is built step by step; an empty buffer after the try block is the
		// failure signal checked below.
		StringBuffer location = new StringBuffer("");
		
		byte[] handle = null;
		// Source of the random 20-byte artifact handle.
		SAMLIdentifier idgen = SAMLConfig.instance().getDefaultIDProvider();

		logger.debug("Received client connection.");
		int requestAction = -1;
		
		// The servlet's own request URL serves as the provider id from which the artifact's source
		// id is derived.
		String providerIdStr = request.getRequestURL().toString();
		String target_url = request.getParameter("TARGET");
		// A missing TARGET ends the request with 400 before any database work.
		if (target_url == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "TARGET is missing");
			return;
		}
		String service_url = null;
		String user = request.getParameter("USER");
		String passcode = request.getParameter("PASSCODE");
		// Stays "-1" when no usr_dev_dom row matches, and that value is then stored with the
		// session.
		String id_user = "-1";
		// Without USER, the literal name ANONYMOUS is looked up like any other user id.
		if (user == null)
			user = "ANONYMOUS";

		int consumer_id = -1;
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = PooledConnectionManager.getConnection();
			//FIXME: What if there is no domain assigned to user?
			String domaincode = "";

			// Only the first matching row is read, giving the user's id_usermap and domain code;
			// with no row the domain code stays empty.
			String query = "select * from usr_dev_dom where userid=?"; 
		    System.err.println("QUERY: " + query);
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, user);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				id_user = rs.getString("id_usermap");
				domaincode = rs.getString("code");
			}
			System.err.println("id_user = " + id_user);
			System.err.println("domain = " + domaincode);
			boolean useSAML = false;
			String timelimit = "60";
			
			// Only a domain with use_saml=1 matches; a match turns SAML on and takes the assertion
			// time limit in seconds as a string.
			query = "select id_domain, code, name, registered_url, use_saml, saml_idp_url, saml_assertion_timelimit from domain where code=? and use_saml=1";
		    System.err.println("QUERY: " + query);
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, domaincode);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				timelimit  = rs.getString("saml_assertion_timelimit");
				useSAML = true;
			}
			//Now: get the URL and parameter name to use for this SP
		    query = "select id, service_url, p_name_target, p_name_artifact from saml_consumers where lower(target_url)=?";
		    System.err.println("QUERY: " + query);
		    pstmt = con.prepareStatement(query);
		    pstmt.setString(1, target_url.toLowerCase());
			 rs = pstmt.executeQuery();
			 //Defaults:
			 String t_key = "TARGET";
			 String a_key = "SAMLart";
			 if (rs.next()) {
				 service_url = rs.getString("service_url");
				 consumer_id = rs.getInt("id");
				 String temp = rs.getString("p_name_target");
				 // A null or empty column keeps the default parameter name, TARGET or SAMLart.
				 if (temp!=null && temp.length()>0) {t_key = temp;}
				 temp = rs.getString("p_name_artifact");
				 if (temp!=null && temp.length()>0) {a_key = temp;}
			 } else {
				 throw new Exception("No SAML consumer for TARGET " + target_url);
			 }
			 location.append(service_url);
			 if (location.indexOf("?")>=0)
				 location.append("&");
			 else
				 location.append("?"); 
			 location.append(t_key + "="); 
			 // The target is percent-encoded as UTF-8 so its own ? and & characters do not split
			 // the redirect's query.
			 location.append(URLEncoder.encode(target_url, "UTF-8"));

			 if (useSAML) {
				 // An artifact only for the user's current passcode (PASSCODE), which is then used up.
				 WikidDBConn dbConn = new WikidDBConn();
				 WikidDBConn.DbResult pc = dbConn.checkCredentials(domaincode, user);
				 // SAML stays on only if the user has a current code (id not -1) and PASSCODE
				 // equals the decimal form of the stored passcode: stored 12345 matches "12345"
				 // but not "012345", and a null PASSCODE never matches.
				 useSAML = pc.getId_curr_codes() != -1 && Long.toString(pc.getPasscode()).equals(passcode);
				 if (useSAML)
					 dbConn.loginSucceeds(domaincode, user, pc);
			 }
			 // When SAML is off, the redirect still happens and carries only the target parameter.
			 if (useSAML) {
				 handle = idgen.generateRandomBytes(20);
				 byte[] sourceId = Util.generateSourceId(providerIdStr);
				 // A type 0001 artifact is a two-byte type code, the 20-byte source id and the
				 // 20-byte handle, 42 bytes in all.
				 SAMLArtifact artifact = new SAMLArtifactType0001(sourceId, handle);
				 location.append("&");
				 
				 // The Base64 form is URL-encoded with the platform default charset, so characters
				 // such as + and = become %2B and %3D.
				 location.append(a_key + "=" + java.net.URLEncoder.encode(artifact.encode()));
				 System.err.println(a_key + "= '" + artifact.encode() + "'");

				 // The session is keyed by the Base64 artifact and expires timelimit seconds from
				 // now, so "60" gives NOW() + INTERVAL '60s'; the client address stored here later
				 // becomes the assertion's subject IP.
				 query="INSERT INTO saml_sessions (created_at, artifact, id_user, expired_at, consumer_id, subject_ip) "
					+ "VALUES (NOW(),?,?,NOW() + INTERVAL '" + timelimit + "s' ,?, ?)";
				 System.err.println("QUERY: " + query);
				 pstmt=con.prepareStatement(query);
				 pstmt.setString(1, artifact.encode());
				 pstmt.setString(2, id_user);
				 pstmt.setInt(3, consumer_id);
				 pstmt.setString(4, request.getRemoteAddr());
				 System.err.println("Running with parameters: id_user=" + id_user + "; consumer_id=" + consumer_id + "; remoteAddr=" + request.getRemoteAddr() + "; artifact=" + artifact.encode());
				 pstmt.execute();
				 System.err.println("done.");
			 }
			 // Closing here and nulling con means finally passes null to closeConnection on
			 // success, and passes the still-open connection only on failure.
			 con.close();
			 con = null;
		} catch (Exception e) {
			System.err.flush();
			if (requestAction == 0) {
				logger.error("At requestAction=0", e);
			} else {
				logger.debug(e, e);
			}
			e.printStackTrace();
			location.setLength(0);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		if (location.length() == 0) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		System.err.println("Sending redirect ...");
		response.sendRedirect(location.toString());
		System.err.println("All done!");
	}

	/**
	 * Writes only the low-order byte of code as the body, so 500 becomes the single byte 244, and
	 * sets no HTTP status.
	 */
	private void sendError(int code, HttpServletResponse response) throws IOException {
		OutputStream out = response.getOutputStream();
		out.write(code);
		out.flush();
	}
	
	/**
	 * Prints with the URI line shown as NONE.
	 */
	void printResults(Artifact artifact) throws Exception {
		printResults(artifact, null);
	}
	/**
	 * Prints the artifact's type, size, hex and Base64 forms to standard error; the ruler lines
	 * start after nine spaces, the width of "Base64:  ", so ruler column 1 sits under the first
	 * Base64 character.
	 */
	void printResults(Artifact artifact, Object o) throws Exception {
		if (artifact == null) return;
		Artifact.TypeCode typeCode = artifact.getTypeCode();
		String msg = "Artifact Type " + typeCode.toString();
		msg += " (size = " + artifact.size() + ")";
		System.err.println(msg);
		if (o != null) {
			System.err.println("URI:     " + o.toString());
		} else {
			System.err.println("URI:     NONE");
		}
		System.err.println("Hex:     " + artifact.toString());
		System.err.println("Base64:  " + artifact.encode());
	   System.err.println("         ----------------------------------------------------------------------");
	   System.err.println("         1234567890123456789012345678901234567890123456789012345678901234567890");
	   System.err.println("                  1         2         3         4         5         6         7");
	   System.err.println("         ----------------------------------------------------------------------");
	}

	public boolean DEBUG = true;

}
