/*
 * Stand-in for the com.sampullara.db.Migrate schema migration library, which no registry serves.
 * Only the members MigrateDB calls. Plain JDBC: the schema version is the one row of table
 * schema_info, and migration N is the class path resource <package>/<N>.sql (N = 1, 2, ...),
 * run in one transaction together with the version update.
 * Properties: driver, url, user, password, package; "version" names a target version,
 * without it (MigrateDB's "auto" mode) the target is the latest migration found.
 */
package com.sampullara.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Migrate
{
    private static final Logger logger = Logger.getLogger(Migrate.class);

    private final Properties p;

    public Migrate(Properties p) throws ClassNotFoundException
    {
        this.p = p;
        Class.forName(p.getProperty("driver"));
    }

    private Connection connect() throws SQLException
    {
        return DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
    }

    /**
     * @return the version in schema_info, 0 when the table does not exist yet
     */
    public int getDBVersion() throws SQLException
    {
        Connection con = connect();
        try
        {
            return version(con);
        }
        finally
        {
            con.close();
        }
    }

    private int version(Connection con) throws SQLException
    {
        ResultSet rs = con.getMetaData().getTables(null, null, "schema_info", new String[] {"TABLE"});
        if (!rs.next())
        {
            return 0;
        }
        rs = con.createStatement().executeQuery("select version from schema_info");
        return rs.next() ? rs.getInt(1) : 0;
    }

    private String script(int n) throws IOException
    {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(p.getProperty("package") + "/" + n + ".sql");
        if (in == null)
        {
            return null;
        }
        try
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return the requested version, or the latest migration on the class path, whichever is lower
     */
    private int targetVersion() throws IOException
    {
        int latest = 0;
        while (script(latest + 1) != null)
        {
            latest++;
        }
        String v = p.getProperty("version");
        if (v == null)
        {
            return latest;
        }
        return Math.min(Integer.parseInt(v.trim()), latest);
    }

    public boolean needsMigrate() throws SQLException, IOException
    {
        return getDBVersion() < targetVersion();
    }

    /**
     * Runs the migrations after the current version up to the target, each committed with its
     * version number; a failing migration is rolled back and its exception thrown.
     */
    public void migrate() throws SQLException, IOException
    {
        int target = targetVersion();
        Connection con = connect();
        try
        {
            Statement stmt = con.createStatement();
            int current = version(con);
            if (current == 0)
            {
                stmt.execute("create table if not exists schema_info (version integer not null)");
                if (!stmt.executeQuery("select version from schema_info").next())
                {
                    stmt.execute("insert into schema_info (version) values (0)");
                }
            }
            con.setAutoCommit(false);
            for (int n = current + 1; n <= target; n++)
            {
                logger.info("Running migration " + n);
                try
                {
                    stmt.execute(script(n));
                    PreparedStatement ps = con.prepareStatement("update schema_info set version = ?");
                    ps.setInt(1, n);
                    ps.executeUpdate();
                    con.commit();
                }
                catch (SQLException e)
                {
                    con.rollback();
                    throw e;
                }
            }
        }
        finally
        {
            con.close();
        }
    }
}
