/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The attributes of one packet, in order. Strings are UTF-8, integers and dates 32-bit big-endian. */
public class AttributeList {
	final List<Attribute> list = new ArrayList<Attribute>();

	public void addAttribute(Attribute a) {
		if (a != null)
			list.add(a);
	}

	public void addAttribute(int type, byte[] value) {
		list.add(new Attribute(type, value.clone()));
	}

	public void addAttribute(int type, String value) {
		addAttribute(type, value.getBytes(StandardCharsets.UTF_8));
	}

	public void addAttribute(int type, int value) {
		addAttribute(type, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
	}

	public void addAttribute(int type, InetAddress value) {
		addAttribute(type, value.getAddress());
	}

	public void addAttribute(int type, Date value) {
		addAttribute(type, (int) (value.getTime() / 1000));
	}

	/** An attribute whose value is filled in when the packet is sent: Message-Authenticator (80). */
	public void addAttribute(int type) {
		addAttribute(type, new byte[type == 80 ? 16 : 0]);
	}

	public void mergeAttributes(Attribute[] attributes) {
		if (attributes != null)
			for (Attribute a : attributes)
				addAttribute(a);
	}

	public void clearAttributes() {
		list.clear();
	}

	void remove(int type) {
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).type == type)
				list.remove(i);
	}

	public boolean exists(int type) {
		return getBinaryAttribute(type) != null;
	}

	public byte[] getBinaryAttribute(int type) {
		for (Attribute a : list)
			if (a.type == type)
				return a.data.clone();
		return null;
	}

	public String getStringAttribute(int type) {
		byte[] d = getBinaryAttribute(type);
		return d == null ? null : new String(d, StandardCharsets.UTF_8);
	}

	public InetAddress getIPAttribute(int type) {
		try {
			byte[] d = getBinaryAttribute(type);
			return d == null ? null : InetAddress.getByAddress(d);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/** The Vendor-Specific attributes of this vendor. */
	public VendorSpecific[] getVendorSpecific(int vendor) {
		List<VendorSpecific> r = new ArrayList<VendorSpecific>();
		for (Attribute a : list)
			if (a.type == 26 && a.data.length >= 4 && RADIUSPacket.int32(a.data, 0) == vendor)
				r.add(new VendorSpecific(a));
		return r.toArray(new VendorSpecific[r.size()]);
	}

	/** The Vendor-Specific attributes of this vendor holding a sub-attribute of this type. */
	public Attribute[] getVendorSpecific(int vendor, int type) {
		List<Attribute> r = new ArrayList<Attribute>();
		for (VendorSpecific v : getVendorSpecific(vendor))
			if (v.get(type) != null)
				r.add(v.getAttribute());
		return r.toArray(new Attribute[r.size()]);
	}

	/** The value of the first sub-attribute of this vendor and type, or null. */
	byte[] getVendorValue(int vendor, int type) {
		for (VendorSpecific v : getVendorSpecific(vendor))
			if (v.get(type) != null)
				return v.get(type);
		return null;
	}

	AttributeList copy() {
		AttributeList c = new AttributeList();
		c.list.addAll(list);
		return c;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Attribute a : list)
			sb.append("    ").append(a).append('\n');
		return sb.toString();
	}
}
