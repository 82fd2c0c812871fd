/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.io.ByteArrayOutputStream;

/** An EAP packet (RFC 3748 4): code, identifier, and for requests and responses a type and its data. */
public class EAPPacket {
	final int code;
	final int identifier;
	final int type;
	final byte[] data;

	EAPPacket(byte[] p) {
		code = p.length > 0 ? p[0] & 0xFF : 0;
		identifier = p.length > 1 ? p[1] & 0xFF : 0;
		type = p.length > 4 ? p[4] & 0xFF : 0;
		data = p.length > 5 ? java.util.Arrays.copyOfRange(p, 5, p.length) : new byte[0];
	}

	public int getPacketIdentifier() {
		return identifier;
	}

	public String getTypeName() {
		switch (type) {
		case 1: return "Identity";
		case 2: return "Notification";
		case 3: return "Nak";
		case 4: return "MD5-Challenge";
		case 5: return "One-Time Password";
		case 6: return "Generic Token Card";
		case 13: return "EAP-TLS";
		case 17: return "LEAP";
		case 21: return "EAP-TTLS";
		case 25: return "PEAP";
		case 26: return "EAP-MSCHAPv2";
		default: return "Type " + type;
		}
	}

	/** Attributes carrying an EAP-Failure with this identifier. */
	public AttributeList createFailure(int id) {
		AttributeList l = new AttributeList();
		add(l, build(4, id, -1, null));
		l.addAttribute(80);
		return l;
	}

	/** Code 1/2 with type and data; 3/4 (type -1) are header only. */
	static byte[] build(int code, int id, int type, byte[] data) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int len = 4 + (type < 0 ? 0 : 1 + data.length);
		o.write(code);
		o.write(id);
		o.write(len >> 8);
		o.write(len);
		if (type >= 0) {
			o.write(type);
			o.write(data, 0, data.length);
		}
		return o.toByteArray();
	}

	/** Adds an EAP packet as EAP-Message attributes of at most 253 bytes each (RFC 3579 3.1). */
	static void add(AttributeList l, byte[] eap) {
		for (int i = 0; i < eap.length; i += 253)
			l.addAttribute(79, java.util.Arrays.copyOfRange(eap, i, Math.min(eap.length, i + 253)));
	}

	/** The EAP packet of a list: its EAP-Message attributes joined. */
	static EAPPacket of(AttributeList l) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Attribute a : l.list)
			if (a.type == 79)
				o.write(a.data, 0, a.data.length);
		return new EAPPacket(o.toByteArray());
	}
}
