/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/** One Access-Request as the AccessImpl sees it, and the answer it sets. */
public class AuthInfo extends PacketInfo {
	private final byte[] secret;
	int responseCode = 3;
	AttributeList response = new AttributeList();

	AuthInfo(RADIUSServer server, RADIUSPacket request, InetAddress source, byte[] secret) {
		super(server, request, source);
		this.secret = secret;
	}

	public String getUserName() {
		return request.attributes.getStringAttribute(1);
	}

	public byte[] getSecret() {
		return secret.clone();
	}

	public byte[] getAuthenticator() {
		return request.authenticator.clone();
	}

	/** The EAP exchange of this request, or null when it carries no EAP-Message. */
	public EAPInfo getEAP() {
		return request.attributes.exists(79) ? new EAPInfo(this) : null;
	}

	/** An Access-Request that does not answer a challenge (no State). */
	public boolean isAccessRequest() {
		return request.code == 1 && !request.attributes.exists(24);
	}

	/** An Access-Request answering an Access-Challenge: it carries the State. */
	public boolean isAccessChallengeResponse() {
		return request.code == 1 && request.attributes.exists(24);
	}

	/** 1: MS-CHAP, 2: MS-CHAPv2 (RFC 2548 attributes present), 3: neither. */
	public int testForMSCHAP() {
		AttributeList l = request.attributes;
		if (l.getVendorValue(311, 11) != null && l.getVendorValue(311, 1) != null)
			return 1;
		if (l.getVendorValue(311, 11) != null && l.getVendorValue(311, 25) != null)
			return 2;
		return 3;
	}

	/** The User-Password as sent (still hidden), or else the CHAP-Password. */
	public byte[] getUserPassword() {
		byte[] p = request.attributes.getBinaryAttribute(2);
		return p != null ? p : request.attributes.getBinaryAttribute(3);
	}

	public byte[] getDecodedUserPassword() {
		byte[] p = request.attributes.getBinaryAttribute(2);
		return p == null ? null : RADIUSEncrypt.decrypt(p, secret, request.authenticator);
	}

	/** The bytes up to the padding of NULs. */
	public byte[] trim(byte[] b) {
		if (b == null)
			return null;
		int n = b.length;
		while (n > 0 && b[n - 1] == 0)
			n--;
		return Arrays.copyOf(b, n);
	}

	public boolean cmp(byte[] a, byte[] b) {
		return a != null && b != null && MessageDigest.isEqual(a, b);
	}

	/** Whether the CHAP-Password is MD5(CHAP id + password + challenge) (RFC 1994, RFC 2865 5.3). */
	public boolean cmpCHAP(byte[] password) {
		byte[] chap = request.attributes.getBinaryAttribute(3);
		if (chap == null || chap.length != 17)
			return false;
		byte[] challenge = request.attributes.getBinaryAttribute(60);
		byte[] md = RADIUSPacket.md5(new byte[] { chap[0] }, password, challenge != null ? challenge : request.authenticator);
		return MessageDigest.isEqual(md, Arrays.copyOfRange(chap, 1, 17));
	}

	public boolean cmpMSCHAP(byte[] password) throws AccessRejectException, AccessDropException {
		return cmpMSCHAP(password, false);
	}

	/**
	 * Checks the MS-CHAP (RFC 2433; lm: check the LM-Response rather than the NT-Response) or MS-CHAPv2 (RFC 2759)
	 * response against the password. A v2 success puts MS-CHAP2-Success into the request's attributes.
	 */
	public boolean cmpMSCHAP(byte[] password, boolean lm) throws AccessRejectException, AccessDropException {
		AttributeList l = request.attributes;
		byte[] challenge = l.getVendorValue(311, 11);
		byte[] r1 = l.getVendorValue(311, 1);
		byte[] r2 = l.getVendorValue(311, 25);
		if (challenge != null && r1 != null && r1.length == 50 && challenge.length == 8) {
			byte[] hash = lm ? MSCHAP.lmPasswordHash(password) : MSCHAP.ntPasswordHash(password);
			if (MessageDigest.isEqual(MSCHAP.challengeResponse(challenge, hash), Arrays.copyOfRange(r1, lm ? 2 : 26, lm ? 26 : 50)))
				return true;
		} else if (challenge != null && r2 != null && r2.length == 50 && challenge.length == 16) {
			byte[] user = l.getBinaryAttribute(1);
			byte[] peer = Arrays.copyOfRange(r2, 2, 18), nt = Arrays.copyOfRange(r2, 26, 50);
			if (user != null && MessageDigest.isEqual(MSCHAP.ntResponse2(challenge, peer, user, password), nt)) {
				VendorSpecific ok = new VendorSpecific(311);
				byte[] s = MSCHAP.authenticatorResponse(password, nt, peer, challenge, user).getBytes(StandardCharsets.US_ASCII);
				byte[] v = new byte[s.length + 1];
				v[0] = r2[0];
				System.arraycopy(s, 0, v, 1, s.length);
				ok.addAttribute(26, v);
				l.addAttribute(ok.getAttribute());
				return true;
			}
		} else
			throw new AccessDropException("No usable MS-CHAP attributes");
		throw new AccessRejectException("Access Denied");
	}

	public void setResponseAttributes(AttributeList list) {
		response = list;
	}

	public void appendResponseAttributes(AttributeList list) {
		response.list.addAll(list.list);
	}

	public void setAccessAccept() {
		responseCode = 2;
	}

	public void setAccessChallenge() {
		responseCode = 11;
	}
}
