package com.belnovia.server;

import static org.junit.Assert.*;

import com.belnovia.TestRows;
import com.belnovia.WebAppRule;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.standin.Admin;
import com.belnovia.standin.Token;

import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;

import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

public class RegistrationTest {
	@ClassRule public static WebAppRule web = new WebAppRule();

	/** The domains and tokens the tests of this package made; dropRows() removes them. */
	private static final List<Long> domains = new ArrayList<Long>();
	/**
	 * dropRows deletes a token's devices row only when the token got a deviceid.
	 */
	private static final List<Token> tokens = new ArrayList<Token>();

	/** A new token, whose devices row dropRows() removes. */
	static Token newToken() {
		Token t = new Token();
		tokens.add(t);
		return t;
	}

	@AfterClass
	public static void dropRows() throws Exception {
		Connection con = PooledConnectionManager.getConnection();
		try {
			// Domains are dropped before the device rows are deleted.
			for (long id : domains)
				TestRows.dropDomain(con, id);
			for (Token t : tokens)
				if (t.state.getProperty("deviceid") != null)
					TestRows.sql(con, "delete from devices where deviceid=?", Long.parseLong(t.state.getProperty("deviceid")));
			// Clearing the lists means the next class that calls dropRows does not drop the same
			// rows again.
			domains.clear();
			tokens.clear();
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	/** A fresh domain (made by the admin stand-in) with the given name=value options; returns its code. */
	static String domain(String... options) throws Exception {
		// Codes are nine-digit numbers from 100000000 to 999999999.
		String code = String.valueOf(100000000 + new Random().nextInt(900000000));
		Properties o = new Properties();
		for (String s : options)
			o.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		Connection con = PooledConnectionManager.getConnection();
		try {
			// The domain id is recorded so that dropRows can drop it.
			domains.add(Admin.createDomain(con, code, o));
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		return code;
	}

	static ResultSet query(Connection con, String sql, Object... values) throws Exception {
		PreparedStatement p = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			p.setObject(i + 1, values[i]);
		ResultSet rs = p.executeQuery();
		// Fails with the SQL text as the message when no row matches; otherwise the result set
		// stays on its first row.
		assertTrue(sql, rs.next());
		return rs;
	}

	@Test
	public void registersThroughEachServletWithNtruAndRsa() throws Exception {
		String domain = domain("name=Reg Test", "minpin=4", "valid=90");
		Connection con = PooledConnectionManager.getConnection();
		try {
			for (String servlet : new String[] {"InitDevice4AES", "InitDevice4S", "InitDevice5AES"}) {
				// Each servlet is tried with no crypto type, expected as 0, and with type 1.
				for (String ct : new String[] {null, "1"}) {
					Token t = newToken();
					String regcode = t.register(WebAppRule.baseUrl(), servlet, domain, "1234", ct, null);
					long deviceID = Long.parseLong(t.state.getProperty("deviceid"));
					assertEquals("Reg Test", t.state.getProperty("ddname"));
					assertEquals("90", t.state.getProperty("valid"));
					ResultSet rs = query(con, "select id_cryptotype from devices where deviceid=?", deviceID);
					assertEquals(servlet + " CT " + ct, ct == null ? 0 : 1, rs.getInt(1));
					// The device's map row in this domain must be the one tempregcodes keeps for
					// the returned regcode, and its offkeypub must be the token's offpub.
					rs = query(con, "select d.id_devicemap, d.offkeypub, t.id_devicemap from devicemap d, domain m, tempregcodes t"
							+ " where d.deviceid=? and d.domainid=m.id_domain and m.code=? and t.regcode=?", deviceID, domain, regcode);
					assertEquals(servlet + " CT " + ct, rs.getLong(1), rs.getLong(3));
					assertArrayEquals(rs.getBytes(2), java.util.Base64.getDecoder().decode(t.state.getProperty("offpub")));
				}
			}
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	@Test
	public void refusesShortPinUnknownDomainUnknownActionAndUnlockedToken() throws Exception {
		String url = WebAppRule.baseUrl();
		String domain = domain("minpin=6");
		// PIN 12345 is one digit short of minpin=6 and gets the reply byte 11.
		assertRefused(new byte[] {11}, () -> newToken().register(url, "InitDevice4AES", domain, "12345", null, null));
		assertRefused("4".getBytes(), () -> newToken().register(url, "InitDevice5AES", "nosuch" + domain, "123456", null, null));
		// Action a=2 gets a plain-text Invalid Request reply.
		assertEquals("Invalid Request", new String(Token.post(url, "InitDevice4S", "a=2&S=" + domain, new byte[] {1, 2})));

		String locked = domain("lock=1");
		// Without a lock code the locked domain refuses with 0x70; with one, the same registration
		// goes through.
		assertRefused(new byte[] {0x70}, () -> newToken().register(url, "InitDevice4AES", locked, "123456", null, null));
		newToken().register(url, "InitDevice4AES", locked, "123456", null, "lock-code");
	}

	@Test
	public void readsABodyThatArrivesInPiecesAndRefusesAShortOne() throws Exception {
		String domain = domain();
		Connection con = PooledConnectionManager.getConnection();
		try {
			for (String servlet : new String[] {"InitDevice4AES", "InitDevice4S"}) {
				byte[] pub = new wNtruEncKeysFactory().generatePair().exportPubKey();
				// InitDevice4S gets the bare public key; InitDevice4AES gets 16 zero bytes
				// appended after it.
				byte[] body = java.util.Arrays.copyOf(pub, pub.length + (servlet.equals("InitDevice4S") ? 0 : 16));
				int half = pub.length / 2;
				// A raw socket with HTTP/1.0 lets the body go in two pieces with a pause between
				// them, so the servlet must keep reading until it has Content-Length bytes.
				try (Socket s = new Socket("127.0.0.1", new java.net.URL(WebAppRule.baseUrl()).getPort())) {
					OutputStream out = s.getOutputStream();
					out.write(("POST /" + servlet + "?a=0&S=" + domain + " HTTP/1.0\r\nContent-Type: application/octet-stream\r\n"
							+ "Content-Length: " + body.length + "\r\n\r\n").getBytes());
					out.write(body, 0, half);
					out.flush();
					Thread.sleep(300);
					out.write(body, half, body.length - half);
					out.flush();
					// Reading the whole response waits for the server to finish before the
					// database is checked.
					s.getInputStream().readAllBytes();
				}
				try {
					assertEquals(servlet, 1, query(con, "select count(*) from devices where ckey=?", pub).getInt(1));
				} finally {
					TestRows.sql(con, "delete from devices where substring(ckey from 1 for ?)=?", half, java.util.Arrays.copyOf(pub, half));
				}
			}
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		// A three-byte body gets the single reply byte 5.
		assertArrayEquals(new byte[] {5}, Token.post(WebAppRule.baseUrl(), "InitDevice4AES", "a=0&S=" + domain, new byte[] {1, 2, 3}));
	}

	@Test
	public void domainKeyLookupClosesItsStatements() throws Exception {
		String domain = domain();
		List<Statement> made = new ArrayList<Statement>();
		Connection con = PooledConnectionManager.getConnection();
		try {
			wEncKeysFactory[] f = new wEncKeysFactory[1];
			// An unknown domain gives null and a known one a key; both calls record the statements
			// they make.
			assertNull(ServletCrypto.getDomKeyAndFactory("nosuch" + domain, "1", TestRows.recording(con, made), f));
			assertNotNull(ServletCrypto.getDomKeyAndFactory(domain, "1", TestRows.recording(con, made), f));
			// The two lookups together must make four statements, and each must be closed.
			assertEquals(4, made.size());
			for (Statement st : made)
				assertTrue(st.isClosed());
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	interface Call { void run() throws Exception; }

	static void assertRefused(byte[] expected, Call call) throws Exception {
		// Passes only when the call throws Token.Refused carrying exactly the expected bytes; any
		// other exception propagates.
		try {
			call.run();
			fail("not refused");
		} catch (Token.Refused r) {
			assertArrayEquals(expected, r.reply);
		}
	}
}
