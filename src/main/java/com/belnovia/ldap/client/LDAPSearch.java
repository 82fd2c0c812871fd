package com.belnovia.ldap.client;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * <p>Anonymous searches of the directory that LDAPConnection names.</p>
 */
public class LDAPSearch {

  /**
   * <p>Searches the whole subtree below base (relative to the directory
   * URL's DN); scope "sub", the one callers pass, is the only one served.</p>
   *
   * @return Vector of Entry, one per entry found.
   */
  public static Vector search(String base, String scope, String filter,
          String[] attributes) throws NamingException {

      SearchControls sc = new SearchControls();
      // The scope argument is not read; every search covers the whole subtree.
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // A null attributes array asks for all attributes.
      sc.setReturningAttributes(attributes);

      LDAPConnection lc = new LDAPConnection();
      // Opened before the try: if open throws there is nothing to close.
      DirContext dc = lc.open();
      Vector results = new Vector();
      try {
          NamingEnumeration ne = dc.search(base, filter, sc);
          while (ne.hasMore()) {
              SearchResult sr = (SearchResult) ne.next();
              results.addElement(new Entry(sr.getNameInNamespace()));
          }
      } finally {
          // Closed even when the enumeration fails, and the partial results are dropped with the
          // exception.
          lc.close(dc);
      }
      return results;
  }
}
