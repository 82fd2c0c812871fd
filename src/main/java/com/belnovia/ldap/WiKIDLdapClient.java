/*
 * Checks an LDAP bind name and passcode against an authentication server through a wClient. The
 * settings come from a keyList read from the database at construction and are held as Properties.
 * readConfig checks that the host, port and server code are present and stores the server code as
 * the shared default. createWClient must run before authenticate, because authenticate calls
 * whatever client is in wc; close releases that client. authenticate takes the uid= and optional
 * domain= values out of the name, splits the passcode on spaces, and reports success as 1 and any
 * other outcome as 0.
 */
package com.belnovia.ldap;

import com.belnovia.client.wClient;
import com.belnovia.util.Config;
import com.belnovia.util.StringSplitter;
import com.belnovia.util.keyList;

import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Class for checking LDAP credentials against the WiKID server.
 */

public class WiKIDLdapClient {

    /**
     * Set by createWClient or createClient; null until then, and after a failed build.
     */
    private wClient wc;
    private Properties p = null;
    private keyList keys;

    public static final String PROPERTIES_FILE = Config.getValue("BASEPATH") + "conf/WikidCode.properties";
    private String propertiesPath = PROPERTIES_FILE;
    /**
     * Static, so it is shared by every instance and overwritten by each readConfig; it is the
     * server code used when a name has no domain= part.
     */
    private static String sc_default = "";
    private final static Logger log = Logger.getLogger(WiKIDLdapClient.class);

    /**
     * Constructor for the class.
     */
    public WiKIDLdapClient() 
    {
        // Passing null selects PROPERTIES_FILE as the path.
        this(null);
    }

    /**
     * Constructor for the class.
     *
     * @param propertiesPath path of the properties file
     */
    public WiKIDLdapClient(String propertiesPath) 
    {
        // A database failure is only logged here rather than ending the JVM; the settings are then
        // empty, so no client is made and every check fails.
        try 
        {
                // Get all properties from database.
                keys = new keyList("wikidadmin", "");
        } 
        catch (SQLException ex) 
        {
            log.error("Problem getting settings from database!");
        } 
        catch (ClassNotFoundException ex) 
        {
            log.error("Problem loading JDBC database driver!");
        }

        this.propertiesPath = propertiesPath;

        if (this.propertiesPath == null) 
        {
                this.propertiesPath = PROPERTIES_FILE;
        }

        // An empty Properties keeps p non-null, so later getProperty calls return null instead of
        // throwing.
        p = keys == null ? new Properties() : keys.getKeyListAsProperties();

    }

    /**
     * This method is used internally to read the configuration properties and set the
     * class variables.
     *
     * @param None
     * @return None
     */
    private void readConfig() throws Exception 
    {
        // Keys are checked in the order host, port, server, and the first missing one throws with
        // its name; sc_default is assigned before its null test, so a missing server key leaves it
        // null.
        log.info("readConfig() called ...");
        String wAuthHost = "";
        
        if ((wAuthHost = p.getProperty("LDAP_wauth_host")) == null) 
        {
            throw new Exception("LDAP_wauth_host is missing.");
        }

        log.info("Using " + wAuthHost + " for LDAP_wauth_host.");
        String wAuthPort = "";
        
        if ((wAuthPort = p.getProperty("LDAP_wauth_port")) == null) 
        {
            throw new Exception("LDAP_wauth_port is missing.");
        }

        log.info("Using " + wAuthPort + " for LDAP_wauth_port.");
        
        if ((sc_default = p.getProperty("LDAP_wauth_server")) == null) 
        {
            throw new Exception("LDAP_wauth_server is missing.");
        }
        
        log.info("Using " + sc_default + " as default for LDAP_wauth_server(code).");

    }
    
    public void close()
    {
        // Does nothing when no client exists. Errors from wClient.close are only logged, so a
        // caller in a finally block sees no exception.
        if (wc != null)
        {
            try
            {
                wc.close();
            }
            catch (Exception ex)
            {
                log.warn("Error closing wClient connection: " + ex.toString());
            }
        }
    }

    public void createWClient() 
    {
        log.info("createWClient() called ...");
        log.info("creating wClient object ...");
        wc = createClient();
        log.info("done creating wClient object.");
    }
    
