/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.net.DatagramPacket;

/** Sees every packet the server receives, with its RADIUS code. */
public abstract class SnoopImpl {
	public void logs(LogImpl svrLog, LogImpl dbgLog) {
	}

	public abstract void packet(int type, DatagramPacket dp);
}
