package com.belnovia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The server settings: the name/value rows of the settings table, read once over a JDBC
 * connection of the given database user.
 */
public class keyList {
    public static final String DRIVER = "org.postgresql.Driver";
    public static final String URL = "jdbc:postgresql://localhost:5432/wikid";

    private final Properties keys = new Properties();

    public keyList(String user, String password) throws SQLException, ClassNotFoundException {
        Class.forName(DRIVER);
        Connection con = DriverManager.getConnection(URL, user, password);
        try {
            // The settings are read once, here; later changes to the table are not seen by this
            // instance.
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select name, value from settings");
            while (rs.next()) {
                // Rows with a null name or value are skipped, because Properties rejects null keys
                // and values.
                if (rs.getString(1) != null && rs.getString(2) != null)
                    keys.setProperty(rs.getString(1), rs.getString(2));
            }
        } finally {
            con.close();
        }
    }

    /** @return the setting's value, or null when there is none */
    public String get(String key) {
        return keys.getProperty(key);
    }

    public Properties getKeyListAsProperties() {
        // Returns a copy, so callers cannot change the settings this instance holds.
        Properties p = new Properties();
        p.putAll(keys);
        return p;
    }
}