    /**
     * Rereads p, which is not refreshed from the database, so the values loaded at construction
     * stay in force; a missing key is logged and otherwise ignored.
     */
    public void reload() 
    {
        log.info("reload() called ...");
        try 
        {
            readConfig();
        } 
        catch (Exception e) 
        {
            log.error("Error on readConfig: " + e);
            e.printStackTrace();
        }
    }

    public wClient createClient() 
    {
        
        log.info("createClient() called ...");
        reload();

        // Building goes on even if reload logged a missing key: a missing port is null, which
        // parseInt rejects with NumberFormatException, so null is returned.
        String wport = p.getProperty("LDAP_wauth_port");
        int wikidPort = 0;

        try 
        {
            wikidPort = Integer.parseInt(wport);
        } 
        catch (NumberFormatException wnfe) 
        {
            log.error("Bad port number for WAUTH access");
            return null;
        }

        String whost = p.getProperty("LDAP_wauth_host");
        String wkfile = p.getProperty("LDAP_wauth_kfile");
        String wpass = p.getProperty("LDAP_wauth_pass");

        log.info("creating wClient from whost:" + whost + "; wkfile:" + wkfile);

        try 
        {
            // Besides host, port, key file and pass phrase, the client gets a CA certificate store
            // path and the password for that store.
            wc = new wClient(whost, wikidPort, wkfile, wpass, "/opt/WiKID/private/CACertStore", "<truststore-password>");
            log.info("wClient object created successfully");
        } 
        catch (Exception wce) 
        {
            log.error("Problem constructing wClient " + wce);
            // Cleared, so a failed build does not leave an earlier client in wc.
            wc = null;
        }

        return wc;
    }

    public int authenticate(String name, String passcode) 
    {
        log.info("authenticate() called ...");
        // Refreshes sc_default before it is read below.
        reload();
        
        boolean check = false;
        
        // search for a uid= component
        log.info("searching for uid ... ");
        // For "uid=user1,domain=ABC,ou=x" the uid runs from after "uid=" to the next comma, giving
        // "user1"; if there is no comma after it, the uid runs to the end of the name.
        int i = name.indexOf("uid=");
        log.info("i =  " + i);
        if (i == -1)
        {
            log.error("name does not contain a uid= element ... rejecting.");
            return 0;
        }
        
        // Bump count to start of user id.
        i+=4;
        int j = name.indexOf(',', i);
        log.info("j =  " + j);
        String uid;
        if (j == -1)
            uid = name.substring(i);
        else
            uid = name.substring(i, j);
        
        log.info("using uid: " + uid);
                
        String sc; // servercode 
        
        // search for a domain= component
        log.info("searching for domain ... ");
        // domain= may appear anywhere in the name and is cut out the same way, giving "ABC" in the
        // example above; without it, the default server code is used.
        i = name.indexOf("domain=");
        log.info("i =  " + i);
        if (i == -1)
        {
            log.warn("name does not contain a domain= element ... using default.");
            sc = sc_default;
        }
        else
        {
            // bump the count to start of domain
            i+=7;
            // find the next comma so we know where to end
            j = name.indexOf(',', i);
            log.info("j =  " + j);
            if (j == -1)
                sc = name.substring(i);
            else
                sc = name.substring(i, j);
        }
        
        log.info("using domain: " + sc);

        try 
        {
            // A single token is checked as the whole passcode. With more tokens, the first two go
            // to the four-argument check, so "1234 5678" passes "1234" and "5678", and any further
            // tokens are ignored.
            String[] tmp = StringSplitter.split(passcode, " ");
            
            if (tmp.length == 1) 
            {
                log.info("Checking(1) " + uid + ":" + sc);
                check = wc.CheckCredentials(uid, passcode, sc);
            } 
            else 
            {
                log.info("Checking(2) " + uid + ":" + sc);
                check = wc.CheckCredentials(uid, tmp[0], tmp[1], sc);
            }

            log.info("Check returned " + check);
        } 
        catch (Exception wce) 
        {
            // Any exception here, including one from calling a null wc, leaves check false, so the
            // result is 0.
            log.error("Check Credentials bombed with " + wce);
        }
        
        log.info("authenticate() finished, result = " + check);
        return (check == true) ? 1 : 0;
    }
}
