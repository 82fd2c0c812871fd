/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.net.InetAddress;

/** A RADIUS client known to the server, with its shared secret. */
public class NAS {
	final InetAddress address;
	final String secret;

	public NAS(InetAddress address, String secret) {
		this(address, null, secret, false);
	}

	public NAS(InetAddress address, String id, String secret, boolean enforce) {
		this.address = address;
		this.secret = secret == null ? "" : secret;
	}
}
