package com.belnovia.ldap.client;

/**
 * <p>One entry found by LDAPSearch.</p>
 */
public class Entry {

  /**
   * The full DN, as getNameInNamespace returns it.
   */
  private String dn;

  public Entry(String dn) {
      this.dn = dn;
  }

  public String getDN() {
      return dn;
  }
}
