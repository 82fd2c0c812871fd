/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/** MS-CHAP (RFC 2433) and MS-CHAPv2 (RFC 2759) computations shared by server and client. */
final class MSCHAP {
	static byte[] md4(byte[] in) {
		MD4Digest d = new MD4Digest();
		d.update(in, 0, in.length);
		byte[] out = new byte[16];
		d.doFinal(out, 0);
		return out;
	}

	static byte[] ntPasswordHash(byte[] password) {
		return md4(new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE));
	}

	static byte[] lmPasswordHash(byte[] password) {
		byte[] pw = Arrays.copyOf(new String(password, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.ISO_8859_1), 14);
		byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
		byte[] h = new byte[16];
		System.arraycopy(des(Arrays.copyOfRange(pw, 0, 7), magic), 0, h, 0, 8);
		System.arraycopy(des(Arrays.copyOfRange(pw, 7, 14), magic), 0, h, 8, 8);
		return h;
	}

	/** DES of data with a 7-byte key spread over 8 bytes. */
	static byte[] des(byte[] key7, byte[] data) {
		long v = 0;
		for (int i = 0; i < 7; i++)
			v = (v << 8) | (key7[i] & 0xFF);
		byte[] key = new byte[8];
		for (int i = 0; i < 8; i++)
			key[i] = (byte) (((v >> (49 - 7 * i)) & 0x7F) << 1);
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) {
		byte[] z = Arrays.copyOf(passwordHash, 21);
		byte[] r = new byte[24];
		for (int i = 0; i < 3; i++)
			System.arraycopy(des(Arrays.copyOfRange(z, 7 * i, 7 * i + 7), challenge), 0, r, 8 * i, 8);
		return r;
	}

	static byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, byte[] user) {
		return Arrays.copyOf(RADIUSPacket.digest("SHA-1", peerChallenge, authChallenge, user), 8);
	}

	static byte[] ntResponse2(byte[] authChallenge, byte[] peerChallenge, byte[] user, byte[] password) {
		return challengeResponse(challengeHash(peerChallenge, authChallenge, user), ntPasswordHash(password));
	}

	/** The "S=" authenticator response of RFC 2759 8.7. */
	static String authenticatorResponse(byte[] password, byte[] ntResponse, byte[] peerChallenge, byte[] authChallenge,
			byte[] user) {
		byte[] d = RADIUSPacket.digest("SHA-1", md4(ntPasswordHash(password)), ntResponse,
				"Magic server to client signing constant".getBytes(StandardCharsets.US_ASCII));
		d = RADIUSPacket.digest("SHA-1", d, challengeHash(peerChallenge, authChallenge, user),
				"Pad to make it do more than one iteration".getBytes(StandardCharsets.US_ASCII));
		return "S=" + RADIUSPacket.hex(d);
	}
}
