package com.belnovia.ldap.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.belnovia.util.Config;

/**
 * <p>A connection to the LDAP directory named by the LDAP_URL setting of
 * wikid.conf (e.g. ldap://127.0.0.1:10390/dc=wikid,dc=asp), either
 * anonymous or bound with a DN and password.</p>
 */
public class LDAPConnection {

  /**
   * <p>Name of the wikid.conf setting holding the directory URL</p>
   */
  final static public String URL_SETTING = "LDAP_URL";

  private String dn = null;

  private String password = null;

  public LDAPConnection() {
  }

  public LDAPConnection(String dn, String password) {
      this.dn = dn;
      this.password = password;
  }

  /**
   * <p>Opens the connection; a bind with a wrong password throws.</p>
   */
  public DirContext open() throws NamingException {
      Hashtable env = new Hashtable();
      // The JDK's built-in LDAP provider.
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      // Read on every open; Config only reads the file on its first call.
      env.put(Context.PROVIDER_URL, Config.getValue(URL_SETTING));
      if (dn == null) {
          // Anonymous: no DN, no password sent.
          env.put(Context.SECURITY_AUTHENTICATION, "none");
      } else {
          env.put(Context.SECURITY_AUTHENTICATION, "simple");
          env.put(Context.SECURITY_PRINCIPAL, dn);
          // A null password is sent as an empty string.
          env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
      }
      return new InitialDirContext(env);
  }

  /**
   * Null is accepted, so callers can close in finally even when open failed.
   */
  public void close(DirContext ctx) throws NamingException {
      if (ctx != null) {
          ctx.close();
      }
  }
}
