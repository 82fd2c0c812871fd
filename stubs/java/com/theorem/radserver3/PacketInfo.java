/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.net.InetAddress;

/** What every hook gets to see of a request: its source and its attributes. */
public class PacketInfo {
	final RADIUSServer server;
	final RADIUSPacket request;
	final InetAddress source;

	PacketInfo(RADIUSServer server, RADIUSPacket request, InetAddress source) {
		this.server = server;
		this.request = request;
		this.source = source;
	}

	/** The UDP source address of the request. */
	public InetAddress getSourceAddress() {
		return source;
	}

	public AttributeList getRequestAttributeList() {
		return request.attributes;
	}
}
