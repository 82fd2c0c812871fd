package com.belnovia.radius.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Runs queries for the RADIUS configuration on the caller's statement; loads the JDBC driver it
 * is given (the connection settings are not otherwise used).
 */
public class SimpleDBAccess {
    static Logger logger = Logger.getLogger(SimpleDBAccess.class);

    public SimpleDBAccess(String driver, String url, String user, String password) {
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            // A missing driver is only logged, and construction still succeeds.
            logger.error("Cannot load JDBC driver " + driver, e);
        }
    }

    /**
     * @return the query's rows, or null when the query fails
     */
    public ResultSet select(Statement statement, String sql) {
        try {
            // The result set belongs to the statement and closes when the statement closes or runs
            // again.
            return statement.executeQuery(sql);
        } catch (SQLException e) {
            logger.error("Query failed: " + sql, e);
            // Callers must check for null.
            return null;
        }
    }
}
