package com.belnovia.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovia.TestRows;
import com.belnovia.WebAppRule;
import com.belnovia.standin.VerificationServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The OpenID provider as a relying party meets it: OpenIDInit (/server), OPUserLogin (/login),
 * with passcodes checked by the verification stand-in on the port WiKID-OpenID.properties names.
 */
public class OpenIDProviderTest {

	@ClassRule
	public static WebAppRule web = new WebAppRule();

	private static String domain;
	private static boolean domainCreated;

	@BeforeClass
	public static void verificationServer() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("src/main/webapp/WEB-INF/WiKID-OpenID.properties")) {
			p.load(in);
		}
		domain = p.getProperty("op_wikid_domain_code");
		try (Connection con = db("wikid", "wikidadmin", "<db-password>")) {
			// The INSERT ... SELECT ... WHERE NOT EXISTS inserts a row only when no domain has the
			// code, so a count of 1 means the domain was made here and dropRows() must delete it.
			domainCreated = TestRows.sql(con, "INSERT INTO full_domain (code, name, ddname) SELECT ?, 'openid test', 'openid test' WHERE NOT EXISTS (SELECT 1 FROM domain WHERE code=?)", domain, domain) == 1;
		}
		try {
			// A BindException means something already listens on that port, and the tests then use
			// it as it is.
			VerificationServer.listen(Integer.parseInt(p.getProperty("wikid_server_port")));
		} catch (BindException alreadyRunning) {
			// a stand-in started from the README serves the same database
		}
	}

	/** The users (device ids and identities) made here, and the domain when made here, go again. */
	private static final List<String> devices = new ArrayList<String>(), identities = new ArrayList<String>();

	/** The domain of the properties is the one the README run uses: only what was made here goes. */
	@AfterClass
	public static void dropRows() throws Exception {
		try (Connection con = db("wikid", "wikidadmin", "<db-password>")) {
			// Device ids are kept as strings and cast to bigint in the SQL.
			for (String n : devices)
				TestRows.dropDevices(con, "deviceid=?::bigint", n);
			if (domainCreated)
				TestRows.sql(con, "DELETE FROM full_domain WHERE code=? AND name='openid test'", domain);
		}
		try (Connection con = db("openid", "postgres", "")) {
			for (String identity : identities) {
				// Consumer rows go first, because the subselect finds them through the users row
				// that the next statement deletes.
				TestRows.sql(con, "DELETE FROM openid_consumers WHERE id_users IN (SELECT id_users FROM users WHERE openid=?)", identity);
				TestRows.sql(con, "DELETE FROM users WHERE openid=?", identity);
			}
		}
	}

	@Test
	public void checkidSetupToIdResVerifiedAfterAnotherAssociation() throws Exception {
		// The random n serves as the device id, as the identity suffix and as a return_to
		// parameter, which ties the final redirect to this test.
		String n = Integer.toString(new Random().nextInt(1000000000));
		String identity = "http://127.0.0.1:8080/alice" + n;
		int code = user(identity, n);

		// A no-encryption HMAC-SHA1 association must be answered in key-value form; checkid_setup
		// later sends no assoc_handle, so the assertion is then checked with check_authentication.
		String assoc = post("/server", "openid.ns=" + enc(OpenIDConstant.HEADER_OPENID_NS_VAL)
				+ "&openid.mode=associate&openid.assoc_type=HMAC-SHA1&openid.session_type=no-encryption");
		assertTrue(assoc, assoc.contains("assoc_handle:") && assoc.contains("mac_key:"));

		String key = checkidSetup(identity, n);
		// Fetching the login page with the stored request key must show the claimed identity.
		String form = body(open("/login?key=" + enc(key)));
		assertTrue(form, form.contains(identity));

		HttpURLConnection c = open("/login");
		send(c, "key=" + enc(key) + "&passcode=" + code);
		// The right passcode gives a 302 to the relying party's return_to, with n first and the
		// OpenID fields appended after "&".
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		assertTrue(location, location.startsWith("http://rp.test/back?n=" + n + "&"));
		assertTrue(location, location.contains("openid.mode=id_res"));
		// Exactly one successful consumer row is logged for the identity.
		assertEquals(1, logged(identity, true));

		String query = location.substring(location.indexOf('?') + 1).trim();
		// The redirect's query is posted back with only the mode changed to check_authentication,
		// and is_valid:true shows the provider accepts its own signature.
		String verify = post("/server", query.replace("openid.mode=id_res", "openid.mode=check_authentication"));
		assertTrue(verify, verify.contains("is_valid:true"));
	}

	@Test
	public void wrongPasscodeGoesBackToTheForm() throws Exception {
		String n = Integer.toString(new Random().nextInt(1000000000));
		String identity = "http://127.0.0.1:8080/bob" + n;
		int code = user(identity, n);
		String key = checkidSetup(identity, n);

		HttpURLConnection c = open("/login");
		// code + 1 always differs from the stored code, so the passcode is wrong.
		send(c, "key=" + enc(key) + "&passcode=" + (code + 1));
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/login?key=" + key + "&status=failed"));
		// The failure is logged as one row with result false, and no success row exists.
		assertEquals(1, logged(identity, false));
		assertEquals(0, logged(identity, true));
	}

	/** checkid_setup without assoc_handle; returns the key of the stored request. */
	private static String checkidSetup(String identity, String n) throws Exception {
		HttpURLConnection c = open("/server");
		send(c, "openid.ns=" + enc(OpenIDConstant.HEADER_OPENID_NS_VAL) + "&openid.mode=checkid_setup"
				+ "&openid.identity=" + enc(identity) + "&openid.claimed_id=" + enc(identity)
				+ "&openid.return_to=" + enc("http://rp.test/back?n=" + n) + "&openid.realm=" + enc("http://rp.test/"));
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		assertTrue(location, location.contains("/login?key="));
		// Everything after "key=" in Location is taken as the key and URL-decoded, so the key must
		// be the last parameter.
		return java.net.URLDecoder.decode(location.substring(location.indexOf("key=") + 4), "UTF-8");
	}

	/** A user of the OpenID domain holding a current code, known to the openid database. */
	private static int user(String identity, String n) throws Exception {
		// The code lies between 100000 and 899999, so it always has six digits.
		int code = 100000 + new Random().nextInt(800000);
		// The ids are recorded before any insert, so a failure halfway through still gets its rows
		// removed in dropRows().
		devices.add(n);
		identities.add(identity);
		try (Connection con = db("wikid", "wikidadmin", "<db-password>")) {
			// min(id_domain) makes the SELECT yield a single domain id for the code.
			TestRows.sql(con, "INSERT INTO full_devicemap (deviceid, domainid) SELECT ?::bigint, min(id_domain) FROM domain WHERE code=?", n, domain);
			TestRows.sql(con, "INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid=?::bigint", identity, n);
			TestRows.sql(con, "INSERT INTO curr_codes (code, id_devicemap) SELECT ?::int, id_devicemap FROM full_devicemap WHERE deviceid=?::bigint", Integer.toString(code), n);
		}
		try (Connection con = db("openid", "postgres", "")) {
			// The openid database needs its own users row tying the identity to the domain code.
			TestRows.sql(con, "INSERT INTO users (openid, domain_code) VALUES (?, ?)", identity, domain);
		}
		return code;
	}

	/**
	 * Counts consumer rows for the identity that have the given result.
	 */
	private static int logged(String identity, boolean result) throws Exception {
		try (Connection con = db("openid", "postgres", "")) {
			PreparedStatement p = con.prepareStatement("SELECT count(*) FROM openid_consumers c, users u"
					+ " WHERE c.id_users=u.id_users AND u.openid=? AND c.result=?");
			p.setString(1, identity);
			p.setBoolean(2, result);
			ResultSet rs = p.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String post(String path, String form) throws Exception {
		HttpURLConnection c = open(path);
		send(c, form);
		return body(c);
	}

	private static void send(HttpURLConnection c, String form) throws Exception {
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
	}

	private static String body(HttpURLConnection c) throws Exception {
		// body() asserts 200 first, so post() fails on a redirect or an error page.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(WebAppRule.baseUrl() + path).openConnection();
		// Redirects are not followed, so the tests can read the 302 and its Location.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static Connection db(String name, String user, String password) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + name, user, password);
	}
}
