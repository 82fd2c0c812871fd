/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** The authentication hook: sets the answer on the AuthInfo or throws to reject/drop. */
public abstract class AccessImpl {
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}

	public abstract void authenticate(AuthInfo auth) throws AccessDropException, AccessRejectException;
}
