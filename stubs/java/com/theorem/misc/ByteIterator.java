/* Stand-in for com.theorem.misc.ByteIterator of the RADIUS library (not served by any registry): a hex dump of packet bytes. */
package com.theorem.misc;

public class ByteIterator {
	private final byte[] data;

	/** copy: work on a copy of the array rather than the array itself. */
	public ByteIterator(byte[] data, boolean copy) {
		this.data = copy ? data.clone() : data;
	}

	/** Lines of 16 bytes: offset, hex, printable characters. */
	public String dump(int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i += 16) {
			StringBuilder hex = new StringBuilder(), text = new StringBuilder();
			for (int j = i; j < Math.min(i + 16, offset + length); j++) {
				hex.append(String.format("%02x ", data[j] & 0xFF));
				text.append(data[j] >= 32 && data[j] < 127 ? (char) data[j] : '.');
			}
			sb.append(String.format("%04x  %-48s %s%n", i - offset, hex, text));
		}
		return sb.toString();
	}
}
