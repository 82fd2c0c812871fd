/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Called before and after each request is authenticated. */
public abstract class ProxyImpl {
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}

	public abstract void changeRequest(ProxyInfo pi);

	public abstract void changeResponse(ProxyInfo pi);
}
