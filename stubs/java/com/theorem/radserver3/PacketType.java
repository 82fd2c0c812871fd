/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Names of RADIUS packet codes (RFC 2865 3, RFC 2866 3). */
public class PacketType {
	public String getName(int code) {
		switch (code) {
		case 1: return "Access-Request";
		case 2: return "Access-Accept";
		case 3: return "Access-Reject";
		case 4: return "Accounting-Request";
		case 5: return "Accounting-Response";
		case 11: return "Access-Challenge";
		default: return "Unknown packet type " + code;
		}
	}
}
