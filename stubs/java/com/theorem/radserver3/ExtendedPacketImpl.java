/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Sees every accounting packet. */
public abstract class ExtendedPacketImpl {
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}

	public abstract void packet(ExtendedInfo ri);
}
