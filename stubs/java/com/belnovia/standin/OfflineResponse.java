/*
 * Stand-in for the product's offline challenge/response algorithm, which the repo lacks: the
 * rule shared by the token stand-in and the verification server stand-in.
 */
package com.belnovia.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OfflineResponse {

	/**
	 * The 6-digit, zero-padded decimal of the first 4 bytes of SHA-256(challenge + offline
	 * public key), read as an unsigned number, mod 1,000,000.
	 */
	public static String compute(String challenge, byte[] offKeyPub) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(challenge.getBytes(StandardCharsets.UTF_8));
			md.update(offKeyPub);
			byte[] h = md.digest();
			long n = ((h[0] & 0xFFL) << 24) | ((h[1] & 0xFFL) << 16) | ((h[2] & 0xFFL) << 8) | (h[3] & 0xFFL);
			return String.format("%06d", n % 1000000L);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
