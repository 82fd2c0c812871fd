/* Stand-in for the EAP-MD5 client of the RADIUS library com.theorem.radserver3 (not served by any registry); written from its callers, RFC 3579 and RFC 3748 5.4. */
package com.theorem.radserver3.eap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.EAPPacket;
import com.theorem.radserver3.EAPSupport;
import com.theorem.radserver3.RADIUSClient;

/**
 * EAP-MD5 over RADIUS: sends the identity (the list's User-Name), answers the server's MD5 challenge and reports
 * whether it ended in EAP-Success.
 */
public class EAPMD5Client {
	private final RADIUSClient client;
	private final AttributeList attributes;
	private boolean debug;
	private AttributeList reply = new AttributeList();

	public EAPMD5Client(RADIUSClient client, AttributeList attributes) {
		this.client = client;
		this.attributes = attributes;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
		client.setDebug(debug);
	}

	public AttributeList getAttributes() {
		return reply;
	}

	public boolean authenticate(byte[] password) throws EAPException {
		String user = attributes.getStringAttribute(1);
		byte[] identity = (user == null ? "" : user).getBytes(StandardCharsets.UTF_8);
		try {
			client.reset();
			int code = client.authenticate(request(null, 0, 1, identity));
			reply = client.getAttributes();
			if (code != 11)
				return false;
			EAPPacket p = EAPSupport.packet(reply);
			byte[] d = EAPSupport.data(p);
			if (EAPSupport.code(p) != 1 || EAPSupport.type(p) != 4 || d.length < 1 || d.length < 1 + (d[0] & 0xFF))
				throw new EAPException("Expected an EAP MD5-Challenge, got EAP " + p.getTypeName());
			byte[] challenge = java.util.Arrays.copyOfRange(d, 1, 1 + (d[0] & 0xFF));
			byte[] value = new byte[17];
			value[0] = 16;
			System.arraycopy(EAPSupport.md5(new byte[] { (byte) p.getPacketIdentifier() }, password, challenge), 0, value, 1, 16);
			if (debug)
				System.out.println("Answering EAP MD5-Challenge " + p.getPacketIdentifier());
			client.reset();
			code = client.authenticate(request(reply.getBinaryAttribute(24), p.getPacketIdentifier(), 4, value));
			reply = client.getAttributes();
			return code == 2 && EAPSupport.code(EAPSupport.packet(reply)) == 3;
		} catch (IOException e) {
			throw new EAPException(e.toString());
		}
	}

	/** The caller's attributes with one EAP-Response, the State if any and a Message-Authenticator. */
	private AttributeList request(byte[] state, int id, int type, byte[] data) {
		return EAPSupport.request(attributes, state, 2, id, type, data);
	}
}
