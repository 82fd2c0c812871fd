package com.belnovia;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Test helper: removes rows a test added to the wikid database, with the rows that hang from them.
 */
public class TestRows {

	/** Removes the full_devicemap rows the condition picks, with their codes, registration codes, users and devices rows. */
	public static void dropDevices(Connection con, String where, Object... values) throws SQLException {
		// The condition's values are bound again in every statement below, so each statement takes
		// the same parameters.
		String devicemaps = "SELECT id_devicemap FROM full_devicemap WHERE " + where;
		// The rows that refer to the device map go first, while the full_devicemap rows their
		// subqueries select still exist.
		sql(con, "DELETE FROM curr_codes WHERE id_devicemap IN (" + devicemaps + ")", values);
		sql(con, "DELETE FROM tempregcodes WHERE id_devicemap IN (" + devicemaps + ")", values);
		sql(con, "DELETE FROM full_usermap WHERE id_devicemap IN (" + devicemaps + ")", values);
		sql(con, "DELETE FROM devices WHERE deviceid IN (SELECT deviceid FROM full_devicemap WHERE " + where + ")", values);
		// Deleted last, because every earlier statement selects through these rows.
		sql(con, "DELETE FROM full_devicemap WHERE " + where, values);
	}

	/** Removes a domain with its devices, keys and pre-registration codes. */
	public static void dropDomain(Connection con, long id_domain) throws SQLException {
		// Devices go first, then the domain's own rows, with full_domain last.
		dropDevices(con, "domainid=?", id_domain);
		sql(con, "DELETE FROM pre_registration WHERE id_domain=?", id_domain);
		sql(con, "DELETE FROM domain_keys WHERE id_domain=?", id_domain);
		sql(con, "DELETE FROM full_domain WHERE id_domain=?", id_domain);
	}

	public static int sql(Connection con, String sql, Object... values) throws SQLException {
		PreparedStatement p = con.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			p.setObject(i + 1, values[i]);
		return p.executeUpdate();
	}

	/** The connection, recording every statement made through it. */
	public static Connection recording(Connection con, List<Statement> made) {
		// Every call is passed on to con, and any Statement it returns, prepared ones included, is
		// added to made.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
			Object r = m.invoke(con, a);
			if (r instanceof Statement)
				made.add((Statement) r);
			return r;
		});
	}
}
