/*
 * Plugs into ApacheDS a directory partition that holds no entries. Add, delete, modify, rename,
 * bind and unbind do nothing, list and search return empty enumerations, and lookup returns a bare
 * entry with only objectClass top for any name. The user-provided suffix is fixed at ou=wikid.
 */
package com.belnovia.ldap;

import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

import org.apache.directory.server.core.partition.AbstractPartition;
import org.apache.directory.shared.ldap.filter.ExprNode;
import org.apache.directory.shared.ldap.message.LockableAttributesImpl;
import org.apache.directory.shared.ldap.message.ModificationItemImpl;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.directory.shared.ldap.util.EmptyEnumeration;
import org.apache.log4j.Logger;

public class WiKIDPartition extends AbstractPartition {

  private static final Logger log = Logger.getLogger(WiKIDPartition.class);

  /**
   * Returned as is by getName, and null until setName is called.
   */
  private String name;

  public WiKIDPartition() {
    // Most calls log only that they ran, at error level, so each one shows in the log unless
    // logging is turned off.
    log.error("Creating WiKID partition for ApacheDS.");
  }

  public String getName() {
    return name;
  }

  public void setName(String s) {
    name = s;
  }

  @Override
  protected void doInit() throws NamingException {
    // Runs the base class setup first, so initialization failures there throw before success is
    // logged.
    super.doInit();
    log.error("Initialized successfully!");
  }

  public void add(LdapDN name, Attributes entry) throws NamingException {
    log.error("calling add()...");
  }

  public void bind(LdapDN bindDn, byte[] credentials, List mechanisms,
      String saslAuthId) throws NamingException {
    log.error("calling bind()...");
  }

  public void delete(LdapDN name) throws NamingException {
  }

  public LdapDN getUpSuffix() throws NamingException {
    log.error("calling getUpSuffix()...");
    // The same suffix is returned on every call, whatever name was set.
    return new LdapDN("ou=wikid");
  }

  public NamingEnumeration list(LdapDN baseName) throws NamingException {
    log.error("calling list()...");
    return new EmptyEnumeration();
  }

  public Attributes lookup(LdapDN name, String[] attrIds) throws NamingException {
    log.error("calling lookup()...");
    // The third argument makes attribute ids case-insensitive, and the entry is the same whatever
    // name or attribute ids are asked for.
    return new LockableAttributesImpl("objectClass", "top", true);
  }

  public void modify(LdapDN name, ModificationItemImpl[] items)
      throws NamingException {
  }

  public void modifyRn(LdapDN name, String newRn, boolean deleteOldRn)
      throws NamingException {
  }

  public NamingEnumeration search(LdapDN baseName, Map environment,
      ExprNode filter, SearchControls searchControls) throws NamingException {
    log.error("calling search()...");
    return new EmptyEnumeration();
  }

  public void unbind(LdapDN bindDn) throws NamingException {
    log.error("calling unbind()...");
  }
}
