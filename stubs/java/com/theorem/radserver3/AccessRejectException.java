/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Thrown by an AccessImpl to answer with Access-Reject; the message becomes the Reply-Message. */
public class AccessRejectException extends Exception {
	AttributeList attributes;

	public AccessRejectException(String msg) {
		super(msg);
	}

	/** Extra attributes for the Access-Reject (e.g. an EAP-Failure). */
	public void setAttributes(AttributeList list) {
		attributes = list;
	}
}
