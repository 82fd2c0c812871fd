/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** User-Password hiding (RFC 2865 5.2): each 16-byte block is XORed with MD5(secret + previous cipher block). */
public class RADIUSEncrypt {
	public static byte[] encrypt(byte[] password, byte[] secret, byte[] authenticator) {
		byte[] p = new byte[Math.max(16, (password.length + 15) / 16 * 16)];
		System.arraycopy(password, 0, p, 0, password.length);
		byte[] prev = authenticator;
		for (int i = 0; i < p.length; i += 16) {
			byte[] b = RADIUSPacket.md5(secret, prev);
			for (int j = 0; j < 16; j++)
				p[i + j] ^= b[j];
			prev = java.util.Arrays.copyOfRange(p, i, i + 16);
		}
		return p;
	}

	/** Reverses encrypt; a last block shorter than 16 bytes is decoded as far as it goes. */
	public static byte[] decrypt(byte[] data, byte[] secret, byte[] authenticator) {
		byte[] p = new byte[data.length];
		byte[] prev = authenticator;
		for (int i = 0; i < data.length; i += 16) {
			byte[] b = RADIUSPacket.md5(secret, prev);
			for (int j = 0; j < 16 && i + j < data.length; j++)
				p[i + j] = (byte) (data[i + j] ^ b[j]);
			prev = java.util.Arrays.copyOfRange(data, i, Math.min(i + 16, data.length));
		}
		return p;
	}
}
