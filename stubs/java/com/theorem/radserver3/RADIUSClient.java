/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865/2866. */
package com.theorem.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A RADIUS client: sends one request at a time and returns the code of the verified answer (0 when the answer is
 * bad, see getErrorString). No answer after three tries throws ClientReceiveException.
 */
public class RADIUSClient {
	private static final int TRIES = 3;
	private final InetAddress server;
	private final int port;
	private final byte[] secret;
	private final int timeout;
	private DatagramSocket socket;
	private int identifier = RADIUSPacket.RANDOM.nextInt(256);
	private boolean debug;
	private Charset encoding = StandardCharsets.UTF_8;
	private AttributeList reply = new AttributeList();
	private String error = "";
	private byte[] v2AuthChallenge, v2PeerChallenge, v2Response; // of the last createMSCHAP2

	public RADIUSClient(String server, int port, String secret) throws SocketException, UnknownHostException {
		this(server, port, secret, 5000);
	}

	public RADIUSClient(String server, int port, String secret, int timeout) throws SocketException, UnknownHostException {
		this.server = InetAddress.getByName(server);
		this.port = port;
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
		this.timeout = timeout;
		socket = new DatagramSocket();
	}

	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public void setEncoding(String encoding) {
		this.encoding = Charset.forName(encoding);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** A fresh socket; the answer of the last request is forgotten. */
	public void reset() throws SocketException {
		socket.close();
		socket = new DatagramSocket();
		reply = new AttributeList();
		error = "";
	}

	public AttributeList getAttributes() {
		return reply;
	}

	public String getErrorString() {
		return error;
	}

	/** PAP: User-Name and a hidden User-Password are added to the attributes. */
	public int authenticate(String name, String password, AttributeList list) throws ClientSendException, ClientReceiveException {
		AttributeList l = list.copy();
		l.addAttribute(1, name.getBytes(encoding));
		return send(1, l, password.getBytes(encoding), null);
	}

	/** CHAP (RFC 2865 5.3) with the request authenticator as challenge; the User-Name must be in the list. */
	public int authenticate(byte[] password, AttributeList list) throws ClientSendException, ClientReceiveException {
		return send(1, list.copy(), null, password);
	}

	/** The list as prepared (e.g. by createMSCHAP or createMSCHAP2). */
	public int authenticate(AttributeList list) throws ClientSendException, ClientReceiveException {
		return send(1, list.copy(), null, null);
	}

	public int accounting(AttributeList list) throws ClientSendException, ClientReceiveException {
		return send(4, list.copy(), null, null);
	}

	/** Adds MS-CHAP-Challenge and MS-CHAP-Response (RFC 2548 2.3, RFC 2433) for the password. */
	public void createMSCHAP(byte[] password, AttributeList list) throws RADIUSException {
		byte[] challenge = RADIUSPacket.random(8);
		byte[] r = new byte[50];
		r[0] = (byte) identifier;
		r[1] = 1; // use the NT-Response
		try {
			System.arraycopy(MSCHAP.challengeResponse(challenge, MSCHAP.ntPasswordHash(password)), 0, r, 26, 24);
		} catch (IllegalStateException e) {
			throw new RADIUSException(e.getMessage());
		}
		addMS(list, 11, challenge);
		addMS(list, 1, r);
	}

	/** Adds MS-CHAP-Challenge and MS-CHAP2-Response (RFC 2548 2.3.2, RFC 2759) for the user and password. */
	public void createMSCHAP2(byte[] user, byte[] password, AttributeList list) throws RADIUSException {
		v2AuthChallenge = RADIUSPacket.random(16);
		v2PeerChallenge = RADIUSPacket.random(16);
		try {
			v2Response = MSCHAP.ntResponse2(v2AuthChallenge, v2PeerChallenge, user, password);
		} catch (IllegalStateException e) {
			throw new RADIUSException(e.getMessage());
		}
		byte[] r = new byte[50];
		r[0] = (byte) identifier;
		System.arraycopy(v2PeerChallenge, 0, r, 2, 16);
		System.arraycopy(v2Response, 0, r, 26, 24);
		addMS(list, 11, v2AuthChallenge);
		addMS(list, 25, r);
	}

	/**
	 * Whether the MS-CHAP2-Success in the answer proves the server knew the password (RFC 2759 8.7). True when no
	 * MS-CHAPv2 request was made, since there is nothing to check.
	 */
	public boolean cmpMSCHAP2(byte[] user, byte[] password, AttributeList list) throws RADIUSException {
		if (v2Response == null)
			return true;
		byte[] s = list.getVendorValue(311, 26);
		if (s == null || s.length < 2)
			return false;
		try {
			String expected = MSCHAP.authenticatorResponse(password, v2Response, v2PeerChallenge, v2AuthChallenge, user);
			return new String(s, 1, s.length - 1, StandardCharsets.US_ASCII).startsWith(expected);
		} catch (IllegalStateException e) {
			throw new RADIUSException(e.getMessage());
		}
	}

	private static void addMS(AttributeList list, int type, byte[] value) {
		VendorSpecific v = new VendorSpecific(311);
		v.addAttribute(type, value);
		list.addAttribute(v.getAttribute());
	}

	private int send(int code, AttributeList l, byte[] pap, byte[] chap) throws ClientSendException, ClientReceiveException {
		identifier = (identifier + 1) & 0xFF;
		RADIUSPacket p = new RADIUSPacket(code, identifier, l);
		byte[] auth = code == 1 ? RADIUSPacket.random(16) : new byte[16];
		if (pap != null)
			l.addAttribute(2, RADIUSEncrypt.encrypt(pap, secret, auth));
		if (chap != null) {
			byte[] id = { (byte) RADIUSPacket.RANDOM.nextInt(256) };
			byte[] c = new byte[17];
			c[0] = id[0];
			System.arraycopy(RADIUSPacket.md5(id, chap, auth), 0, c, 1, 16);
			l.addAttribute(3, c);
		}
		byte[] out = p.encode(secret, auth, code != 1);
		if (debug)
			System.out.println("Sending " + new PacketType().getName(code) + " " + identifier + " to " + server + ":" + port + "\n" + l);
		reply = new AttributeList();
		error = "";
		for (int i = 0; i < TRIES; i++) {
			try {
				socket.send(new DatagramPacket(out, out.length, server, port));
			} catch (IOException e) {
				throw new ClientSendException(e.toString());
			}
			try {
				socket.setSoTimeout(timeout);
				while (true) {
					DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
					socket.receive(dp);
					byte[] raw = Arrays.copyOf(dp.getData(), dp.getLength());
					if (!dp.getAddress().equals(server) || raw.length < 20 || (raw[1] & 0xFF) != identifier)
						continue; // not the answer to this request
					if (!RADIUSPacket.verify(raw, secret, p.authenticator, true)) {
						error = "Bad response authenticator or Message-Authenticator";
						return 0;
					}
					RADIUSPacket r = RADIUSPacket.decode(raw);
					reply = r.attributes;
					if (debug)
						System.out.println("Received " + new PacketType().getName(r.code) + " " + r.identifier + "\n" + reply);
					return r.code;
				}
			} catch (SocketTimeoutException e) {
				// try again
			} catch (IOException e) {
				error = e.toString();
				return 0;
			}
		}
		throw new ClientReceiveException("No answer from " + server.getHostAddress() + ":" + port);
	}
}
