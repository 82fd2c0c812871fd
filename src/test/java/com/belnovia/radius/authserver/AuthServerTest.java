package com.belnovia.radius.authserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnovia.TestRows;
import com.belnovia.radius.util.WikidDBConn;
import com.belnovia.standin.OfflineResponse;
import com.belnovia.standin.VerificationServer;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.RADIUSServer;
import com.theorem.radserver3.eap.EAPMD5Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AuthServer as its main wires it, with rows of its own (its host rows are the only enabled RADIUS
 * hosts while it reads them), answering real RADIUS requests.
 */
public class AuthServerTest {
	private static final SecureRandom random = new SecureRandom();
	private static Connection con;
	private static ServerSocket verifier;
	private static RADIUSServer server;
	private static File dir;
	private static int authPort, acctPort;
	private static String secret, user, domain;
	private static long id_domain, id_devicemap, nc, group;
	/**
	 * 32 random bytes stored as the device's offkeypub; OfflineResponse.compute uses the same
	 * bytes to answer the offline challenge.
	 */
	private static byte[] offKeyPub = new byte[32];

	@BeforeClass
	public static void setUp() throws Exception {
		con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/wikid", "wikidadmin", "<db-password>");
		random.nextBytes(offKeyPub);
		domain = "rt" + Math.abs(random.nextInt());
		user = "alice" + Math.abs(random.nextInt());
		secret = "s" + Math.abs(random.nextInt());
		// A high maxattempts leaves room for the wrong codes the tests send.
		id_domain = insert("insert into full_domain (code, name, ddname, maxattempts) values (?, ?, ?, 1000) returning id_domain", domain, domain, domain);
		id_devicemap = insert("insert into full_devicemap (deviceid, domainid, offkeypub) values (?, ?, ?) returning id_devicemap",
				random.nextLong(), id_domain, offKeyPub);
		long id_usermap = insert("insert into full_usermap (id_devicemap, userid) values (?, ?) returning id_usermap", id_devicemap, user);
		// enforced null: AuthServer does not use the flag
		nc = insert("insert into network_client (name, ip, secret, domain, enforced) values (?, '127.0.0.1', ?, ?, null) returning id_nc", domain, secret, domain);
		// RADIUS attributes 27 (Session-Timeout) and 8 (Framed-IP-Address); 3600 is 0x0E10, which
		// comes back as the four bytes 0, 0, 14, 16.
		insert("insert into nc_return_attrib (id_nc, akey, avalue) values (?, '27', '3600'), (?, '8', '10.1.2.3') returning id_nc", nc, nc);
		group = insert("insert into wikid_group (name, precedence) values (?, 1) returning id_wikid_group", domain);
		insert("insert into user_group_map (id_usermap, id_wikid_group) values (?, ?) returning id_usermap", id_usermap, group);
		// Filter-Id (11) as a plain attribute, and vendor 9 attribute 1 as a vendor-specific one,
		// which the tests count in the reply.
		insert("insert into group_radius_attrib (id_wikid_group, akey, avalue, vendor_id) values (?, '11', 'staff', null),"
				+ " (?, '1', 'shell:priv-lvl=15', 9) returning id_wikid_group", group, group);

		verifier = VerificationServer.listen(0);
		// The UDP ports are only known to be free when checked, and AuthServer binds them later
		// from the host rows.
		authPort = freePort();
		acctPort = freePort();
		dir = new File(System.getProperty("java.io.tmpdir"), domain);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "WikidCode.properties"));
		w.write("wauth_port=" + verifier.getLocalPort() + "\n");
		w.close();
		// With autocommit off, the other hosts are disabled and this class's hosts are inserted in
		// one commit, so AuthServer never reads a partial set.
		con.setAutoCommit(false);
		// The temp table records which hosts were enabled, so exactly those are enabled again
		// afterwards.
		String others = "(select id_host from host where type=1 and enabled=1)";
		con.createStatement().execute("create temp table other_hosts as " + others);
		con.createStatement().execute("update host set enabled=0 where id_host in (select id_host from other_hosts)");
		for (int subtype = 1; subtype <= 2; subtype++) {
			// Subtype 1 is the authentication host on authPort, and subtype 2 the accounting host
			// on acctPort.
			long host = insert("insert into host (name, ip, port, type, subtype, config, multihome, debug_level, enabled)"
					+ " values (?, '127.0.0.1', ?, 1, ?, 'pwencode=UTF8&scencode=UTF8', '0', 1, 1) returning id_host",
					domain, subtype == 1 ? authPort : acctPort, subtype);
			insert("insert into host_nc_map (host, nc) values (?, ?) returning id_host_nc_map", host, nc);
		}
		con.commit();
		try {
			server = AuthServer.start(new File(dir, "WikidCode.properties").getPath());
		} finally {
			// This runs whether start succeeds or fails: the server keeps what it read at start,
			// so its host rows can go and the other hosts come back at once.
			con.createStatement().execute("delete from host_nc_map where nc=" + nc);
			con.createStatement().execute("delete from host where name='" + domain + "'");
			con.createStatement().execute("update host set enabled=1 where id_host in (select id_host from other_hosts)");
			con.commit();
			con.setAutoCommit(true);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The server stops before the rows it answers from are deleted.
		server.stop();
		verifier.close();
		TestRows.sql(con, "delete from group_radius_attrib where id_wikid_group=?", group);
		TestRows.sql(con, "delete from user_group_map where id_wikid_group=?", group);
		TestRows.sql(con, "delete from wikid_group where id_wikid_group=?", group);
		TestRows.sql(con, "delete from nc_return_attrib where id_nc=?", nc);
		TestRows.sql(con, "delete from network_client where id_nc=?", nc);
		TestRows.dropDomain(con, id_domain);
		con.close();
	}

	private static int freePort() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The SQL runs through executeQuery, so every statement passed here needs a RETURNING clause;
	 * the first column of the first row is returned.
	 */
	private static long insert(String sql, Object... values) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getLong(1);
	}

	/** A fresh current passcode for the user. */
	private static String passcode() throws Exception {
		// The old current code is deleted first, so the device holds only this one six-digit code,
		// from 100000 to 999999.
		String code = Integer.toString(100000 + random.nextInt(900000));
		PreparedStatement ps = con.prepareStatement("delete from curr_codes where id_devicemap=?");
		ps.setLong(1, id_devicemap);
		ps.execute();
		insert("insert into curr_codes (code, id_devicemap) values (?, ?) returning id_curr_codes", Integer.parseInt(code), id_devicemap);
		return code;
	}

	private static RADIUSClient client() throws Exception {
		return new RADIUSClient("127.0.0.1", authPort, secret, 3000);
	}

	@Test
	public void papPasscodeWorksOnceWithReturnAttributes() throws Exception {
		String code = passcode();
		RADIUSClient c = client();
		// 2 is Access-Accept, 3 Access-Reject and 11 Access-Challenge; the same code sent a second
		// time is rejected, so a code works once.
		assertEquals(2, c.authenticate(user, code, new AttributeList()));
		AttributeList reply = c.getAttributes();
		assertEquals("Access Granted", reply.getStringAttribute(18));
		assertArrayEquals(new byte[] { 0, 0, 14, 16 }, reply.getBinaryAttribute(27));
		assertEquals("10.1.2.3", reply.getIPAttribute(8).getHostAddress());
		assertEquals("staff", reply.getStringAttribute(11));
		assertEquals(1, reply.getVendorSpecific(9, 1).length);
		assertEquals(3, c.authenticate(user, code, new AttributeList()));
	}

	@Test
	public void chap() throws Exception {
		String code = passcode();
		AttributeList l = new AttributeList();
		l.addAttribute(1, user);
		// The wrong CHAP response is rejected without using up the code, which the next request
		// then uses successfully.
		assertEquals(3, client().authenticate("000000".getBytes(), l));
		assertEquals(2, client().authenticate(code.getBytes(), l));
	}

	@Test
	public void mschap2AndItsSuccessCheck() throws Exception {
		String code = passcode();
		RADIUSClient c = client();
		AttributeList l = new AttributeList();
		c.createMSCHAP2(user.getBytes(), code.getBytes(), l);
		l.addAttribute(1, user);
		assertEquals(2, c.authenticate(l));
		// cmpMSCHAP2 checks the server's success response in the reply, which matches only the
		// real code.
		assertTrue(c.cmpMSCHAP2(user.getBytes(), code.getBytes(), c.getAttributes()));
		assertFalse(c.cmpMSCHAP2(user.getBytes(), "000000".getBytes(), c.getAttributes()));
	}

	@Test
	public void offlineChallenge() throws Exception {
		passcode();
		RADIUSClient c = client();
		// An empty password draws an Access-Challenge whose Reply-Message (18) carries the prompt.
		assertEquals(11, c.authenticate(user, "", new AttributeList()));
		String prompt = c.getAttributes().getStringAttribute(18);
		assertTrue(prompt, prompt.matches("Offline Challenge \\d+: "));
		// "Offline Challenge " is 18 characters and ": " is 2, so "Offline Challenge 123: " yields
		// "123".
		String challenge = prompt.substring(18, prompt.length() - 2);
		AttributeList l = new AttributeList();
		// The challenge's State attribute (24) is echoed so the server links the answer to its
		// challenge.
		l.addAttribute(24, c.getAttributes().getBinaryAttribute(24));
		assertEquals(3, client().authenticate(user, "000000", l));
		assertEquals(2, client().authenticate(user, OfflineResponse.compute(challenge, offKeyPub), l));
	}

	@Test
	public void groupsOfTheSameUserIdInAnotherDomainStayOut() throws Exception {
		// A second domain holds the same user id with a group of its own; neither that group's
		// Filter-Id-style attribute 19 nor its vendor attribute may join the reply.
		String other = "ro" + Math.abs(random.nextInt());
		long id_other = insert("insert into full_domain (code, name, ddname) values (?, ?, ?) returning id_domain", other, other, other);
		long og = insert("insert into wikid_group (name, precedence) values (?, 2) returning id_wikid_group", other);
		try {
			long dm = insert("insert into full_devicemap (deviceid, domainid) values (?, ?) returning id_devicemap", random.nextLong(), id_other);
			long um = insert("insert into full_usermap (id_devicemap, userid) values (?, ?) returning id_usermap", dm, user);
			insert("insert into user_group_map (id_usermap, id_wikid_group) values (?, ?) returning id_usermap", um, og);
			insert("insert into group_radius_attrib (id_wikid_group, akey, avalue, vendor_id) values (?, '19', 'other', null),"
					+ " (?, '1', 'other', 9) returning id_wikid_group", og, og);
			RADIUSClient c = client();
			assertEquals(2, c.authenticate(user, passcode(), new AttributeList()));
			assertNull(c.getAttributes().getStringAttribute(19));
			assertEquals(1, c.getAttributes().getVendorSpecific(9, 1).length);
		} finally {
			TestRows.sql(con, "delete from group_radius_attrib where id_wikid_group=?", og);
			TestRows.sql(con, "delete from user_group_map where id_wikid_group=?", og);
			TestRows.sql(con, "delete from wikid_group where id_wikid_group=?", og);
			TestRows.dropDomain(con, id_other);
		}
	}

	/** A row that refers to the current code makes its delete fail: the login must not pass. */
	@Test
	public void codeThatCannotBeUsedUpFailsTheLogin() throws Exception {
		passcode();
		WikidDBConn db = new WikidDBConn();
		// checkCredentials returns the row of the current code that loginSucceeds is then meant to
		// use up.
		WikidDBConn.DbResult pc = db.checkCredentials(domain, user);
		String hold = "hold_" + domain;
		// The hold table's foreign key makes deleting the current code fail; loginSucceeds must
		// then throw a RuntimeException, while fail()'s AssertionError is not caught.
		TestRows.sql(con, "create table " + hold + " (id bigint references curr_codes (id_curr_codes))");
		try {
			TestRows.sql(con, "insert into " + hold + " values (?)", pc.getId_curr_codes());
			db.loginSucceeds(domain, user, pc);
			fail("the code was not used up, yet the login succeeded");
		} catch (RuntimeException expected) {
		} finally {
			TestRows.sql(con, "drop table " + hold);
		}
	}

	/** A request from an address without a NAS row gets no answer. */
	@Test
	public void unknownNasIsDropped() throws Exception {
		// An Access-Request built by hand: code 1, identifier 0, length 23, a 16-byte
		// authenticator, then User-Name (type 1, length 3, "a").
		byte[] request = new byte[23];
		random.nextBytes(request); // the request authenticator
		byte[] head = { 1, 0, 0, 23 }; // Access-Request, 23 bytes
		System.arraycopy(head, 0, request, 0, 4);
		byte[] userName = { 1, 3, 'a' };
		System.arraycopy(userName, 0, request, 20, 3);
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		try {
			s.setSoTimeout(1500);
			s.send(new DatagramPacket(request, 23, InetAddress.getByName("127.0.0.1"), authPort));
			s.receive(new DatagramPacket(new byte[4096], 4096));
			fail("answered a sender without a NAS row");
		} catch (SocketTimeoutException expected) {
		} finally {
			s.close();
		}
	}

	/** The console clients stop reading at the end of their input, with or without a newline. */
	@Test
	public void consoleClientsStopAtEndOfInput() throws Exception {
		for (String client : new String[] { "ClientTestUnix", "ClientTestMSCHAP2" }) {
			// Each console client runs in a fresh JVM with this classpath; its input is the user
			// name with no newline and is then closed.
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xmx64m", "-cp",
					System.getProperty("java.class.path"), "com.belnovia.radius.test." + client, "127.0.0.1", "127.0.0.1", secret)
					.redirectErrorStream(true).start();
			p.getOutputStream().write(user.getBytes());
			p.getOutputStream().close();
			InputStream in = p.getInputStream();
			StringBuilder out = new StringBuilder();
			// Output is polled for up to 100 rounds of 100 ms, about ten seconds, until the
			// passcode prompt appears.
			for (int i = 0; i < 100 && out.indexOf("Passcode: ") < 0; i++) {
				Thread.sleep(100);
				while (in.available() > 0)
					out.append((char) in.read());
			}
			// The client may still be blocked on the prompt, so it is killed instead of being
			// awaited.
			p.destroyForcibly();
			assertTrue(client + ": " + out, out.indexOf("Passcode: ") >= 0);
		}
	}

	/** radtest in its own directory with its own radtest.properties. */
	private static String radtest(String authType, String password) throws Exception {
		FileWriter w = new FileWriter(new File(dir, "radtest.properties"));
		w.write("radiusserver=127.0.0.1\nradiussecret=" + secret + "\nradiusauth=" + authPort + "\nradiusacct=" + acctPort
				+ "\nusername=" + user + "\npassword=" + password + "\nAuthType=" + authType + "\n");
		w.close();
		// radtest runs with dir as its working directory, so it reads the radtest.properties just
		// written there; the output is read to its end before waitFor.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.belnovia.radius.test.radtest").directory(dir).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = r.readLine()) != null;)
			out.append(line).append('\n');
		p.waitFor();
		return out.toString();
	}

	@Test
	public void radtestPapRoundAndAccounting() throws Exception {
		String out = radtest("PAP", passcode());
		// PAP and then accounting must both succeed with a fresh code, and a wrong code must fail.
		assertTrue(out, out.contains("\nAuthenticated\n") && out.contains("\nAccounted\n"));
		assertTrue(out, radtest("PAP", "000000").contains("\nFailed to authenticate\n"));
	}

	@Test
	public void radtestEapMd5() throws Exception {
		String out = radtest("EAPMD5", passcode());
		assertTrue(out, out.contains("EAPMD5 worked.") && out.contains("Access Granted"));
		assertTrue(radtest("EAPMD5", "000000").contains("EAPMD5 failed."));
	}
}
