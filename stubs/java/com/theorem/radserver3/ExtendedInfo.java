/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

public class ExtendedInfo extends PacketInfo {
	ExtendedInfo(RADIUSServer server, RADIUSPacket request, java.net.InetAddress source) {
		super(server, request, source);
	}
}
