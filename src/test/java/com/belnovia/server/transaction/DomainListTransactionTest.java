/*
 * Inserts a domain row with a per-run suffix and checks three things. DomainListTransaction.load
 * must map the row's ddname to its code. A second load through a recording connection must create
 * exactly one statement and close it. toXml must parse back through JDOM into an equal map. The
 * finally block deletes the row by code from full_domain and closes the connection through
 * PooledConnectionManager.
 */
package com.belnovia.server.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovia.db.PooledConnectionManager;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class DomainListTransactionTest {

	@Test
	public void loadsDomainsAndParsesItsXmlBack() throws Exception {
		// Base 36 of System.nanoTime keeps code, name and ddname unique per run; for example 1000
		// becomes "rs".
		String sfx = Long.toString(System.nanoTime(), 36);
		Connection con = PooledConnectionManager.getConnection();
		PreparedStatement ps = con.prepareStatement("INSERT INTO domain (code, name, ddname) VALUES (?, ?, ?)");
		ps.setString(1, "DL" + sfx);
		ps.setString(2, "List " + sfx);
		ps.setString(3, "dl" + sfx);
		ps.executeUpdate();
		try {
			DomainListTransaction tx = new DomainListTransaction();
			tx.load(con);
			// The map is keyed by ddname, with the code as its value.
			assertEquals("DL" + sfx, tx.getDomain_list().get("dl" + sfx));
			java.util.List<java.sql.Statement> made = new java.util.ArrayList<java.sql.Statement>();
			tx.load(com.belnovia.TestRows.recording(con, made));
			assertEquals(1, made.size());
			assertTrue(made.get(0).isClosed());

			String xml = tx.toXml();
			// The -1 limit keeps trailing empty strings, so the piece count minus one is the
			// number of newlines: "a\nb" and "a\n" both give 1.
			assertEquals(1, xml.split("\n", -1).length - 1);
			Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
			assertEquals(String.valueOf(WiKIDTransaction.DOMAINS), root.getChildText("type"));
			assertEquals(tx.getDomain_list(), new DomainListTransaction(root.getChild("data")).getDomain_list());
		} finally {
			// Runs even after a failed assertion, and before the connection is closed.
			ps = con.prepareStatement("DELETE FROM full_domain WHERE code = ?");
			ps.setString(1, "DL" + sfx);
			ps.executeUpdate();
			PooledConnectionManager.closeConnection(con);
		}
	}
}
