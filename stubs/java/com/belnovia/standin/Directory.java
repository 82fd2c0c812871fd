/*
 * Stand-in for the LDAP directory that LDAPLogin logs in to (not in the repo): an in-memory
 * LDAP server (UnboundID) serving the dc=wikid,dc=asp entries of an LDIF file on the host and
 * port of the LDAP_URL setting in /etc/WiKID/wikid.conf. Simple binds check userPassword.
 */
package com.belnovia.standin;

import com.belnovia.ldap.client.LDAPConnection;
import com.belnovia.util.Config;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPURL;

import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Directory {
    private static final Logger log = Logger.getLogger(Directory.class);

    /** Starts the directory with the entries of ldifFile; stop it with shutDown(true). */
    public static InMemoryDirectoryServer start(String ldifFile) throws Exception {
        LDAPURL url = new LDAPURL(Config.getValue(LDAPConnection.URL_SETTING));
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(url.getBaseDN());
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName(url.getHost()), url.getPort(), null));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        ds.importFromLDIF(true, ldifFile);
        ds.startListening();
        log.info("Directory " + url + " serving " + ldifFile);
        return ds;
    }

    /** Usage: Directory [ldif file], default stubs/ldap/wikid.ldif */
    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure("/etc/WiKID/log4j.properties");
        start(args.length > 0 ? args[0] : "stubs/ldap/wikid.ldif");
        System.out.println("Directory listening on " + Config.getValue(LDAPConnection.URL_SETTING));
        Thread.currentThread().join();
    }
}
