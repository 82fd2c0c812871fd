/*
 * Reads wikid.conf once, on the first getValue call, and serves every later lookup from that
 * cached Properties. The lock keeps concurrent first calls from loading the file twice.
 */
package com.belnovia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Server-wide settings from /etc/WiKID/wikid.conf (Java properties). BASEPATH defaults to
 * /opt/WiKID/ when the file does not set it.
 */
public class Config {
    public static final String CONFIG_FILE = "/etc/WiKID/wikid.conf";
    static Logger logger = Logger.getLogger(Config.class);
    private static Properties props;

    private Config() {}

    public static synchronized String getValue(String name) {
        if (props == null) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
                p.load(in);
            } catch (IOException e) {
                // A missing or unreadable file is only logged, which leaves an empty set apart
                // from the BASEPATH default.
                logger.warn("Could not read " + CONFIG_FILE + ": " + e);
            }
            if (p.getProperty("BASEPATH") == null)
                p.setProperty("BASEPATH", "/opt/WiKID/");
            // props is set only after loading and is never reset, so later changes to the file are
            // not seen.
            props = p;
        }
        // Names the file does not set return null.
        return props.getProperty(name);
    }
}
