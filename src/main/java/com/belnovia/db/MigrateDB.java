package com.belnovia.db;

import com.sampullara.db.Migrate;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class looks up the current db schema
 * version and migrates the database when needed.
 */
public class MigrateDB 
{
    private final static Category logger = Logger.getLogger(MigrateDB.class);
  
    /**
     * check/perform migration
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        // Init logger
        PropertyConfigurator.configureAndWatch("/etc/WiKID/log4j.properties");
        
        logger.debug("MigrateDB() called ...");
        // create property obj to hold config info
        Properties p = new Properties();
        // read config info from file
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("com/belnovia/db/wikid.properties");
        // The properties come from the classpath. If the resource is absent, the stream is null
        // and load throws, so nothing is migrated.
        p.load(is);
        is.close();
        // if version arg, migrate to supplied version
        // otherwise, migrate to latest version
        if (args != null && args.length == 1)
        {
            // target specified migration
            p.remove("auto");
            // Exactly one argument selects a fixed target version. "auto" is removed so the two
            // modes never apply together.
            p.put("version", args[0]);
        }
        else
        {
            // automatic migration
            p.put("auto", "true");
            // Any other argument count, including two or more, falls back to automatic migration
            // to the latest version.
            p.remove("version");
        }
        logger.debug("loading migrator ...");
        // create new Migrate obj
        Migrate migrate = new Migrate(p);
        // get current db schema version, used only for logging
        int ver_before = migrate.getDBVersion();
        logger.debug("current schema version: " + ver_before);
        logger.debug("do we need to migrate?");
        // check/perform migration
        if (migrate.needsMigrate())
        {
            logger.debug("migrating ...");
            // A failed migration is logged and rethrown once the version is read again below, so
            // any change made before the failure is reported and main does not return normally.
            Exception failure = null;
            try
            {
              migrate.migrate();
            }
            catch (Exception ex)
            {
              logger.error("error running migrations: " + ex.toString());
              failure = ex;
            }
            // get new schema version and log if necessary
            int ver_now = migrate.getDBVersion();
            if (ver_before != ver_now)
            {
                // Written only when the schema version actually changed.
                logger.warn("Database schema upgraded from version " + ver_before + " to " + ver_now);
            }
            logger.debug("migrate finished.");
            if (failure != null)
            {
                throw failure;
            }
        }
        else
        {
            logger.debug("no need to migrate.");
        }
    }
}
