/*
 * Checks a candidate password against three rules in order: minimum trimmed length, at least one
 * letter and one digit, and no match with earlier password hashes. It stops at the first rule that
 * fails. Each private check writes its message into failureReason before testing, so after verify
 * returns false, getFailureReason describes the rule that failed. The digest for the history check
 * is chosen once in the constructor and is reset before each use.
 */
package com.belnovia.server;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PasswordVerification {	
	private final Logger log = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Every check that runs overwrites this, so after a true result it holds the history message
	 * rather than null.
	 */
	private String failureReason;
	
	public enum HashAlgorithm {SHA1, SHA256, MD5}
	
	private int minimumCharacterLength = 7;
	private HashAlgorithm hashAlgorithm = HashAlgorithm.MD5;
	MessageDigest digest;
	
	/**
	 * Registers the BouncyCastle provider and asks it for the digest that matches the chosen
	 * algorithm; a lookup failure is only printed, and digest then stays null.
	 */
	public PasswordVerification(int minimumCharacterLength, HashAlgorithm hashAlgorithm) {
		try {
			Security.addProvider(new BouncyCastleProvider());
			switch (hashAlgorithm) {
			case MD5:
		        digest = MessageDigest.getInstance("MD5","BC");
		        break;
			case SHA1:
		        digest = MessageDigest.getInstance("SHA1","BC");
		        break;
			case SHA256:
		        digest = MessageDigest.getInstance("SHA256","BC");
		        break;
			}    
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		this.minimumCharacterLength = minimumCharacterLength;
		this.hashAlgorithm = hashAlgorithm;
	}

	public int getMinimumCharacterLength() {
		return minimumCharacterLength;
	}

	public void setMinimumCharacterLength(int minimumCharacterLength) {
		this.minimumCharacterLength = minimumCharacterLength;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Only the stored value changes; the digest instance picked in the constructor stays the same.
	 */
	public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * With a minimum of 7, 'abc123' fails on length, 'abcdefg' fails on complexity, and 'abc1234'
	 * goes on to the history check.
	 */
	public boolean verify(String password, List<byte[]> previousPasswordHashes) {
		if (!verifyLength(password)) {
			return false;
		}

		if (!verifyComplexity(password)) {
			return false;
		}

		if (!verifyHistory(password, previousPasswordHashes)) {
			return false;
		}

        return true;
	}
	
	public String getFailureReason() {
		return failureReason;
	}
	
	private boolean verifyHistory(String password, List<byte[]> previousPasswordHashes) {
		// The count in the message is the list size, which includes any null entries skipped
		// below.
		failureReason = "Password cannot match any of the previous " + previousPasswordHashes.size() + " passwords.";
		
        // compute the digest
        digest.reset();
        byte[] current = digest.digest(password.getBytes());
        
        // Stored entries must be raw digest bytes from the same algorithm for Arrays.equals to
        // match; null entries are skipped, and an empty list always passes.
        for (byte[] pastHash : previousPasswordHashes) {
			if (null == pastHash) {
				continue;
			}
			
			if (Arrays.equals(current, pastHash)) {
				return false;
			}
		}
        
        return true;
	}

	private boolean verifyComplexity(String password) {
		failureReason = "Password must must contain both alpha and numeric characters.";
		
        // must contain a numeric character and an alpha character
        boolean containsAlpha = false;
        boolean containsNumeric = false;
		
        // Any Unicode letter or digit counts, so 'é1' meets the rule just as 'a1' does.
        for (char c : password.trim().toCharArray()) {
			if (Character.isDigit(c)) {
				containsNumeric = true;
			}
			if (Character.isLetter(c)) {
				containsAlpha = true;
			}
		}

        return containsAlpha && containsNumeric;
	}

	private boolean verifyLength(String password) {
		failureReason = "Password must be at least " + minimumCharacterLength + " characters in length.";

		// Length is measured after trimming, so ' abc12 ' counts as 5 characters.
		return password.trim().length() >= minimumCharacterLength;
	}
}
