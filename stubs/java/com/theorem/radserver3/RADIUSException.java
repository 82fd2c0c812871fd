/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

public class RADIUSException extends Exception {
	public RADIUSException(String msg) {
		super(msg);
	}
}
