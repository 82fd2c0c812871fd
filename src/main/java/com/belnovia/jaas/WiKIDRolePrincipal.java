package com.belnovia.jaas;

import java.io.Serializable;
import java.security.Principal;

/**
 * This class represents the Role principals for java.security.
 * A WiKIDRolePrincipal uses a RoleName as a key
 * and returns a principal that can be used to determine 
 * authorization.
 */

public class WiKIDRolePrincipal implements Principal, Serializable {

	/**
	 * Neither the role nor the user principal is checked. equals, hashCode and toString
	 * dereference both, so neither may be null.
	 */
	String RoleName;
	
	WiKIDPrincipal AuthenticatedUserPrincipal;
	/**
	 *
	 * @param role: role name
	 * @param userPrincipal: WiKIDPrincipal User Identifier
	 *
	 */
	public WiKIDRolePrincipal(String role, WiKIDPrincipal userPrincipal) {
          this.AuthenticatedUserPrincipal = userPrincipal;
		  this.RoleName = role;
	}
	
	/**
	 * Get the name for this role.
	 *
	 * @return the role name for this principal.
	 */
	public String getName() {
		return RoleName;
	}   
	
	/**
	 * Get the User Identifier.
	 *
	 * @return the User Principal
	 */
	public WiKIDPrincipal getUserPrincipal() {
		return AuthenticatedUserPrincipal;
	}
	
	/**
	 * Return a string representation of this WiKIDRolePrincipal.
	 *
	 * @return a string representation of this WiKIDPRolePrincinpal.
	 */
	public String toString() {
		// User "user1" in "dom" with role "admin" gives "WiKIDRolePrincipal:  User:(dom::user1),
		// Role: admin".
		return ("WiKIDRolePrincipal:  " +  "User:(" + AuthenticatedUserPrincipal.getDomain() + "::" + AuthenticatedUserPrincipal.getName() + "), Role: " + RoleName);
	}
	
	/**
	 * Compares the specified Object with this WiKIDRolePrinciple
	 * for equality.  Returns true if the given object is also a WiKIDRolePrincipal
	 * and the 2 WiKIDRolePrincipals have the same name and user principal.
	 *
	 * @param o Object to be compared for equality with this WiKIDRolePrincipal.
	 *
	 * @return true if the specified Object is equal to this WiKIDRolePrincipal.
	 */
	public boolean equals(Object o) {
		
		if (o == null)
		{
			return false;
		}
		else if (this == o)
		{
			return true;
		}
		else if (!(o instanceof WiKIDRolePrincipal))
		{
			return false;
		}
		else
		{
			WiKIDRolePrincipal that = (WiKIDRolePrincipal)o;
			if (!this.getName().equals(that.getName()))
			{
				return false;
			}
			else if (!this.getUserPrincipal().equals(that.getUserPrincipal()))
			{
				// Equal role principals need the same role name and a WiKIDPrincipal with the same
				// name and domain.
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Return a hash code for this WiKIDRolePrincipal.
	 *
	 * @return a hash code for this WiKIDRolePrincipal.
	 */
	public int hashCode() {
		// Hashes on the role name only, consistent with equals since equal role principals share a
		// name.
		return this.RoleName.hashCode();
	}
	
}
