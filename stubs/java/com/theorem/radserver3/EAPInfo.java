/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** The EAP side of one Access-Request (RFC 3579). */
public class EAPInfo {
	final AuthInfo auth;

	EAPInfo(AuthInfo auth) {
		this.auth = auth;
	}

	public EAPPacket getPacket() {
		return EAPPacket.of(auth.getRequestAttributeList());
	}

	/**
	 * For an EAP-Response/Identity (or an empty EAP-Start), answers with an Access-Challenge carrying an EAP-MD5
	 * challenge and State (plus the given attributes) and returns true; otherwise false.
	 */
	public boolean handleStartPacket(AttributeList extra) {
		EAPPacket p = getPacket();
		boolean start = auth.getRequestAttributeList().getBinaryAttribute(79).length == 0;
		if (!start && !(p.code == 2 && p.type == 1))
			return false;
		byte[] challenge = RADIUSPacket.random(16), state = RADIUSPacket.random(16);
		auth.server.eapChallenges.put(RADIUSPacket.hex(state), challenge);
		byte[] value = new byte[17];
		value[0] = 16;
		System.arraycopy(challenge, 0, value, 1, 16);
		AttributeList l = extra != null ? extra : new AttributeList();
		EAPPacket.add(l, EAPPacket.build(1, (p.identifier + 1) & 0xFF, 4, value));
		l.addAttribute(24, state);
		l.addAttribute(80);
		auth.setResponseAttributes(l);
		auth.setAccessChallenge();
		return true;
	}
}
