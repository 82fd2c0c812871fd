package com.belnovia.server;

import static com.belnovia.server.RegistrationTest.*;
import static org.junit.Assert.*;

import com.belnovia.TestRows;
import com.belnovia.WebAppRule;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.standin.Admin;
import com.belnovia.standin.Token;
import com.belnovia.tacacs.TacPlusWriter;
import com.belnovia.util.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.UnixCrypt;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

public class PasscodeTest {
	@ClassRule public static WebAppRule web = new WebAppRule();

	@AfterClass
	public static void dropRows() throws Exception {
		// The domains and tokens these tests made sit in RegistrationTest's static lists, so its
		// cleanup covers them.
		RegistrationTest.dropRows();
	}

	/** Registers a token in the domain through InitDevice4AES; maps it to the user unless user is null. */
	static Token token(String domain, String user) throws Exception {
		Token t = newToken();
		// Registration returns the regcode, which Admin.map needs to tie the device to the user.
		String regcode = t.register(WebAppRule.baseUrl(), "InitDevice4AES", domain, "2468", null, null);
		if (user != null) {
			Connection con = PooledConnectionManager.getConnection();
			try {
				Admin.map(con, regcode, user);
			} finally {
				PooledConnectionManager.closeConnection(con);
			}
		}
		return t;
	}

	static ResultSet device(Connection con, Token t) throws Exception {
		// query leaves the result set on the device's row and fails the test if there is none.
		return query(con, "select id_devicemap, bads, status, disable_cause from full_devicemap where deviceid=?",
				Long.parseLong(t.state.getProperty("deviceid")));
	}

