/*
 * Archives log rows older than a cutoff into a zip file and then deletes those rows from the
 * database. main checks a "<value> <period>" pair, stores it in an ExportRequest and calls
 * execute, which opens the shared connection, runs createZip and closes the connection. createZip
 * writes one text entry per table (logging_event, logging_event_exception,
 * logging_event_property), each row as tab-separated columns, then calls deleteLogs. Every query
 * and delete filters on "timestamp" < now minus value times the period length from the times map,
 * computed by determineDate from the same now value.
 */
package com.belnovia.log;

import com.belnovia.db.PooledConnectionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * <p>Exports log records in a compressed (zip) plain text format.
 * Supports configuring the export process for the selection of date range
 * (back from current date).</p>
 *
 *
 */
public class LogExporter {
	
	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * <p>Map of time mappings</p>
	 */
	public final static Map<String, Long> times                = getTimesMap();

	/**
	 * Every error and warning the export methods log goes to this static logger.
	 */
	static Logger                         logger               = Logger.getLogger("WiKIDAdmin.archiveLogs.jsp");

	/**
	 * Connection shared by the query, zip and delete methods; it must be set by execute or
	 * processRequest before createZip or deleteLogs runs.
	 */
	Connection                            con;

	/**
	 * Directory that receives the zip archives; it is set from the request path before ensureFile
	 * is called.
	 */
	private File                          logDir;
	
    private static final String USAGE = "Usage: LogExporter <value> <period>\n\tWhere \n\t<value> is a integer numeric value and \n\t<period> is one of minutes|hours|days|weeks|months|years\n\nLogs older than <value> <period> will be written to a zip archive and removed from the server database.";

	public static void main(String[] args) {
		if (args.length != 2) {
            System.out.println(USAGE);
	    	System.out.println("\nERROR:  Both <value> and <period> are required");
	    	System.exit(2);
		}
    	String number = args[0];
		try {
			// The value is parsed only to validate it; the raw string is what gets stored in the
			// config.
			Integer.parseInt(args[0]);
		} catch (NumberFormatException e) {
	    	System.out.println(USAGE);
	    	System.out.println("\nERROR:  <value> must be an integer");
	    	System.exit(2);
		}
		
		// The period is lowercased and trimmed before the check, so "Days " is accepted as "days".
		// Any invalid input exits with status 2.
		String period = args[1].toLowerCase().trim();
		if (!( period.equals("minutes") ||
			   period.equals("hours")   ||
			   period.equals("days")    ||
			   period.equals("weeks")   ||
			   period.equals("months")  ||
			   period.equals("years")       )) {
	    	System.out.println(USAGE);
	    	System.out.println("\nERROR:  <period> must be one of: minutes|hours|days|weeks|months|years");
			System.exit(2);			
		}
		
		ExportRequest er = new ExportRequest();
		er.getLogConfig().put("time_number", number);
		er.getLogConfig().put("period", period);
		// "." writes the archive into the working directory.
		er.setPath(".");
		
		LogExporter logExporter = new LogExporter();
		logExporter.execute(er);
	}
	
    private String execute(ExportRequest er) {
		logDir = new File(er.getPath());
    	con = PooledConnectionManager.getConnection();

	    // The same now is used for every query and delete, so the archived rows and the deleted
	    // rows share one cutoff.
	    createZip(er, new Date().getTime());
		PooledConnectionManager.closeConnection(con);
		
		return null;
	}

