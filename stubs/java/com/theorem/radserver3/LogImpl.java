/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** A server or debug log; the server opens it once and hands it to every hook. */
public abstract class LogImpl {
	public abstract void open();

	public abstract void write(String msg);
}
