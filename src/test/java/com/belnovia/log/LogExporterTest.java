/*
 * Tests LogExporter on the logging tables reached through PooledConnectionManager. One test
 * inserts two events with property and exception rows, exports events older than 40 years, and
 * checks that the new zip in the working directory holds only the older event and that only its
 * rows were deleted. Another fills the connection pool and checks that a waiting thread gets a
 * returned connection; a third runs LogExporter in a child JVM with an unknown period.
 */
package com.belnovia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnovia.db.PooledConnectionManager;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LogExporterTest {

	/**
	 * Inserts one event with the given message and timestamp, plus one property and one exception
	 * row for it, and returns its event_id; the quoted '?' values are string literals, so only two
	 * parameters bind.
	 */
	private static long insertEvent(Connection con, String msg, long ts) throws Exception {
		PreparedStatement ps = con.prepareStatement("INSERT INTO logging_event (sequence_number, \"timestamp\", rendered_message, logger_name,"
				+ " level_string, thread_name, reference_flag, caller_filename, caller_class, caller_method, caller_line)"
				+ " VALUES (0, ?, ?, 'ops.test', 'INFO', 'main', 3, '?', '?', '?', '?') RETURNING event_id");
		ps.setLong(1, ts);
		ps.setString(2, msg);
		ResultSet rs = ps.executeQuery();
		rs.next();
		long id = rs.getLong(1);
		ps = con.prepareStatement("INSERT INTO logging_event_property VALUES (?, 'key', ?)");
		ps.setLong(1, id);
		ps.setString(2, "prop " + msg);
		ps.executeUpdate();
		ps = con.prepareStatement("INSERT INTO logging_event_exception VALUES (?, 0, ?)");
		ps.setLong(1, id);
		ps.setString(2, "trace " + msg);
		ps.executeUpdate();
		return id;
	}

	/**
	 * table is joined into the SQL text, so only the fixed table names below are passed.
	 */
	private static int count(Connection con, String table, long id) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT count(*) FROM " + table + " WHERE event_id = ?");
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	/** Its events are dated 50 and 30 years back, so "40 years" reaches only the older one and no row of the server's own. */
	@Test
	public void exportsOldRowsToZipAndDeletesThem() throws Exception {
		String msg = "ops-export-" + System.nanoTime();
		// 365 days in milliseconds; the 1000L makes the last product long, as 31,536,000,000 does
		// not fit in an int.
		long year = 365 * 24 * 60 * 60 * 1000L;
		Connection con = PooledConnectionManager.getConnection();
		long oldId = insertEvent(con, msg, System.currentTimeMillis() - 50 * year);
		long newId = insertEvent(con, msg + "-recent", System.currentTimeMillis() - 30 * year);
		try {
			// Listing the directory first lets the run's zip be found as the only new .zip.
			List<String> before = Arrays.asList(new File(".").list());

			LogExporter.main(new String[] {"40", "years"});

			File zip = null;
			for (String f : new File(".").list()) {
				if (f.endsWith(".zip") && !before.contains(f)) zip = new File(f);
			}
			try (ZipFile zf = new ZipFile(zip)) {
				for (String entry : new String[] {"logging_event", "logging_event_property", "logging_event_exception"}) {
					String text = new String(zf.getInputStream(zf.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
					// Each entry must hold the old id followed by a tab and the old message; msg
					// is also a prefix of the recent message, so the recent one is checked for
					// absence.
					assertTrue(entry, text.contains(oldId + "\t") && text.contains(msg) && !text.contains(msg + "-recent"));
				}
			} finally {
				zip.delete();
			}
			// Only the old event's rows are deleted; the recent event keeps one row in each table.
			for (String table : new String[] {"logging_event_exception", "logging_event_property", "logging_event"}) {
				assertEquals(table, 0, count(con, table, oldId));
				assertEquals(table, 1, count(con, table, newId));
			}
		} finally {
			// Deletes both events child tables first whatever happened; rows already removed by
			// the export are just not found.
			for (String table : new String[] {"logging_event_exception", "logging_event_property", "logging_event"}) {
				PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE event_id IN (?, ?)");
				ps.setLong(1, oldId);
				ps.setLong(2, newId);
				ps.executeUpdate();
			}
			PooledConnectionManager.closeConnection(con);
		}
	}

	/** LogExporter takes its connection from the pool: a thread waiting on the exhausted pool gets the one another thread returns. */
	@Test(timeout = 60000)
	public void waiterOnExhaustedPoolGetsReturnedConnection() throws Exception {
		// Reads the private static pool through reflection to learn its busy count and maximum
		// size.
		java.lang.reflect.Field f = PooledConnectionManager.class.getDeclaredField("c3p0PoolSource");
		f.setAccessible(true);
		ComboPooledDataSource pool = (ComboPooledDataSource) f.get(null);
		List<Connection> held = new ArrayList<>();
		try {
			while (pool.getNumBusyConnectionsDefaultUser() < pool.getMaxPoolSize()) held.add(PooledConnectionManager.getConnection());
			Connection[] got = new Connection[1];
			Thread waiter = new Thread(() -> got[0] = PooledConnectionManager.getConnection());
			waiter.start();
			while (waiter.getState() != Thread.State.WAITING) Thread.sleep(10);
			PooledConnectionManager.closeConnection(held.remove(0));
			// Bounded join; the test as a whole times out after 60 seconds.
			waiter.join(10000);
			assertTrue(got[0] != null);
			// Added to held so finally returns it with the rest.
			held.add(got[0]);
		} finally {
			for (Connection c : held) PooledConnectionManager.closeConnection(c);
		}
	}

	@Test
	public void unknownPeriodPrintsUsageAndExits2() throws Exception {
		// Runs in a child JVM with the same class path, since LogExporter ends its process with
		// status 2 here, which would end the test JVM.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				LogExporter.class.getName(), "2", "fortnights").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(2, p.waitFor());
		assertTrue(out, out.startsWith("Usage: LogExporter"));
	}
}
