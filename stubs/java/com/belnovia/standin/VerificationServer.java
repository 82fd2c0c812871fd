/*
 * Stand-in for the product's network verification server (not in the repo, not served anywhere).
 * Listens with TLS on 127.0.0.1:8388 and answers the VERIFY transactions that wClient sends:
 * online passcodes through the project's WikidDBConn, offline and CHAP responses by the
 * OfflineResponse rule against devicemap.offKeyPub of the user's device in the domain.
 */
package com.belnovia.standin;

import com.belnovia.db.PooledConnectionManager;
import com.belnovia.radius.util.WikidDBConn;
import com.belnovia.server.transaction.WiKIDTransaction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class VerificationServer {

	private static final Logger log = Logger.getLogger(VerificationServer.class);
	private static final String KEYSTORE = "/opt/WiKID/private/localhost.p12";
	private static final String KEYSTORE_PASS = "passphrase";

	private static final WikidDBConn dbConn = new WikidDBConn();

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("/etc/WiKID/log4j.properties");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8388;
		ServerSocket ss = listen(port);
		log.info("Verification server listening on 127.0.0.1:" + ss.getLocalPort());
		System.out.println("Verification server listening on 127.0.0.1:" + ss.getLocalPort());
	}

	/**
	 * Opens the TLS socket on 127.0.0.1 (port 0 takes a free one) and serves it on a thread.
	 */
	public static ServerSocket listen(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream is = new FileInputStream(KEYSTORE);
		try {
			ks.load(is, KEYSTORE_PASS.toCharArray());
		} finally {
			is.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		final ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					} catch (Exception e) {
						log.debug("accept: " + e);
					}
				}
			}
		}, "verification-server");
		t.start();
		return ss;
	}

	private static void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				boolean ok = false;
				try {
					ok = verify(new SAXBuilder().build(new StringReader(line)).getRootElement());
				} catch (Exception e) {
					log.warn("Bad transaction: " + e);
				}
				out.write("<transaction><type>" + WiKIDTransaction.VERIFY + "</type><data><result>"
						+ (ok ? WiKIDTransaction.RESULT_VALID : WiKIDTransaction.RESULT_INVALID)
						+ "</result></data></transaction>\n");
				out.flush();
			}
		} catch (Exception e) {
			log.debug("connection: " + e);
		} finally {
			try {
				s.close();
			} catch (Exception ignored) {
			}
		}
	}

	private static boolean verify(Element tx) throws Exception {
		Element v = tx.getChild("data").getChild("verify");
		if (!Integer.toString(WiKIDTransaction.VERIFY).equals(tx.getChildTextTrim("type")) || v == null) {
			return false;
		}
		String user = v.getChildText("user-id");
		String domain = v.getChildText("domaincode");
		String challenge = v.getChildText("challenge");
		if (user == null || domain == null) {
			return false;
		}
		boolean ok;
		if (v.getChild("chap-password") != null) {
			ok = checkChap(user, domain, challenge, Base64.getDecoder().decode(v.getChildText("chap-password")),
					Base64.getDecoder().decode(v.getChildText("chap-challenge")));
		} else if (challenge != null) {
			ok = checkOffline(user, domain, challenge, v.getChildText("response"));
		} else {
			ok = checkOnline(user, domain, v.getChildText("passcode"));
		}
		log.info((ok ? "Valid" : "Invalid") + " verification for " + user + ", domain code: " + domain);
		return ok;
	}

	/**
	 * Good when it equals the user's current code, which is then consumed.
	 */
	private static synchronized boolean checkOnline(String user, String domain, String passcode) {
		WikidDBConn.DbResult pc = dbConn.checkCredentials(domain, user);
		if (pc.getId_curr_codes() == -1 || !Long.toString(pc.getPasscode()).equals(passcode)) {
			return false;
		}
		dbConn.loginSucceeds(domain, user, pc);
		return true;
	}

	private static boolean checkOffline(String user, String domain, String challenge, String response) throws Exception {
		for (byte[] key : offlineKeys(user, domain)) {
			if (OfflineResponse.compute(challenge, key).equals(response)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * CHAP-Password is the CHAP id followed by MD5(id + offline response + CHAP challenge).
	 */
	private static boolean checkChap(String user, String domain, String challenge, byte[] chapPassword, byte[] chapChallenge) throws Exception {
		if (challenge == null || chapPassword.length != 17) {
			return false;
		}
		for (byte[] key : offlineKeys(user, domain)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(chapPassword[0]);
			md.update(OfflineResponse.compute(challenge, key).getBytes(StandardCharsets.UTF_8));
			md.update(chapChallenge);
			if (MessageDigest.isEqual(md.digest(), Arrays.copyOfRange(chapPassword, 1, 17))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Offline public keys of the enabled user's devices in the domain.
	 */
	private static List<byte[]> offlineKeys(String user, String domain) throws Exception {
		List<byte[]> keys = new ArrayList<byte[]>();
		Connection con = PooledConnectionManager.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("select devicemap.offKeyPub from usermap, devicemap, \"domain\""
					+ " where usermap.id_devicemap=devicemap.id_devicemap and devicemap.domainid=domain.id_domain"
					+ " and upper(usermap.userid)=? and domain.code=? and usermap.status!=0");
			ps.setString(1, user.toUpperCase());
			ps.setString(2, domain);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				if (rs.getBytes(1) != null) {
					keys.add(rs.getBytes(1));
				}
			}
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		return keys;
	}
}
