/*
 * Drives SAML artifact single sign-on end to end against the running web app and a local
 * PostgreSQL database. rows(...) inserts a domain, a device, a user, a current passcode and a
 * consumer, all keyed by a random number n, and records n for dropRows(). Tests call
 * TransferService over HTTP and read the artifact from the redirect. They check saml_sessions
 * directly and post SOAP requests to ArtifactResolutionService through resolve and post. The class
 * rule keeps the web app up for every test, and after the last one dropRows deletes sessions, then
 * consumers, then domains.
 */
package com.belnovia.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovia.TestRows;
import com.belnovia.WebAppRule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * SAML artifact single sign-on through TransferService and the Axis ArtifactResolutionService.
 */
public class TransferServiceTest {

	@ClassRule
	public static WebAppRule web = new WebAppRule();

	/**
	 * Opening of each SOAP 1.1 envelope; callers append the body content and the closing Body and
	 * Envelope tags.
	 */
	private static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";

	/** The current code of every user rows(...) makes. */
	private static final String PASSCODE = "246810";

	@Test
	public void transferThenResolveNamesTheUser() throws Exception {
		// n ties each URL to this call's own consumer row, so rows left from other rows(...) calls
		// do not match.
		String n = rows(1, "300"), target = "http://sp.test/" + n, service = "http://sp.test/consume?x=" + n;
		HttpURLConnection c = open("/TransferService?TARGET=" + target + "&USER=alice" + n + "&PASSCODE=" + PASSCODE);
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		// The redirect goes to the consumer's service_url, with TARGET URL-encoded and the
		// artifact appended under the consumer's p_name_artifact, here art.
		assertTrue(location, location.startsWith(service + "&TARGET=http%3A%2F%2Fsp.test%2F" + n + "&art="));
		// Everything after "&art=" is the encoded artifact; once decoded it must match the
		// artifact column of exactly one saml_sessions row.
		String artifact = URLDecoder.decode(location.substring(location.indexOf("&art=") + 5), "UTF-8");
		try (Connection con = db()) {
			PreparedStatement p = con.prepareStatement("SELECT count(*) FROM saml_sessions WHERE artifact=?");
			p.setString(1, artifact);
			ResultSet rs = p.executeQuery();
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		String reply = resolve(artifact);
		assertTrue(reply, reply.contains("samlp:Success"));
		assertTrue(reply, reply.contains(">alice" + n + "</saml:NameIdentifier>"));
		assertTrue(reply, reply.contains("AttributeName=\"domaincode\""));
		assertTrue(reply, reply.contains("<saml:AttributeValue>" + n + "</saml:AttributeValue>"));
		assertTrue(reply, reply.contains("<saml:Audience>" + service + "</saml:Audience>"));
		// the assertion lives as long as the domain's saml_assertion_timelimit says
		long life = Duration.between(Instant.parse(attribute(reply, "NotBefore")), Instant.parse(attribute(reply, "NotOnOrAfter"))).getSeconds();
		// Allows one second of slack either way, so a span of 299 to 301 seconds passes.
		assertTrue(reply, Math.abs(life - 300) <= 1);
		// an artifact resolves once
		reply = resolve(artifact);
		assertTrue(reply, reply.contains("samlp:Requester"));
		assertFalse(reply, reply.contains("Assertion"));
	}

	@Test
	public void artifactOnlyForTheUsersCurrentPasscode() throws Exception {
		String n = rows(1, "300");
		// Four tries in order: no passcode, a wrong code, then the current code twice.
		String[] tries = {"", "&PASSCODE=135790", "&PASSCODE=" + PASSCODE, "&PASSCODE=" + PASSCODE};
		for (int i = 0; i < tries.length; i++) {
			HttpURLConnection c = open("/TransferService?TARGET=http://sp.test/" + n + "&USER=alice" + n + tries[i]);
			c.setInstanceFollowRedirects(false);
			assertEquals(302, c.getResponseCode());
			// only the right passcode gets an artifact, and only once
			assertEquals(tries[i], i == 2, c.getHeaderField("Location").contains("&art="));
		}
		// Exactly one stored session for this consumer shows that the refused tries stored
		// nothing.
		assertEquals(1, made(n));
	}

	@Test
	public void failureGetsAnErrorNotARedirect() throws Exception {
		// The null time limit goes through ?::int and leaves saml_assertion_timelimit null, which
		// the second request below relies on.
		String n = rows(1, null);
		// no consumer for the target
		HttpURLConnection c = open("/TransferService?TARGET=http://sp.test/other" + n + "&USER=alice" + n + "&PASSCODE=" + PASSCODE);
		c.setInstanceFollowRedirects(false);
		assertEquals(500, c.getResponseCode());
		// the session row cannot be stored: the domain has no time limit
		c = open("/TransferService?TARGET=http://sp.test/" + n + "&USER=alice" + n + "&PASSCODE=" + PASSCODE);
		c.setInstanceFollowRedirects(false);
		assertEquals(500, c.getResponseCode());
		// Neither failure may leave a session row behind.
		assertEquals(0, made(n));
	}

	/** The SAML sessions stored for consumer n. */
	private static int made(String n) throws Exception {
		try (Connection con = db()) {
			PreparedStatement p = con.prepareStatement("SELECT count(*) FROM saml_sessions s, saml_consumers c WHERE s.consumer_id=c.id AND c.target_url=?");
			p.setString(1, "http://sp.test/" + n);
			ResultSet rs = p.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String attribute(String xml, String name) {
		// Moves past the space, the name, the equals sign and the opening quote, which is
		// name.length() + 3 from the space. Only the first occurrence of the attribute counts, and
		// the value runs to the next quote.
		int i = xml.indexOf(" " + name + "=\"") + name.length() + 3;
		return xml.substring(i, xml.indexOf('"', i));
	}

	@Test
	public void userOutsideSamlDomainGetsNoArtifact() throws Exception {
		String n = rows(0, "300");
		HttpURLConnection c = open("/TransferService?TARGET=http://sp.test/" + n + "&USER=alice" + n);
		c.setInstanceFollowRedirects(false);
		// With use_saml 0 the service still redirects to the consumer's service_url, but appends
		// only TARGET and no art parameter.
		assertEquals(302, c.getResponseCode());
		assertEquals("http://sp.test/consume?x=" + n + "&TARGET=http%3A%2F%2Fsp.test%2F" + n, c.getHeaderField("Location"));
	}

	/** The n of each rows(...) call. */
	private static final List<String> made = new ArrayList<String>();

	/** Removes the domains, users, consumers and SAML sessions rows(...) made. */
	@AfterClass
	public static void dropRows() throws Exception {
		try (Connection con = db()) {
			for (String n : made) {
				String consumer = "SELECT id FROM saml_consumers WHERE target_url=?";
				// Sessions go first because they point at the consumer through consumer_id; the
				// subquery finds that id by target URL.
				TestRows.sql(con, "DELETE FROM saml_sessions WHERE consumer_id IN (" + consumer + ")", "http://sp.test/" + n);
				TestRows.sql(con, "DELETE FROM saml_consumers WHERE target_url=?", "http://sp.test/" + n);
				// Domains are found by the fixed name and code n, and each id found is handed to
				// TestRows.dropDomain.
				PreparedStatement p = con.prepareStatement("SELECT id_domain FROM full_domain WHERE name='saml test' AND code=?");
				p.setString(1, n);
				ResultSet rs = p.executeQuery();
				while (rs.next())
					TestRows.dropDomain(con, rs.getLong(1));
			}
		}
	}

	/** A domain (use_saml and time limit as given) with user "alice" + n holding PASSCODE and a consumer for target http://sp.test/ + n; returns n. */
	private static String rows(int useSaml, String timelimit) throws Exception {
		// n is a random value below one billion. It serves as domain code and device id, and as
		// the suffix of the user name and the consumer URLs.
		String n = Long.toString(new Random().nextInt(1000000000));
		// n is recorded before any insert, so dropRows still looks for rows when an insert below
		// fails.
		made.add(n);
		try (Connection con = db()) {
			// The casts turn the string parameters into ints; a null timelimit leaves the column
			// null.
			TestRows.sql(con, "INSERT INTO full_domain (code, name, ddname, use_saml, saml_assertion_timelimit) VALUES (?, 'saml test', 'saml test', ?::int, ?::int)", n, Integer.toString(useSaml), timelimit);
			// The device id is n itself, so the next inserts find the devicemap row by deviceid =
			// n.
			TestRows.sql(con, "INSERT INTO full_devicemap (deviceid, domainid) SELECT ?::bigint, id_domain FROM full_domain WHERE code=?", n, n);
			TestRows.sql(con, "INSERT INTO full_usermap (id_devicemap, userid) SELECT id_devicemap, ? FROM full_devicemap WHERE deviceid=?::bigint", "alice" + n, n);
			TestRows.sql(con, "INSERT INTO curr_codes (code, id_devicemap) SELECT ?::int, id_devicemap FROM full_devicemap WHERE deviceid=?::bigint", PASSCODE, n);
			// The consumer names art as its artifact parameter, which the redirect assertions look
			// for.
			TestRows.sql(con, "INSERT INTO saml_consumers (target_url, service_url, p_name_artifact) VALUES (?, ?, 'art')", "http://sp.test/" + n, "http://sp.test/consume?x=" + n);
		}
		return n;
	}

	@Test
	public void unknownArtifactGetsRequesterStatus() throws Exception {
		byte[] handle = new byte[20];
		// A random 20-byte handle gives a well-formed type 0001 artifact that matches no stored
		// session.
		new Random().nextBytes(handle);
		String artifact = new org.opensaml.artifact.SAMLArtifactType0001(new byte[20], handle).encode();
		String reply = resolve(artifact);
		assertTrue(reply, reply.contains("samlp:Requester"));
		assertFalse(reply, reply.contains("Assertion"));
	}

	@Test
	public void exampleStaysReachable() throws Exception {
		// Posts a non-SAML body to the same endpoint to check that the service still answers its
		// example Test operation.
		String reply = post(SOAP + "<ns0:Test xmlns:ns0=\"http://example.com\"/></soap:Body></soap:Envelope>");
		assertTrue(reply, reply.contains("TEST RESPONSE"));
	}

	private static String resolve(String artifact) throws Exception {
		// Wraps the artifact in a SAML 1.1 samlp:Request whose RequestID and IssueInstant are
		// fixed.
		return post(SOAP + "<samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\""
				+ " MinorVersion=\"1\" RequestID=\"_r1\" IssueInstant=\"2026-01-01T00:00:00Z\">"
				+ "<samlp:AssertionArtifact>" + artifact + "</samlp:AssertionArtifact></samlp:Request></soap:Body></soap:Envelope>");
	}

	private static String post(String envelope) throws Exception {
		HttpURLConnection c = open("/services/ArtifactResolutionService");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAPAction is sent as an empty quoted string, so the header is present with no action
		// named.
		c.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = c.getOutputStream()) {
			out.write(envelope.getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test, so SAML failures must come back inside the
		// reply, as the Requester checks expect.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static HttpURLConnection open(String path) throws Exception {
		// Paths are resolved against the base URL that the class rule provides.
		return (HttpURLConnection) new URL(WebAppRule.baseUrl() + path).openConnection();
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/wikid", "wikidadmin", "<db-password>");
	}
}
