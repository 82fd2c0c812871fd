/*
 * Checks PasswordVerification with a minimum length of 8 and SHA-256 history hashes. It expects a
 * refusal, each with its reason, for a short password, for letters only, and for a password whose
 * SHA-256 digest is already in the history list.
 */
package com.belnovia.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PasswordVerificationTest {

	@Test
	public void lengthComplexityAndHistory() throws Exception {
		PasswordVerification pv = new PasswordVerification(8, PasswordVerification.HashAlgorithm.SHA256);
		List<byte[]> none = Collections.emptyList();
		assertFalse(pv.verify("abc123", none));
		assertTrue(pv.getFailureReason().contains("at least 8"));
		assertFalse(pv.verify("abcdefghij", none));
		assertTrue(pv.getFailureReason().contains("alpha and numeric"));
		assertTrue(pv.verify("abcd12345", none));

		byte[] old = MessageDigest.getInstance("SHA-256").digest("abcd12345".getBytes());
		// A null entry in the history is passed over without error and still counts toward the 2
		// in the message.
		assertFalse(pv.verify("abcd12345", Arrays.asList(null, old)));
		assertTrue(pv.getFailureReason().contains("previous 2 passwords"));
		assertTrue(pv.verify("abcd12346", Arrays.asList(null, old)));
	}
}