	@Test
	public void passcodeMatchesCurrCodesAndANewOneReplacesIt() throws Exception {
		// valid=120 sets the validity that the second passcode reply reports after its slash.
		String domain = domain("valid=120");
		Token t = token(domain, "alice" + domain);
		Connection con = PooledConnectionManager.getConnection();
		try {
			long id_devicemap = device(con, t).getLong(1);
			// With false the reply is the bare code. With true it has the form code/validity,
			// which is split below.
			String first = t.passcode("2468", false);
			assertEquals(first, query(con, "select code from curr_codes where id_devicemap=?", id_devicemap).getString(1));
			String[] second = t.passcode("2468", true).split("/");
			assertEquals("120", second[1]);
			// max and count together show that exactly one current code remains and that it is the
			// second one.
			ResultSet rs = query(con, "select max(code), count(*) from curr_codes where id_devicemap=?", id_devicemap);
			assertEquals(second[0], rs.getString(1));
			assertEquals(1, rs.getInt(2));
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	@Test
	public void badPinsRaiseBadsAndDisableTheDeviceAtMaxbads() throws Exception {
		// With maxbads=1 the first bad PIN only sets bads to 1 and a good PIN resets it to 0. The
		// second bad PIN in a row then disables the device.
		String domain = domain("maxbads=1");
		Token t = token(domain, "dave" + domain);
		List<String> events = new ArrayList<String>();
		// Collects the rendered messages logged by WiKIDEventReporter so the disable event can be
		// checked.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) { events.add(e.getRenderedMessage()); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		Logger.getLogger(WiKIDEventReporter.class).addAppender(appender);
		Connection con = PooledConnectionManager.getConnection();
		try {
			// A wrong PIN is refused with the reply byte 0x68.
			assertRefused(new byte[] {0x68}, () -> t.passcode("1111", false));
			assertEquals(1, device(con, t).getInt("bads"));
			t.passcode("2468", false);
			assertEquals(0, device(con, t).getInt("bads"));

			assertRefused(new byte[] {0x68}, () -> t.passcode("1111", false));
			assertRefused(new byte[] {0x68}, () -> t.passcode("1111", false));
			ResultSet rs = device(con, t);
			// status 0 with the BAD_ATTEMPTS cause marks the device as disabled.
			assertEquals(0, rs.getInt("status"));
			assertEquals(Constant.getDisableCauseIntValue(Constant.DisableCause.BAD_ATTEMPTS), rs.getInt("disable_cause"));
			assertTrue(events.toString(), events.toString().contains("type=2 user=dave" + domain));
			// Once the device is disabled, even the correct PIN is refused, with a different reply
			// byte.
			assertRefused(new byte[] {0x6f}, () -> t.passcode("2468", false));
		} finally {
			// The appender is removed in finally so that it stops collecting after this test.
			Logger.getLogger(WiKIDEventReporter.class).removeAppender(appender);
			PooledConnectionManager.closeConnection(con);
		}
	}

	@Test
	public void unregisteredDevicesGetZeroWhenDisabledAndMalformedIdsGet101() throws Exception {
		String domain = domain();
		// t is never mapped to a user; r is mapped and is later also placed in a second domain.
		Token t = token(domain, null);
		// a registered device that is also in a second domain
		Token r = token(domain, "gus" + domain);
		String other = domain();
		// A device id that is not a number gets the single byte 101.
		assertArrayEquals(new byte[] {101}, Token.post(WebAppRule.baseUrl(), "GetPasscode4AES", "D=x1&S=" + domain, new byte[] {1}));

		// a passcode servlet that starts while DISABLE_UNREGED_PASSCODES is True
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// setInitOrder(0) makes the servlet initialise during server.start(), while the setting is
		// still True.
		context.addServlet(GetPasscode4AES.class, "/GetPasscode4AES").setInitOrder(0);
		server.setHandler(context);
		Connection con = PooledConnectionManager.getConnection();
		try {
			String old = query(con, "select value from settings where name='DISABLE_UNREGED_PASSCODES'").getString(1);
			PreparedStatement set = con.prepareStatement("update settings set value=? where name='DISABLE_UNREGED_PASSCODES'");
			set.setString(1, "True");
			set.execute();
			try {
				server.start();
			} finally {
				// The old value is restored in finally, so a failed start does not leave the
				// setting changed.
				set.setString(1, old);
				set.execute();
			}
			// Points t at the private server so that its request reaches the servlet that read the
			// True setting.
			t.state.setProperty("url", "http://127.0.0.1:" + connector.getLocalPort());
			// The unmapped device gets 0 instead of a passcode.
			assertEquals("0", t.passcode("2468", false));
			// Adds a second devicemap row for r's device id, in the other domain.
			TestRows.sql(con, "insert into full_devicemap (deviceid, domainid) values (?, (select id_domain from full_domain where code=?))",
					Long.parseLong(r.state.getProperty("deviceid")), other);
			r.state.setProperty("url", t.state.getProperty("url"));
			// r, mapped to a user, still gets a real code from the same servlet.
			assertNotEquals("0", r.passcode("2468", false));
		} finally {
			server.stop();
			PooledConnectionManager.closeConnection(con);
		}
	}

	@Test
	public void tacacsDomainWritesTheUsersCodeAndTheSecret() throws Exception {
		String domain = domain(), user = "j_doe" + domain;
		Token t = token(domain, user);
		Path file = Paths.get(Config.getValue("BASEPATH") + "private/tacacs.conf");
		// The test writes the real config file, so its old bytes are kept and restored in finally,
		// or the file is removed if there was none.
		byte[] old = Files.exists(file) ? Files.readAllBytes(file) : null;
		Connection con = PooledConnectionManager.getConnection();
		try {
			// Creates a TACACS+ host named tac plus the domain code, with its secret, for this
			// domain.
			Admin.tacacs(con, domain, "tac" + domain, "secret" + domain);
			// TacPlusWriter keeps the first secret lookup of the JVM: look it up afresh (first type-3 host)
			java.lang.reflect.Field f = TacPlusWriter.class.getDeclaredField("tacacsSecret");
			f.setAccessible(true);
			// The target is null because the field is static.
			f.set(null, "UNSET");
			String secret = TacPlusWriter.getTacacsSecret(con.createStatement());

			String code = t.passcode("2468", false);
			String conf = new String(Files.readAllBytes(file));
			assertTrue(conf, conf.contains("key = \"" + secret + "\""));
			// The user's block opens with a chap line that holds the passcode in clear text.
			String block = "user = " + user + " { \n\tchap = cleartext \"" + code + "\"\n";
			assertTrue(conf, conf.contains(block));
			// the des line checks with crypt(3), though the user id is no crypt salt
			String hash = conf.substring(conf.indexOf("\tlogin = des ", conf.indexOf(block)) + 13).split("\n")[0];
			// crypt with the hash as its salt reproduces the hash only when the hash was made from
			// this code.
			assertEquals(hash, UnixCrypt.crypt(code, hash));
			// the writer closes the statement it reads the codes with
			List<Statement> made = new ArrayList<Statement>();
			TacPlusWriter.write(file.toString(), TestRows.recording(con, made), secret);
			// TestRows.recording collects each Statement made on the connection, so one entry
			// means the writer made exactly one.
			assertEquals(1, made.size());
			assertTrue(made.get(0).isClosed());
		} finally {
			if (old == null)
				Files.deleteIfExists(file);
			else
				Files.write(file, old);
			// Host mappings are deleted before the host, then the network client is deleted.
			TestRows.sql(con, "delete from host_nc_map where host in (select id_host from host where name=?)", "tac" + domain);
			TestRows.sql(con, "delete from host where name=?", "tac" + domain);
			TestRows.sql(con, "delete from network_client where name=?", "tac" + domain);
			PooledConnectionManager.closeConnection(con);
		}
	}
}