	private Connection dbConnect(ExportRequest request) {
		Connection conn = null;
		try {
			conn = PooledConnectionManager.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return conn;
	}

	private void processRequest(ExportRequest request) {
		try {
			con = dbConnect(request);
			logDir = new File(request.getPath());
			
			if (request.getParameter("time_number") != null) {
				// Request parameters override the stored time_number and period before any cutoff
				// is computed.
				this.getLogConfig(request).put("time_number", request.getParameter("time_number"));
			}
			if (request.getParameter("period") != null) {
				this.getLogConfig(request).put("period", request.getParameter("period"));
			}
			if (request.getParameter("deleteArchive") != null) {
				//remove file
				new File(logDir, request.getParameter("deleteArchive")).delete();
			}

			long now = new Date().getTime();
			if (request.getParameter("archiveLogs") != null) {
				if (request.getParameter("archiveOption") != null) {
					// Option 1 archives and then deletes, because createZip calls deleteLogs
					// itself. Option 2 deletes without archiving. Any other number does nothing,
					// and a non-numeric value throws NumberFormatException.
					switch (Integer.parseInt(request.getParameter("archiveOption"))) {
						case 1:
							createZip(request, now);
							break;
						case 2:
							deleteLogs(request, now);
							break;
						default:
						    break;
					}
				}
				// This warning is logged whenever archiveLogs is present, whichever option ran.
				logger.warn("Logs prior to " + new Date(determineDate(request, now)) + " removed.");
			}
		} finally {
			PooledConnectionManager.closeConnection(con);
		}
	}

	private String buildEventQuery(ExportRequest request, long now) {
		StringBuilder sb = new StringBuilder();
		sb.append("select * from logging_event where ");
		sb.append(createTimeFilter(request, now));
		sb.append(" order by \"timestamp\"");
		return sb.toString();
	}

	private String buildExceptionQuery(ExportRequest request, long now) {
		StringBuilder sb = new StringBuilder();
		// Exception rows are chosen by event_id through a subquery, so they follow the same cutoff
		// as their parent events.
		sb.append("select * from logging_event_exception where event_id in (select event_id from logging_event where ");
		sb.append(createTimeFilter(request, now));
		sb.append(" order by \"timestamp\")");
		return sb.toString();
	}
	
	private String buildPropertyQuery(ExportRequest request, long now) {
		StringBuilder sb = new StringBuilder();
		sb.append("select * from logging_event_property where event_id in (select event_id from logging_event where ");
		sb.append(createTimeFilter(request, now));
		sb.append(" order by \"timestamp\")");
		return sb.toString();
	}

	/**
	 * The zip comment records when the archive was written.
	 */
	private void createZip(ExportRequest request, long now) {
		String logHeader = "Log Archive Created: " + new Date().toString();

		try {
			File zipFile = ensureFile();
			FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos);
			zos.setLevel(9);
			zos.setComment(logHeader);
			
			addLoggerEventEntry(request, zos, now);

			addLoggerExceptionEntry(request, zos, now);

			addLoggerPropertyEntry(request, zos, now);
			
			zos.close();
			
			// deleteLogs runs only after all three entries are written and the stream is closed.
			// An SQLException or IOException jumps to the catch blocks, so rows that failed to
			// archive are not deleted.
			deleteLogs(request, now);
		} catch (SQLException e) {
			logger.error(e, e);
		} catch (IOException e) {
			logger.error(e, e);
		}
	}

	private void deleteLogs(ExportRequest request, long now) {
		// Child rows go first because del1 and del2 find their event_ids through logging_event;
		// deleting logging_event first would leave those subqueries matching nothing.
		String del1 = "delete from logging_event_exception where event_id in (select event_id from logging_event where " + createTimeFilter(request, now) + ")";
		String del2 = "delete from logging_event_property where event_id in (select event_id from logging_event where " + createTimeFilter(request, now) + ")";
		String del3 = "delete from logging_event where " + createTimeFilter(request, now);
		try (Statement stmt = con.createStatement()) {
			stmt.execute(del1);
			stmt.execute(del2);
			stmt.execute(del3);
		} catch (SQLException e) {
			logger.error(e, e);
		}
	}
	
	private void addLoggerPropertyEntry(ExportRequest request, ZipOutputStream zos, long now) throws SQLException, IOException {
        PreparedStatement pstmt = con.prepareStatement(buildPropertyQuery(request, now));

		ResultSet rs = pstmt.executeQuery();

		zos.putNextEntry(new ZipEntry("logging_event_property"));
		StringBuffer sb = new StringBuffer();
		// Each row becomes one line of three tab-terminated fields, written as bytes in the
		// platform default charset.
		while (rs.next()) {
			sb.setLength(0);
			addColData(1, rs, sb);
			addColData(2, rs, sb);
			addColData(3, rs, sb);
			sb.append("\n");
			zos.write(sb.toString().getBytes());
		}
		zos.closeEntry();
		pstmt.close();
	}
	
	private void addLoggerExceptionEntry(ExportRequest request, ZipOutputStream zos, long now) throws SQLException, IOException {
        PreparedStatement pstmt = con.prepareStatement(buildExceptionQuery(request, now));

		ResultSet rs = pstmt.executeQuery();

		zos.putNextEntry(new ZipEntry("logging_event_exception"));
		StringBuffer sb = new StringBuffer();
		while (rs.next()) {
			sb.setLength(0);
			addColData(1, rs, sb);
			addColData(2, rs, sb);
			addColData(3, rs, sb);
			sb.append("\n");
			zos.write(sb.toString().getBytes());
		}
		zos.closeEntry();
		pstmt.close();
	}
	
