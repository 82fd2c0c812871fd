package com.belnovia.server;

import static com.belnovia.server.RegistrationTest.*;
import static org.junit.Assert.*;

import com.belnovia.WebAppRule;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.standin.Admin;
import com.belnovia.standin.Token;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

public class PreRegistrationTest {
	@ClassRule public static WebAppRule web = new WebAppRule();

	@AfterClass
	public static void dropRows() throws Exception {
		RegistrationTest.dropRows();
	}

	@Test
	public void preRegistersIntoTheCodesDomainAndCreatesTheUser() throws Exception {
		// The token starts at the lookup domain but the code belongs to the target, so success
		// shows that registration lands in the code's domain.
		String lookup = domain(), target = domain("name=Pre Target");
		String code = "PR" + target, user = "bob" + target;
		Connection con = PooledConnectionManager.getConnection();
		try {
			Admin.prereg(con, code, user, target, null);
			Token t = newToken();
			assertEquals("0 Registration Succeeded", t.prereg(WebAppRule.baseUrl(), lookup, code, "4321", "1", null));
			assertEquals(target, t.state.getProperty("domain"));
			assertEquals("Pre Target", t.state.getProperty("ddname"));
			// Finds the user mapped to the new device in the target domain, along with the offline
			// public key stored for it, which must equal the token's offpub.
			ResultSet rs = query(con, "select u.userid, u.id_usermap, d.offkeypub from full_usermap u, devicemap d, domain m"
					+ " where u.id_devicemap=d.id_devicemap and d.domainid=m.id_domain and d.deviceid=? and m.code=?",
					Long.parseLong(t.state.getProperty("deviceid")), target);
			assertEquals(user, rs.getString(1));
			long id_usermap = rs.getLong(2);
			assertArrayEquals(rs.getBytes(3), java.util.Base64.getDecoder().decode(t.state.getProperty("offpub")));
			rs = query(con, "select pre_registration_code from pre_registration where id_usermap=?", id_usermap);
			// A used code is overwritten with this marker string.
			assertEquals("-- Registered --", rs.getString(1));
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	@Test
	public void aUsedCodeIsNotValidAgain() throws Exception {
		String url = WebAppRule.baseUrl(), lookup = domain(), target = domain();
		Connection con = PooledConnectionManager.getConnection();
		try {
			Admin.prereg(con, "PR" + target, "erin" + target, target, null);
			Admin.prereg(con, "PQ" + target, "fay" + target, target, null);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		assertEquals("0 Registration Succeeded", newToken().prereg(url, lookup, "PR" + target, "4321", null, null));
		// The marker itself, sent as a code, must not match the used entry.
		String used = "-- Registered --";
		// The marker is refused during lookup with reply "4", the same reply an unknown code gets.
		assertRefused("4".getBytes(), () -> newToken().prereg(url, lookup, used, "4321", null, null));
		Token t = newToken();
		// Looking up with a valid code gets the domain config, so PreRegister itself can then be
		// called with the marker.
		t.lookup(url, lookup, "PQ" + target, null, null);
		assertEquals("-301 Registration code not valid", t.preRegister(used, "4321"));
	}

	@Test
	public void refusesAnUnknownCode() throws Exception {
		String lookup = domain(), target = domain();
		Connection con = PooledConnectionManager.getConnection();
		try {
			Admin.prereg(con, "PR" + target, "carol" + target, target, null);
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
		// An unknown code is refused with reply "4" in the one-step prereg.
		assertRefused("4".getBytes(), () -> newToken().prereg(WebAppRule.baseUrl(), lookup, "nosuch" + target, "4321", null, null));

		// a device that got its domain config, then sends a code that is not valid to PreRegister
		Token t = newToken();
		t.lookup(WebAppRule.baseUrl(), lookup, "PR" + target, null, null);
		assertEquals("-301 Registration code not valid", t.preRegister("nosuch" + target, "4321"));
	}
}
