/*
 * Builds rows of its own through the pooled connection before each test: a domain with four
 * devices, for alice (enabled user), bob (disabled user), one free device and one disabled device.
 * The tests check Reporter's user, domain and device reports, as XML when the separator is null
 * and as delimited text otherwise. The base-36 nanoTime suffix and the random device id base keep
 * the rows apart from other runs, and remove() drops the domain and returns the connection. The
 * last test wraps the connection so that every statement a report opens is recorded and must end
 * up closed.
 */
package com.belnovia.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovia.TestRows;
import com.belnovia.db.PooledConnectionManager;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReporterTest {
	private final String sfx = Long.toString(System.nanoTime(), 36);
	private final String code = "R" + sfx, name = "Rep " + sfx, dd = "dd" + sfx;
	private final String alice = "alice" + sfx, bob = "bob" + sfx;
	/**
	 * 900000000000 plus a multiple of 10 below ten million; each run uses base + 1 to base + 4,
	 * which stay within its own block of ten.
	 */
	private final long base = 900000000000L + new Random().nextInt(1000000) * 10L;
	private final long dAlice = base + 1, dBob = base + 2, dFree = base + 3, dOff = base + 4;
	private Connection con;
	private BigDecimal domainId;

	/**
	 * one() returns the first column of the first row when the statement yields a result set, and
	 * null for a plain insert.
	 */
	private Object one(String sql, Object... args) throws Exception {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
		if (!ps.execute()) return null;
		ResultSet rs = ps.getResultSet();
		rs.next();
		return rs.getObject(1);
	}

	private BigDecimal device(long deviceid, int status) throws Exception {
		one("INSERT INTO devices (deviceid, init_expire) VALUES (?, now() + interval '1 year')", deviceid);
		// Each device needs a devices row before its devicemap row; the new id_devicemap is
		// returned as a BigDecimal.
		return (BigDecimal) one("INSERT INTO devicemap (deviceid, domainid, status) VALUES (?, ?, ?) RETURNING id_devicemap", deviceid, domainId, status);
	}

	@Before
	public void rows() throws Exception {
		con = PooledConnectionManager.getConnection();
		domainId = (BigDecimal) one("INSERT INTO domain (code, name, ddname) VALUES (?, ?, ?) RETURNING id_domain", code, name, dd);
		// Usermap status 1 makes alice an enabled user, and 0 makes bob one the reports show as
		// disabled.
		one("INSERT INTO usermap (id_devicemap, userid, status) VALUES (?, ?, 1)", device(dAlice, 1), alice);
		one("INSERT INTO usermap (id_devicemap, userid, status) VALUES (?, ?, 0)", device(dBob, 1), bob);
		device(dFree, 1);
		device(dOff, 0);
	}

	@After
	public void remove() throws Exception {
		TestRows.dropDomain(con, domainId.longValue());
		PooledConnectionManager.closeConnection(con);
	}

	@Test
	public void userReportSkipsDisabledUsersUnlessAsked() {
		String xml = new Reporter(null, con).getUserReport(false, true);
		assertTrue(xml, xml.startsWith("<report type=\"user\">\n") && xml.endsWith("</report>\n"));
		assertTrue(xml, xml.contains("\t\t<username>" + alice + "</username>\n") && xml.contains("<tokenDeviceID>" + dAlice + "</tokenDeviceID>"));
		// With its first argument false, the user report leaves out the disabled bob; with true,
		// the delimited form lists him.
		assertFalse(xml.contains(bob));

		String csv = new Reporter(":", con).getUserReport(true, false);
		assertTrue(csv, csv.startsWith("username:badPasscodes:userCreation:userStatus:domainCode:domainName:deviceDomainName\n"));
		// Bob's row reads: 0 bad passcodes, a yyyy-mm-dd creation date, disabled, then the domain
		// code, name and ddname.
		assertTrue(csv, csv.matches("(?s).*\n" + bob + ":0:\\d{4}-\\d\\d-\\d\\d:disabled:" + code + ":" + name + ":" + dd + "\n.*"));
	}

	@Test
	public void domainReportListsTokensByUser() {
		String xml = new Reporter(null, con).getDomainReport(true);
		assertTrue(xml, xml.contains("<domainCode>" + code + "</domainCode>"));
		assertTrue(xml, xml.contains("<user userID=\"" + alice + "\"><token>" + dAlice + "</token></user>"));

		String csv = new Reporter(":", con).getDomainReport(false);
		assertTrue(csv, csv.contains("\n" + name + ":" + code + ":" + dd + ":" + bob + ":" + dBob + "\n"));
		// The free device has no user, so it has no line in the domain report.
		assertFalse(csv, csv.contains(":" + dFree + "\n"));
	}

	@Test
	public void deviceReportFiltersUnregisteredAndDisabled() {
		String xml = new Reporter(null, con).getDeviceReport(false, false);
		assertTrue(xml, xml.contains("<device id=\"" + dAlice + "\">\n\t\t<username>" + alice + "</username>"));
		// With both flags false, the free device and the disabled one are left out.
		assertFalse(xml.contains("\"" + dFree + "\"") || xml.contains("\"" + dOff + "\""));

		String csv = new Reporter(";", con).getDeviceReport(true, true);
		// With both flags true, devices without a user show as [UNREGISTERED] with 0 and their
		// enabled or disabled status.
		assertTrue(csv, csv.contains("\n" + dFree + ";[UNREGISTERED];0;enabled;"));
		assertTrue(csv, csv.contains("\n" + dOff + ";[UNREGISTERED];0;disabled;"));
	}

	@Test
	public void reportsCloseTheStatementsTheyOpen() throws Exception {
		List<Statement> opened = new ArrayList<>();
		Reporter r = new Reporter(null, TestRows.recording(con, opened));
		r.getUserReport(true, true);
		r.getDomainReport(true);
		r.getDeviceReport(true, true);
		// More than three statements shows the reports did open some, and each one recorded must
		// be closed.
		assertTrue(opened.size() > 3);
		for (Statement st : opened) assertTrue(st.isClosed());
	}
}
