/*
 * Tests WiKIDLdapClient and WiKIDLdapAccess against a VerificationServer on the port from the
 * LDAP_wauth_port setting, or against one already bound there. user(...) adds a device, a user
 * mapping and a current code, creating the domain only when no domain row has that code, and
 * records the created domain ids and all device ids so dropRows deletes only those.
 * WiKIDSimpleAuthenticatorTest calls verificationServer, user, dropRows and RANDOM too.
 */
package com.belnovia.ldap;

import static org.junit.Assert.assertEquals;

import com.belnovia.TestRows;
import com.belnovia.standin.VerificationServer;
import com.belnovia.util.keyList;

import java.net.BindException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WiKIDLdapClient and WiKIDLdapAccess against the verification stand-in on the LDAP_wauth_port
 * setting, with users and current codes made here.
 */
public class WiKIDLdapClientTest {

	/**
	 * Shared with WiKIDSimpleAuthenticatorTest for random names, codes and keys.
	 */
	static final Random RANDOM = new Random();

	/** The domains (id_domain) and devices (deviceid) that user(...) made. */
	private static final List<Long> domains = new ArrayList<Long>();
	private static final List<String> devices = new ArrayList<String>();

	@BeforeClass
	public static void verificationServer() throws Exception {
		try {
			// keyList reads the settings table as wikidadmin with an empty password; a
			// BindException means the port is already taken and is ignored.
			VerificationServer.listen(Integer.parseInt(new keyList("wikidadmin", "").get("LDAP_wauth_port")));
		} catch (BindException alreadyRunning) {
			// a stand-in started from the README serves the same database
		}
	}

	/** The domain of the LDAP_wauth_server setting is the one the README run uses: only what user(...) made goes. */
	@AfterClass
	public static void dropRows() throws Exception {
		// Devices go first: a device placed in an existing domain is not in domains, so it would
		// stay otherwise; the cast matches the string id to the bigint column.
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/wikid", "wikidadmin", "<db-password>")) {
			for (String device : devices)
				TestRows.dropDevices(con, "deviceid=?::bigint", device);
			for (long id : domains)
				TestRows.dropDomain(con, id);
		}
		// Emptying the lists keeps a later dropRows call from deleting the same ids again.
		devices.clear();
		domains.clear();
	}

	@Test
	public void uidAndDomainAreTakenFromTheDn() throws Exception {
		// "9" plus a number from 100000000 to 899999999 gives a ten-digit domain code from
		// 9100000000 to 9899999999.
		String domain = "9" + (100000000 + RANDOM.nextInt(800000000));
		String uid = "u" + RANDOM.nextInt(1000000000);
		int code = user(domain, uid, null);
		WiKIDLdapClient c = new WiKIDLdapClient();
		c.createWClient();
		// Only the second call, with domain before uid, is expected to succeed; the third repeats
		// the same code after it was accepted.
		assertEquals(0, c.authenticate("cn=x,domain=" + domain, Integer.toString(code)));
		assertEquals(1, c.authenticate("domain=" + domain + ",uid=" + uid, Integer.toString(code)));
		assertEquals(0, c.authenticate("uid=" + uid + ",domain=" + domain + ",ou=wikid", Integer.toString(code)));
		c.close();
	}

	@Test
	public void domainDefaultsToTheLdapWauthServerSetting() throws Exception {
		String uid = "u" + RANDOM.nextInt(1000000000);
		// The user goes in the domain named by the LDAP_wauth_server setting, and the DNs below
		// name no domain.
		int code = user(new keyList("wikidadmin", "").get("LDAP_wauth_server"), uid, null);
		WiKIDLdapClient c = new WiKIDLdapClient();
		c.createWClient();
		// The off-by-one code fails first, so the right code is still unused when it is tried.
		assertEquals(0, c.authenticate("uid=" + uid + ",ou=wikid", Integer.toString(code + 1)));
		assertEquals(1, c.authenticate("uid=" + uid + ",ou=wikid", Integer.toString(code)));
		c.close();
	}

	@Test
	public void olderAccessChecksInTheServerCodesDomain() throws Exception {
		String uid = "u" + RANDOM.nextInt(1000000000);
		int code = user(new keyList("wikidadmin", "").get("LDAP_wauth_server"), uid, null);
		// Built with null; the code is accepted once and refused when repeated.
		WiKIDLdapAccess a = new WiKIDLdapAccess(null);
		a.createWcAccess();
		assertEquals(1, a.authenticate("uid=" + uid + ",ou=wikid", Integer.toString(code)));
		assertEquals(0, a.authenticate("uid=" + uid + ",ou=wikid", Integer.toString(code)));
	}

	/**
	 * A user with one device in the domain (made when missing) holding a current code, and the
	 * offline key offKeyPub; returns the code.
	 */
	static int user(String domain, String uid, byte[] offKeyPub) throws Exception {
		// Codes run from 100000 to 899999 and device ids from 1000000000 to 1999999999.
		int code = 100000 + RANDOM.nextInt(800000);
		String device = Long.toString(1000000000L + RANDOM.nextInt(1000000000));
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/wikid", "wikidadmin", "<db-password>")) {
			// Inserts the domain only when no domain row has this code; RETURNING then yields a
			// row only for a new domain, so only new domains are recorded.
			PreparedStatement p = con.prepareStatement("INSERT INTO full_domain (code, name, ddname) SELECT ?, 'ldap', 'ldap'"
					+ " WHERE NOT EXISTS (SELECT 1 FROM domain WHERE code=?) RETURNING id_domain");
			p.setString(1, domain);
			p.setString(2, domain);
			ResultSet rs = p.executeQuery();
			if (rs.next())
				domains.add(rs.getLong(1));
			// Recorded before the inserts that use it, so dropRows covers rows made before a
			// failure.
			devices.add(device);
			// min(id_domain) picks one id when several domain rows share the code.
			TestRows.sql(con, "INSERT INTO full_devicemap (deviceid, domainid, offkeypub) SELECT ?::bigint, min(id_domain), ? FROM domain WHERE code=?", device, offKeyPub, domain);
			// The user and the code find the device's devicemap row by deviceid; the code is
			// inserted without an expiry.
			TestRows.sql(con, "INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid=?::bigint", uid, device);
			TestRows.sql(con, "INSERT INTO curr_codes (code, id_devicemap) SELECT ?, id_devicemap FROM full_devicemap WHERE deviceid=?::bigint", code, device);
		}
		return code;
	}
}
