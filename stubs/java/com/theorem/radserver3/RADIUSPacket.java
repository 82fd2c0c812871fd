/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The packet codec shared by server and client: RFC 2865 section 3, authenticators, Message-Authenticator (RFC 3579 3.2). */
final class RADIUSPacket {
	static final SecureRandom RANDOM = new SecureRandom();

	final int code;
	final int identifier;
	byte[] authenticator = new byte[16];
	final AttributeList attributes;

	RADIUSPacket(int code, int identifier, AttributeList attributes) {
		this.code = code;
		this.identifier = identifier;
		this.attributes = attributes;
	}

	static RADIUSPacket decode(byte[] raw) throws IOException {
		if (raw.length < 20 || raw.length < (((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF)))
			throw new IOException("short RADIUS packet");
		int len = ((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF);
		RADIUSPacket p = new RADIUSPacket(raw[0] & 0xFF, raw[1] & 0xFF, new AttributeList());
		p.authenticator = Arrays.copyOfRange(raw, 4, 20);
		for (int i = 20; i < len;) {
			int alen = i + 1 < len ? raw[i + 1] & 0xFF : 0;
			if (alen < 2 || i + alen > len)
				throw new IOException("bad attribute length");
			p.attributes.list.add(new Attribute(raw[i] & 0xFF, Arrays.copyOfRange(raw, i + 2, i + alen)));
			i += alen;
		}
		return p;
	}

	/**
	 * Serialises with authField in the authenticator field, then fills in any Message-Authenticator and, if hashAuth,
	 * replaces the authenticator by MD5(packet + secret) (responses and Accounting-Request).
	 */
	byte[] encode(byte[] secret, byte[] authField, boolean hashAuth) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code);
		out.write(identifier);
		out.write(0);
		out.write(0);
		out.write(authField, 0, 16);
		int ma = -1;
		for (Attribute a : attributes.list) {
			int alen = Math.min(a.data.length, 253);
			out.write(a.type);
			out.write(alen + 2);
			if (a.type == 80 && ma < 0) {
				ma = out.size();
				out.write(new byte[16], 0, 16);
			} else
				out.write(a.data, 0, alen);
		}
		byte[] b = out.toByteArray();
		b[2] = (byte) (b.length >> 8);
		b[3] = (byte) b.length;
		if (ma >= 0)
			System.arraycopy(hmac(secret, b), 0, b, ma, 16);
		if (hashAuth)
			System.arraycopy(md5(b, secret), 0, b, 4, 16);
		authenticator = Arrays.copyOfRange(b, 4, 20);
		return b;
	}

	/**
	 * Checks a received packet: its Message-Authenticator (if any) with authField in place (null: as received), and
	 * if hashAuth its authenticator as MD5(packet with authField + secret).
	 */
	static boolean verify(byte[] raw, byte[] secret, byte[] authField, boolean hashAuth) {
		byte[] b = raw.clone();
		if (authField != null)
			System.arraycopy(authField, 0, b, 4, 16);
		for (int i = 20; i + 1 < b.length && (b[i + 1] & 0xFF) >= 2; i += b[i + 1] & 0xFF)
			if (b[i] == 80 && b[i + 1] == 18) {
				byte[] got = Arrays.copyOfRange(b, i + 2, i + 18);
				Arrays.fill(b, i + 2, i + 18, (byte) 0);
				if (!MessageDigest.isEqual(got, hmac(secret, b)))
					return false;
				System.arraycopy(got, 0, b, i + 2, 16);
				break;
			}
		return !hashAuth || MessageDigest.isEqual(Arrays.copyOfRange(raw, 4, 20), md5(b, secret));
	}

	static byte[] md5(byte[]... parts) {
		return digest("MD5", parts);
	}

	static byte[] digest(String algorithm, byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			for (byte[] p : parts)
				md.update(p);
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hmac(byte[] secret, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, "HmacMD5"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static long int32(byte[] d, int off) {
		return ((d[off] & 0xFFL) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