	private void addLoggerEventEntry(ExportRequest request, ZipOutputStream zos, long now) throws SQLException, IOException {
        PreparedStatement pstmt = con.prepareStatement(buildEventQuery(request, now));

		ResultSet rs = pstmt.executeQuery();

		// The event entry holds columns 1 to 13 of logging_event, in the order select * returns
		// them.
		zos.putNextEntry(new ZipEntry("logging_event"));
		StringBuffer sb = new StringBuffer();
		while (rs.next()) {
			sb.setLength(0);
			addColData(1, rs, sb);
			addColData(2, rs, sb);
			addColData(3, rs, sb);
			addColData(4, rs, sb);
			addColData(5, rs, sb);
			addColData(6, rs, sb);
			addColData(7, rs, sb);
			addColData(8, rs, sb);
			addColData(9, rs, sb);
			addColData(10, rs, sb);
			addColData(11, rs, sb);
			addColData(12, rs, sb);
			addColData(13, rs, sb);

			sb.append("\n");
			zos.write(sb.toString().getBytes());
		}
		zos.closeEntry();
		pstmt.close();
	}

	private void addColData(int col, ResultSet rs, StringBuffer sb) throws SQLException {
		// A null column still adds a tab, so later columns keep their positions.
		if (rs.getString(col) == null) {
			sb.append("\t");
			return;
		}
		// Values are trimmed and inner tabs become spaces, so the tab stays the only separator:
		// "a\tb " becomes "a b" followed by a tab.
		sb.append(rs.getString(col).trim().replaceAll("\t"," ")).append("\t");
	}
	
	private File ensureFile() {
		if (!logDir.exists()) {
			// mkdir creates only the last directory level, and its result is not checked.
			logDir.mkdir();
		}
		// Naming the file after the current milliseconds gives a new file for each run in a
		// different millisecond.
		String filename = new Date().getTime() + ".zip";

		return new File(logDir, filename);
	}

	private String createTimeFilter(ExportRequest request, long now) {
		// The cutoff is inlined as a number, for example " "timestamp" < 1000 ".
		return " \"timestamp\" < "
				+ determineDate(request, now)
				+ " ";
	}

	private long determineDate(ExportRequest request, long now) {
		try {
			long time_number = Long.parseLong(
						  getLogConfig(request).get("time_number"));
			String period = getLogConfig(request).get("period");

			// Worked example: time_number 2 with period "hours" gives 2 × 3,600,000 = 7,200,000
			// ms, so the cutoff is now − 7,200,000. The period is lowercased to match the map
			// keys.
			long diff = time_number * times.get(period.toLowerCase()).longValue();
			
			return now - diff;
		} catch (NumberFormatException e) {
			logger.error(e, e);
		}  
		
		// Reached only when time_number does not parse; the resulting filter "timestamp" < -1
		// selects rows only if timestamps are negative.
		return -1;
	}

	private static Map<String, Long> getTimesMap() {
		Map<String, Long> m = new HashMap<String, Long>();
		m.put("minutes",(long) 1000 * 60);
		m.put("hours",	(long) 1000 * 60 * 60);
		m.put("days", 	(long) 1000 * 60 * 60 * 24);
		m.put("weeks", 	(long) 1000 * 60 * 60 * 24 * 7);
		m.put("months", (long) 1000 * 60 * 60 * 24 * 30);
		m.put("years", 	(long) 1000 * 60 * 60 * 24 * 365);
		
		return m;
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, String> getLogConfig(ExportRequest request) {
		// With ExportRequest, getParameter always returns null and setParameter discards its
		// value, so this always returns the map that main filled.
		if (request.getParameter("logConfig") == null) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("time_number", "2");
			m.put("period", "Hours");
			m.put("level", "Info");
			m.put("source", null);
			
			request.setParameter("logConfig", m);
		}

		return request.getLogConfig();
	}
	
	private String getPeriodOptions(ExportRequest request) {
		StringBuilder sb = new StringBuilder();
		String[] opts = new String[] {"Minutes", "Hours", "Days", "Weeks", "Months", "Years"};
		
		for (String opt : opts) {
			// The comparison is case-sensitive, so a stored "hours" marks none of the capitalized
			// options as selected.
			if (getLogConfig(request).get("period").equals(opt)) {
				sb.append("<Option selected=\"true\">");
			} else {
				sb.append("<Option>");
			}
			sb.append(opt).append("</Option>\n");
		}
		
		return sb.toString();
	}

	/**
	 * <p>Internal class used to match the HttpRequest interface for use by LogExporter
	 */
	private static class ExportRequest {
		private String path;
		/**
		 * Holds the time_number and period strings that getLogConfig hands to determineDate.
		 */
		private final Map<String,String> logConfig = new HashMap<String,String>();

		public String getPath() {
			return this.path;
		}

		private void setPath(String path) {
			this.path = path;
		}

		public String getParameter(String name) {
			// Always null, so every parameter-driven branch in processRequest is skipped for this
			// request type.
			return null;
		}

		public void setParameter(String name, Map<String, String> value) {
		}

		public Map<String,String> getLogConfig() {
			return this.logConfig;
		}
	}
}
