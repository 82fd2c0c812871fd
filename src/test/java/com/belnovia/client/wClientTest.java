/*
 * Runs wClient against a VerificationServer on a free port, using a domain, a device and a user
 * created in the wikid database before all tests and removed by TestRows.dropDomain after them.
 * The device carries a random 32-byte offline public key, and the tests compute expected offline
 * responses from it with OfflineResponse. The tests cover a one-time online code, an offline
 * challenge and response, and a CHAP password whose secret is such a response.
 */
package com.belnovia.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovia.TestRows;
import com.belnovia.standin.OfflineResponse;
import com.belnovia.standin.VerificationServer;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * wClient against the verification stand-in, with rows of its own.
 */
public class wClientTest {

	private static ServerSocket server;
	private static Connection con;
	private static String domain;
	private static String user;
	/**
	 * Ids returned by the inserts in setUp; id_devicemap ties codes to the device, and id_domain
	 * is what tearDown drops.
	 */
	private static long id_domain, id_devicemap;
	/**
	 * Stored as the device's offkeypub, so a response computed here from these bytes is what the
	 * server expects.
	 */
	private static byte[] offKeyPub = new byte[32];

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system choose a free port; client() reads it back with getLocalPort.
		server = VerificationServer.listen(0);
		con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/wikid", "wikidadmin", "<db-password>");
		SecureRandom r = new SecureRandom();
		r.nextBytes(offKeyPub);
		// Random suffixes keep these rows apart from other runs' domain codes and user ids.
		domain = "vt" + Math.abs(r.nextInt());
		user = "alice" + Math.abs(r.nextInt());
		id_domain = insert("insert into full_domain (code, name, ddname) values (?, ?, ?) returning id_domain", domain, domain, domain);
		id_devicemap = insert("insert into full_devicemap (deviceid, domainid, offkeypub) values (?, ?, ?) returning id_devicemap",
				r.nextLong(), id_domain, offKeyPub);
		insert("insert into full_usermap (id_devicemap, userid) values (?, ?) returning id_usermap", id_devicemap, user);
	}

	/**
	 * Binds values in order to parameters 1, 2, … of an INSERT … RETURNING, runs it as a query,
	 * and returns the first column of its one row, the new id.
	 */
	private static long insert(String sql, Object... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getLong(1);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// dropDomain deletes codes, user maps, devices and device maps before the domain row
		// itself.
		server.close();
		TestRows.dropDomain(con, id_domain);
		con.close();
	}

	private static wClient client() {
		return new wClient("127.0.0.1", server.getLocalPort(), "/opt/WiKID/private/localhost.p12", "passphrase");
	}

	@Test
	public void onlineCodeWorksOnce() throws Exception {
		// The code expires one minute after the insert, so the checks below must run within that
		// minute.
		insert("insert into curr_codes (code, expire, id_devicemap) values (?, now() + interval '1 minute', ?) returning id_curr_codes",
				482913, id_devicemap);
		wClient wc = client();
		// A wrong code and an unknown user fail; the upper-cased user name then succeeds, and
		// repeating the same code afterwards fails.
		assertFalse(wc.CheckCredentials(user, "482914", domain));
		assertFalse(wc.CheckCredentials("nobody" + user, "482913", domain));
		assertTrue(wc.CheckCredentials(user.toUpperCase(), "482913", domain));
		assertFalse(wc.CheckCredentials(user, "482913", domain));
		wc.close();
	}

	@Test
	public void offlineResponse() {
		wClient wc = new wClient("127.0.0.1", server.getLocalPort(), "/opt/WiKID/private/localhost.p12", "passphrase",
				"/opt/WiKID/private/CACertStore", "<truststore-password>");
		// Response to challenge 0123456789 under the device key; a different challenge or a
		// different domain must be refused.
		String response = OfflineResponse.compute("0123456789", offKeyPub);
		assertFalse(wc.CheckCredentials(user, "0123456788", response, domain));
		assertFalse(wc.CheckCredentials(user, "0123456789", response, "x" + domain));
		assertTrue(wc.CheckCredentials(user, "0123456789", response, domain));
		wc.close();
	}

	@Test
	public void chapPassword() throws Exception {
		// Builds a CHAP password: the id byte 7 followed by MD5 over that id, the offline response
		// to 5550001111 as secret, and the random challenge.
		byte[] chapChallenge = new byte[16];
		new SecureRandom().nextBytes(chapChallenge);
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update((byte) 7);
		md.update(OfflineResponse.compute("5550001111", offKeyPub).getBytes());
		md.update(chapChallenge);
		byte[] chapPassword = new byte[17];
		chapPassword[0] = 7;
		System.arraycopy(md.digest(), 0, chapPassword, 1, 16);
		wClient wc = client();
		assertTrue(wc.chapVerify(user, domain, "5550001111", chapPassword, chapChallenge));
		// Another challenge number gives another secret, and changing the id byte to 8 no longer
		// matches the digest, so both are refused.
		assertFalse(wc.chapVerify(user, domain, "5550001112", chapPassword, chapChallenge));
		chapPassword[0] = 8;
		assertFalse(wc.chapVerify(user, domain, "5550001111", chapPassword, chapChallenge));
		wc.close();
	}
}
