/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** The value type of each standard attribute (RFC 2865, 2866, 2869, 3162); anything unlisted is a string. */
public class AttributeDataType {
	public static final int INTEGER = 1;
	public static final int OCTETS = 2;
	public static final int STRING = 4;
	public static final int DATE = 8;
	public static final int IPADDR = 16;
	public static final int IPV6ADDR = 512;

	private static final int[] INTEGERS = { 5, 6, 7, 10, 12, 13, 15, 16, 27, 28, 29, 37, 38, 40, 41, 42, 43, 45, 46, 47, 48, 49, 51,
			52, 53, 61, 62, 85 };
	private static final int[] OCTET_TYPES = { 2, 3, 24, 25, 26, 60, 79, 80 };

	public static int getDataType(int type) {
		if (type == 4 || type == 8 || type == 9 || type == 14)
			return IPADDR;
		if (type == 95)
			return IPV6ADDR;
		if (type == 55)
			return DATE;
		for (int t : INTEGERS)
			if (t == type)
				return INTEGER;
		for (int t : OCTET_TYPES)
			if (t == type)
				return OCTETS;
		return STRING;
	}
}
