/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Called for a packet from an address with no NAS; returns the NAS to use, or null to drop. */
public abstract class NASCallBack {
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}

	public abstract NAS unknownNAS(NASInfo ri);
}
