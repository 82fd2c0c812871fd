/*
 * Checks whether a user id and password can authenticate against an LDAP directory by attempting a
 * bind with them. nsLogin builds the entry DN straight from the user id and binds, while login
 * first searches for the single entry whose uid matches and then binds with that entry's DN. main
 * is a console driver that picks between a plain password and a printed challenge plus a typed
 * response. A bind that opens and closes without a NamingException counts as success; any
 * NamingException counts as failure.
 */
package com.belnovia.ldap.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;

/**
 * <p>Utility class to validate that a given userid + password
 * tuple exists in the LDAP directory.</p>
 *
 */
public class LDAPLogin {

  /**
   * <p>String representation of the attribute to use for lookup</p>
   */
  final static private String USERID_ATTRIBUTE = "uid";

  /**
   * <p>Command line login test.  With a userid and password the pair is
   * bound directly; with only a userid a random challenge is printed and
   * the response read from standard input is used together with it.</p>
   * 
   * @param args String array of arguments.
   */
  public static void main(String args[]) {

      boolean result = false;
      // Anything other than one or two arguments prints the usage line and exits with status 1.
      if (args.length != 1 && args.length != 2) {
          System.err.println("Must give userid and password|userid");
          System.exit(1);
      } else {
          if (args.length == 2) {
              result = nsLogin(args[0], args[1]);
          } else if (args.length == 1) {

              try {
                  String userId = args[0];
                  long k = 0;
                  // Random.nextLong can return zero or a negative value, so the loop redraws until
                  // the challenge is strictly positive and prints without a minus sign.
                  while (k <= 0) {
                      Random rand = new Random();
                      k = rand.nextLong();
                  }
                  String chalenge = k + "";

                  BufferedReader in = new BufferedReader(new InputStreamReader(
                          System.in));
                  System.out.println("Chanlenge is:" + chalenge);
                  System.out.println("Press enter Chanlenge responce:");
                  String responce = in.readLine();

                  // The challenge is passed as the password and the typed response as sc, so the
                  // bind password becomes "challenge response".
                  result = nsLogin(args[0], chalenge, responce);

              } catch (IOException e) {
                  e.printStackTrace();
              }

          }

      }
      if (result) {
          System.out.println("Login as " + args[0] + " was successful!");
      } else {
          System.out.println("Login as " + args[0] + " failed!");
      }
  }

  public static boolean nsLogin(String username, String password) {
      return nsLogin(username, password, "");
  }

  public static boolean nsLogin(String username, String password, String sc) {

      // Rdn.escapeValue escapes DN special characters, so a user id such as "a,b" becomes "a\,b"
      // and cannot add extra RDN components.
      String dn = new String("uid=" + (username == null ? null : Rdn.escapeValue(username)) + ",dc=wikid,dc=asp");

      // A non-empty sc is appended after one space: password "1234" and sc "5678" bind as "1234
      // 5678". The two-argument overload passes "", which leaves the password unchanged.
      if (sc.length() > 0) {
          password = password + " " + sc;
      }

      LDAPConnection lc = new LDAPConnection(dn, password);

      try {
          // Opening the context is the authentication test; the context is closed at once and
          // never used for reads.
          DirContext dc = lc.open();
          lc.close(dc);
          return true;

      } catch (NamingException ne) {
          ne.printStackTrace();
      }

      return false;
  }

  public static boolean login(String username, String password) {

      LDAPConnection lc = new LDAPConnection();
      String dn = null;
      // The escaped value keeps wildcards literal: user "j*" gives the filter "(uid=j\2a)", which
      // matches only that exact uid.
      String filter = new String("(" + USERID_ATTRIBUTE + "=" + escapeFilterValue(username) + ")");

      try {
          DirContext dc = lc.open();
          try {
              Vector results = LDAPSearch.search("", "sub", filter,
                      new String[] {});
              // No match or several matches both reject, so an ambiguous uid never reaches the
              // password bind.
              if (results.size() != 1) {
                  return false;
              }

              Entry entry = (Entry) results.elementAt(0);
              dn = entry.getDN();
          } finally {
              // Running in finally closes the search connection even on the early return false.
              lc.close(dc);
          }

      } catch (NamingException ne) {
          System.err.println("Error connecting to server.");
          return false;
      }

      // The second connection binds as the found DN with the caller's password; a failed bind is
      // swallowed and the method returns false.
      lc = new LDAPConnection(dn, password);

      try {
          DirContext dc = lc.open();
          lc.close(dc);
          return true;

      } catch (NamingException ne) {
      }

      return false;
  }

  /**
   * <p>Escapes the LDAP filter special characters in a value.</p>
   */
  private static String escapeFilterValue(String value) {
      // A null value passes through unescaped.
      if (value == null) {
          return null;
      }
      StringBuilder sb = new StringBuilder();
      // Each character is examined once, so an inserted backslash is never escaped again: "a(b)"
      // becomes "a\28b\29".
      for (char c : value.toCharArray()) {
          switch (c) {
              case '\\': sb.append("\\5c"); break;
              case '*': sb.append("\\2a"); break;
              case '(': sb.append("\\28"); break;
              case ')': sb.append("\\29"); break;
              case '\0': sb.append("\\00"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }
}
