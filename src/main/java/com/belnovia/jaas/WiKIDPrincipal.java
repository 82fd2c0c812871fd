package com.belnovia.jaas;

import java.io.Serializable;
import java.security.Principal;

/**
 * This class represents certain principals for java.security.
 * A WiKIDPrincipal includes a non-null name and a domain that 
 * allows for lookup of WAUTH/LDAP relevant data.
 */

public class WiKIDPrincipal implements Principal, Serializable {

	private String name;
	private String domain;
    
	/**
	 * Create a WiKIDPrincipal with a name and a domain.
	 *
	 * @param name the name for this principal.
	 * @param domain: namespace
	 *
	 */
	public WiKIDPrincipal(String name, String domain) {
		// The name must not be null because equals and hashCode dereference it. The domain may be
		// null.
		if (name == null) 
			throw new NullPointerException("illegal null input");
		this.name = name;
		this.domain = domain;
	}
	
	/**
	 * Get the name for this principal.
	 *
	 * @return the name for this principal.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the domain that provides a source for lookup.
	 *
	 * @return the domain that provides a source for lookup.
	 */

	public String getDomain() {
		return domain;
	}

	/**
	 * Return a string representation of this WiKIDPrinciple.
	 *
	 * <p>
	 *
	 * @return a string representation of this WiKIDPrinciple.
	 */
	public String toString() {
		// For name "user1" and domain "dom" this gives "WiKIDPrincipal:  (dom)user1". A null
		// domain prints as "(null)".
		return ("WiKIDPrincipal:  " +  "(" + domain + ")" + name);
	}

	/**
	 * Compares the specified Object with this WiKIDPrinciple
	 * for equality.  Returns true if the given object is also a WiKIDPrincipal
	 * and the 2 WiKIDPrincipals have the same name and domain.
	 *
	 * @param o Object to be compared for equality with this WiKIDPrincipal.
	 *
	 * @return true if the specified Object is equal to this WiKIDPrinciple.
	 */
	public boolean equals(Object o) {

		if (o == null) return false;
		else if (this == o) {
			return true;
		} else if (!(o instanceof WiKIDPrincipal)) {
			return false;
		} else {
			WiKIDPrincipal that = (WiKIDPrincipal)o;
			if (!this.getName().equals(that.getName())) {
				return false;
			} else if (this.getDomain() == null ? that.getDomain() != null : !this.getDomain().equals(that.getDomain())) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Return a hash code for this WiKIDPrincipal.
	 *
	 * <p>
	 *
	 * @return a hash code for this WiKIDPrincipal.
	 */
	public int hashCode() {
		// Hashes on the name only, which stays consistent with equals. Principals that differ only
		// by domain share a hash.
		return this.name.hashCode();
	}
}
