/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One RADIUS attribute: type and raw value. Also holds the names that A and the vendor classes register. */
public class Attribute {
	static final Map<Integer, Map<Integer, String>> NAMES = new HashMap<Integer, Map<Integer, String>>();

	final int type;
	final byte[] data;

	Attribute(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	/** Registers the public static int fields of c as names of vendor's attributes (vendor 0: standard). */
	static synchronized void register(int vendor, Class<?> c) {
		Map<Integer, String> m = NAMES.get(vendor);
		if (m == null)
			NAMES.put(vendor, m = new HashMap<Integer, String>());
		for (Field f : c.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getName().equals("VENDORID"))
				continue;
			try {
				int n = f.getInt(null);
				// aliases in lower case never replace a proper name
				if (!m.containsKey(n) || !f.getName().equals(f.getName().toLowerCase()))
					m.put(n, f.getName().replace('_', '-'));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static synchronized String name(int vendor, int type) {
		Map<Integer, String> m = NAMES.get(vendor);
		String n = m == null ? null : m.get(type);
		return n != null ? n : (vendor == 0 ? "Attribute-" : "Vendor-" + vendor + "-Attr-") + type;
	}

	static String value(int vendor, int type, byte[] d) {
		int dt = vendor == 0 ? AttributeDataType.getDataType(type) : AttributeDataType.STRING;
		try {
			if (dt == AttributeDataType.INTEGER && d.length == 4)
				return Long.toString(RADIUSPacket.int32(d, 0));
			if (dt == AttributeDataType.DATE && d.length == 4)
				return new Date(RADIUSPacket.int32(d, 0) * 1000).toString();
			if ((dt == AttributeDataType.IPADDR && d.length == 4) || (dt == AttributeDataType.IPV6ADDR && d.length == 16))
				return InetAddress.getByAddress(d).getHostAddress();
		} catch (Exception e) {
			// shown as bytes below
		}
		boolean text = dt != AttributeDataType.OCTETS;
		for (byte b : d)
			text &= b >= 32 || b < 0 || b == '\t' || b == '\n' || b == '\r';
		if (text)
			return new String(d, StandardCharsets.UTF_8);
		return "0x" + RADIUSPacket.hex(d).toLowerCase();
	}

	public String toString() {
		if (type != 26 || data.length < 6)
			return name(0, type) + " = " + value(0, type, data);
		int vendor = (int) RADIUSPacket.int32(data, 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 4; i + 2 <= data.length && (data[i + 1] & 0xFF) >= 2 && i + (data[i + 1] & 0xFF) <= data.length; i += data[i + 1] & 0xFF) {
			byte[] v = new byte[(data[i + 1] & 0xFF) - 2];
			System.arraycopy(data, i + 2, v, 0, v.length);
			sb.append(sb.length() > 0 ? ", " : "").append(name(vendor, data[i] & 0xFF)).append(" = ").append(value(vendor, data[i] & 0xFF, v));
		}
		return name(0, 26) + ": " + sb;
	}
}
