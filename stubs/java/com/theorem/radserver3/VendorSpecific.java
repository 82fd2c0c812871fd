/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** A Vendor-Specific attribute (26): vendor id, then sub-attributes of type, length, value (RFC 2865 5.26). */
public class VendorSpecific {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public VendorSpecific(int vendorId) {
		data.write(vendorId >>> 24);
		data.write(vendorId >>> 16);
		data.write(vendorId >>> 8);
		data.write(vendorId);
	}

	VendorSpecific(Attribute a) {
		data.write(a.data, 0, a.data.length);
	}

	public void addAttribute(int type, String value) {
		addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	void addAttribute(int type, byte[] value) {
		data.write(type);
		data.write(value.length + 2);
		data.write(value, 0, value.length);
	}

	/** The value of the first sub-attribute of this type, or null. */
	byte[] get(int type) {
		byte[] d = data.toByteArray();
		for (int i = 4; i + 2 <= d.length && (d[i + 1] & 0xFF) >= 2; i += d[i + 1] & 0xFF)
			if ((d[i] & 0xFF) == type && i + (d[i + 1] & 0xFF) <= d.length) {
				byte[] v = new byte[(d[i + 1] & 0xFF) - 2];
				System.arraycopy(d, i + 2, v, 0, v.length);
				return v;
			}
		return null;
	}

	public Attribute getAttribute() {
		return new Attribute(26, data.toByteArray());
	}
}
