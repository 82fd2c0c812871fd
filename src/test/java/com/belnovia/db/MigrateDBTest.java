/*
 * Before each test, creates a fresh PostgreSQL database with a random name using the connection
 * settings in wikid.properties, and drops it afterwards. runMigrateDB stores the scratch
 * properties, whose URL names the new database, into bytes and installs a context class loader
 * that serves those bytes for that resource, so MigrateDB.main migrates the scratch database; the
 * previous loader comes back in finally. The test migrates to version 1, then to the newest, then
 * again, reading versions through Migrate.
 */
package com.belnovia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sampullara.db.Migrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs MigrateDB against a scratch database: its wikid.properties is served with the scratch
 * database's URL through the context class loader MigrateDB reads it from.
 */
public class MigrateDBTest
{
    private static final String PROPS = "com/belnovia/db/wikid.properties";
    /**
     * A random suffix gives each test instance its own database name.
     */
    private final String db = "wikid_migrate_test_" + Math.abs(new Random().nextInt());
    private Properties base = new Properties();
    private Properties scratch = new Properties();

    private Connection admin() throws Exception
    {
        // Connects to the database in the base URL, not the scratch one, since PostgreSQL cannot
        // drop the database a session is connected to.
        return DriverManager.getConnection(base.getProperty("url"), base.getProperty("user"), base.getProperty("password"));
    }

    @Before
    public void createScratchDatabase() throws Exception
    {
        base.load(getClass().getClassLoader().getResourceAsStream(PROPS));
        Class.forName(base.getProperty("driver"));
        scratch.putAll(base);
        // Swaps the last path segment of the URL, e.g. …/wikid becomes …/wikid_migrate_test_42.
        scratch.setProperty("url", base.getProperty("url").replaceAll("/[^/]*$", "/" + db));
        try (Connection con = admin())
        {
            con.createStatement().execute("create database " + db);
        }
    }

    @After
    public void dropScratchDatabase() throws Exception
    {
        try (Connection con = admin())
        {
            // "if exists" keeps teardown from failing when the create did not happen.
            con.createStatement().execute("drop database if exists " + db);
        }
    }

    private void runMigrateDB(String... args) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scratch.store(out, null);
        final byte[] props = out.toByteArray();
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(new ClassLoader(old)
        {
            @Override
            public InputStream getResourceAsStream(String name)
            {
                // Every other resource still comes from the previous loader.
                return PROPS.equals(name) ? new ByteArrayInputStream(props) : super.getResourceAsStream(name);
            }
        });
        try
        {
            MigrateDB.main(args);
        }
        finally
        {
            // Restores the previous loader so later code on this thread reads the real properties
            // again.
            t.setContextClassLoader(old);
        }
    }

    @Test
    public void migratesToTargetThenToLatestThenNothing() throws Exception
    {
        // Created once and asked for the version after each run.
        Migrate m = new Migrate(scratch);
        runMigrateDB("1");
        assertEquals(1, m.getDBVersion());

        // With no argument, MigrateDB migrates to the newest version.
        runMigrateDB();
        int latest = m.getDBVersion();
        assertTrue(latest > 1);
        Properties auto = new Properties();
        auto.putAll(scratch);
        auto.setProperty("auto", "true");
        // With auto set, needsMigrate is expected to report nothing left to do.
        assertFalse(new Migrate(auto).needsMigrate());

        // A second run at the newest version must leave the version unchanged.
        runMigrateDB();
        assertEquals(latest, m.getDBVersion());

        try (Connection con = DriverManager.getConnection(scratch.getProperty("url"), scratch.getProperty("user"), scratch.getProperty("password")))
        {
            // Checks a seeded row: cryptotype 1 must name the RSA algorithm.
            PreparedStatement ps = con.prepareStatement("select keyalg from cryptotype where id_cryptotype = ?");
            ps.setInt(1, 1);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("RSA", rs.getString(1));
        }
    }
}
