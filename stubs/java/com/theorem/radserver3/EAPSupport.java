/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** What the eap package needs of this package's internals (EAP packet fields, issued challenges, EAP messages). */
public final class EAPSupport {
	private EAPSupport() {
	}

	public static int code(EAPPacket p) {
		return p.code;
	}

	public static int type(EAPPacket p) {
		return p.type;
	}

	public static byte[] data(EAPPacket p) {
		return p.data.clone();
	}

	public static byte[] md5(byte[]... parts) {
		return RADIUSPacket.md5(parts);
	}

	/** The MD5 challenge issued under the request's State, forgotten once taken. */
	public static byte[] takeChallenge(AuthInfo auth) {
		byte[] state = auth.request.attributes.getBinaryAttribute(24);
		return state == null ? null : auth.server.eapChallenges.remove(RADIUSPacket.hex(state));
	}

	public static void success(AuthInfo auth, int id, AttributeList l) {
		EAPPacket.add(l, EAPPacket.build(3, id, -1, null));
		l.addAttribute(80);
		auth.setResponseAttributes(l);
		auth.setAccessAccept();
	}

	public static EAPPacket packet(AttributeList l) {
		return EAPPacket.of(l);
	}

	/** A copy of base without EAP-Message, State and Message-Authenticator, then the EAP packet, State and a Message-Authenticator. */
	public static AttributeList request(AttributeList base, byte[] state, int code, int id, int type, byte[] data) {
		AttributeList l = base.copy();
		l.remove(79);
		l.remove(24);
		l.remove(80);
		EAPPacket.add(l, EAPPacket.build(code, id, type, data));
		if (state != null)
			l.addAttribute(24, state);
		l.addAttribute(80);
		return l;
	}
}
