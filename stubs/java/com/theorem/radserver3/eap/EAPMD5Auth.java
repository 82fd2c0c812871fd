/* Stand-in for the EAP-MD5 part of the RADIUS library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 3748 5.4. */
package com.theorem.radserver3.eap;

import java.util.Arrays;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.AuthInfo;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.EAPSupport;

/** Checks an EAP-Response/MD5-Challenge against the challenge the server issued under this State. */
public class EAPMD5Auth {
	private final AuthInfo auth;
	private final EAPPacket ep;

	public EAPMD5Auth(AuthInfo auth, EAPPacket ep) {
		this.auth = auth;
		this.ep = ep;
	}

	/** On a right answer adds EAP-Success to rList, makes it the Access-Accept's attributes and returns true. */
	public boolean MD5(byte[] password, AttributeList rList) {
		byte[] challenge = EAPSupport.takeChallenge(auth);
		byte[] d = EAPSupport.data(ep);
		if (challenge == null || EAPSupport.code(ep) != 2 || EAPSupport.type(ep) != 4 || d.length < 17 || d[0] != 16)
			return false;
		byte[] expected = EAPSupport.md5(new byte[] { (byte) ep.getPacketIdentifier() }, password, challenge);
		if (!java.security.MessageDigest.isEqual(expected, Arrays.copyOfRange(d, 1, 17)))
			return false;
		EAPSupport.success(auth, ep.getPacketIdentifier(), rList);
		return true;
	}

	/** The types a Nak asks for instead, or null when the answer was no Nak. */
	public byte[] getNAK() {
		return EAPSupport.type(ep) == 3 ? EAPSupport.data(ep) : null;
	}
}
