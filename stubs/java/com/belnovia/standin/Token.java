/*
 * Stand-in for the token client (the device program that registers with a domain and asks the
 * server for one-time passcodes), which is not part of this repository. It speaks to the
 * registration, pre-registration and passcode servlets with the project's own crypto classes and
 * keeps its keys in a state file (Java properties).
 */
package com.belnovia.standin;

import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;
import com.belnovia.util.AESBlockCrypt;
import com.belnovia.util.wUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

public class Token {

	/** A reply that is a refusal code instead of the expected answer. */
	public static class Refused extends Exception {
		public final byte[] reply;
		public Refused(byte[] reply) {
			super("refused: " + describe(reply));
			this.reply = reply;
		}
	}

	public final Properties state = new Properties();
	private static final SecureRandom random = new SecureRandom();

	static wEncKeysFactory factory(String ct) throws Exception {
		return "1".equals(ct) ? new wJceEncKeysFactory("RSA", "RSA/ECB/PKCS1PADDING", 1024) : new wNtruEncKeysFactory();
	}

	/** Registers with a domain through InitDevice4AES, InitDevice4S or InitDevice5AES; returns the registration code. */
	public String register(String url, String servlet, String domain, String pin, String ct, String lockcode) throws Exception {
		boolean aes = !servlet.equals("InitDevice4S");
		wEncKeysFactory f = factory(ct);
		wEncKeys dev = f.generatePair();
		setKeys(url, ct, lockcode, dev);
		String q = "S=" + enc(domain) + common();

		// action 0: device public key (+16 bytes when AES) -> domain config and domain public key
		byte[] body = aes ? concat(dev.exportPubKey(), seed()) : dev.exportPubKey();
		readConfig(post(url, servlet, "a=0&" + q, body), dev, domain);

		// action 1: PIN, AES seed and lock code under the domain key -> registration code
		byte[] seed = seed();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(pin);
		if (aes) { dout.writeInt(seed.length); dout.write(seed); }
		if (lockcode != null) { dout.writeInt(lockcode.getBytes().length); dout.write(lockcode.getBytes()); }
		byte[] payload = f.create(b(state.getProperty("dompub")), null).packagePayload(bout.toByteArray());
		byte[] reply = post(url, servlet, "a=1&D=" + state.getProperty("deviceid") + "&" + q, payload);
		if (reply.length <= 1 || (aes && reply.length % 16 != 0))
			throw new Refused(reply);
		if (aes)
			reply = AESBlockCrypt.AESDecrypt(seed, reply);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dev.unpackagePayload(reply)));
		long regCode = Long.parseLong(dis.readUTF());
		state.setProperty("offpub", s(readBytes(dis)));
		String regcode = regcode(regCode, b(state.getProperty("dompub")));
		state.setProperty("regcode", regcode);
		return regcode;
	}

	/** Registers with a pre-registration code (PreRegisterLookup a=0, a=1, PreRegister a=0); returns the server's message. */
	public String prereg(String url, String lookupDomain, String code, String pin, String ct, String lockcode) throws Exception {
		lookup(url, lookupDomain, code, ct, lockcode);
		return preRegister(code, pin);
	}

	/** PreRegisterLookup a=0 (public key of the lookup domain) and a=1 (config of the code's domain). */
	public void lookup(String url, String lookupDomain, String code, String ct, String lockcode) throws Exception {
		wEncKeysFactory f = factory(ct);
		wEncKeys dev = f.generatePair();
		setKeys(url, ct, lockcode, dev);
		String q = "S=" + enc(lookupDomain) + common();

		byte[] lookupPub = post(url, "PreRegisterLookup", "a=0&" + q, dev.exportPubKey());
		if (lookupPub.length <= 1)
			throw new Refused(lookupPub);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(code);
		byte[] material = concat(dev.exportPubKey(), seed());
		dout.writeInt(material.length);
		dout.write(material);
		String[] domainCode = new String[1];
		byte[] reply = post(url, "PreRegisterLookup", "a=1&" + q, f.create(lookupPub, null).packagePayload(bout.toByteArray()), domainCode);
		readConfig(reply, dev, domainCode[0]);
	}

	/** PreRegister action 0 for the device in the state: PIN under the domain key -> result message. */
	public String preRegister(String code, String pin) throws Exception {
		byte[] seed = seed();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(code);
		dout.writeUTF(pin);
		dout.writeInt(seed.length);
		dout.write(seed);
		String lockcode = state.getProperty("lockcode");
		if (lockcode != null) { dout.writeInt(lockcode.getBytes().length); dout.write(lockcode.getBytes()); }
		wEncKeysFactory f = factory(state.getProperty("ct"));
		byte[] reply = post(state.getProperty("url"), "PreRegister", "a=0&D=" + state.getProperty("deviceid")
				+ "&S=" + enc(state.getProperty("domain")) + common(), f.create(b(state.getProperty("dompub")), null).packagePayload(bout.toByteArray()));
		if (reply.length % 16 != 0)
			throw new Refused(reply);
		wEncKeys dev = f.create(b(state.getProperty("devpub")), b(state.getProperty("devpriv")));
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dev.unpackagePayload(AESBlockCrypt.AESDecrypt(seed, reply))));
		int result = dis.readInt();
		String message = dis.readUTF();
		if (result == 0)
			state.setProperty("offpub", s(readBytes(dis)));
		return result + " " + message;
	}

	/** Asks GetPasscode4AES for a passcode; returns it (code or code/ttl). */
	public String passcode(String pin, boolean withTTL) throws Exception {
		byte[] seed = seed();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeUTF(pin);
		dout.writeInt(seed.length);
		dout.write(seed);
		if (state.getProperty("lockcode") != null)
			dout.writeUTF(state.getProperty("lockcode"));
		wEncKeysFactory f = factory(state.getProperty("ct"));
		byte[] reply = post(state.getProperty("url"), "GetPasscode4AES", "D=" + state.getProperty("deviceid") + "&S="
				+ enc(state.getProperty("domain")) + common() + (withTTL ? "&withTTL=1" : ""),
				f.create(b(state.getProperty("dompub")), null).packagePayload(bout.toByteArray()));
		if (reply.length <= 1)
			throw new Refused(reply);
		wEncKeys dev = f.create(b(state.getProperty("devpub")), b(state.getProperty("devpriv")));
		return new DataInputStream(new ByteArrayInputStream(dev.unpackagePayload(AESBlockCrypt.AESDecrypt(seed, reply)))).readUTF();
	}

	/** Answers an offline challenge with the offline public key the server sent at registration. */
	public String offline(String challenge) {
		return OfflineResponse.compute(challenge, b(state.getProperty("offpub")));
	}

	/** The registration code as the server stores it (tempregcodes.regcode): SHA-1 of code and domain key, folded to base 62. */
	static String regcode(long regCode, byte[] domPub) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(Long.toString(regCode).getBytes());
		md.update(domPub);
		long total = 1;
		for (byte x : md.digest())
			total = total + (long) Math.pow(x, 6);
		return wUtil.b62(total);
	}

	private void readConfig(byte[] reply, wEncKeys dev, String domain) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(reply));
		int len = reply.length >= 4 ? dis.readInt() : -1;
		if (len <= 0 || len > reply.length - 8)
			throw new Refused(reply);
		byte[] config = new byte[len];
		dis.readFully(config);
		state.setProperty("dompub", s(readBytes(dis)));
		DataInputStream cis = new DataInputStream(new ByteArrayInputStream(dev.unpackagePayload(config)));
		state.setProperty("ddname", cis.readUTF());
		state.setProperty("minpin", "" + cis.readInt());
		state.setProperty("valid", "" + cis.readInt());
		state.setProperty("deviceid", cis.readUTF());
		state.setProperty("registered_url", cis.readUTF());
		state.setProperty("domain", domain);
	}

	private void setKeys(String url, String ct, String lockcode, wEncKeys dev) {
		state.clear();
		state.setProperty("url", url);
		if (ct != null) state.setProperty("ct", ct);
		if (lockcode != null) state.setProperty("lockcode", lockcode);
		state.setProperty("devpub", s(dev.exportPubKey()));
		state.setProperty("devpriv", s(dev.exportPrivKey()));
	}

	private String common() {
		return (state.getProperty("ct") != null ? "&CT=" + state.getProperty("ct") : "")
				+ (state.getProperty("lockcode") != null ? "&lck=1" : "");
	}

	public static byte[] post(String url, String servlet, String query, byte[] body) throws IOException {
		return post(url, servlet, query, body, null);
	}

	/** POSTs to a servlet; the Payload-header servlets get and give Base64 headers, the others bodies. */
	static byte[] post(String url, String servlet, String query, byte[] body, String[] domainCode) throws IOException {
		boolean header = servlet.equals("InitDevice5AES") || servlet.startsWith("PreRegister");
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/" + servlet + "?" + query).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/octet-stream");
		if (header)
			c.setRequestProperty("Payload", Base64.getEncoder().encodeToString(body));
		OutputStream out = c.getOutputStream();
		if (!header)
			out.write(body);
		out.close();
		if (c.getResponseCode() != 200)
			throw new IOException(servlet + " answered HTTP " + c.getResponseCode());
		InputStream in = c.getInputStream();
		byte[] reply = in.readAllBytes();
		in.close();
		if (domainCode != null)
			domainCode[0] = c.getHeaderField("DomainCode");
		if (header)
			reply = Base64.getMimeDecoder().decode(c.getHeaderField("Payload").replace('@', '\n'));
		return reply;
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException {
		byte[] x = new byte[dis.readInt()];
		dis.readFully(x);
		return x;
	}

	private static byte[] seed() {
		byte[] x = new byte[16];
		random.nextBytes(x);
		return x;
	}

	private static byte[] concat(byte[] a, byte[] c) {
		byte[] x = new byte[a.length + c.length];
		System.arraycopy(a, 0, x, 0, a.length);
		System.arraycopy(c, 0, x, a.length, c.length);
		return x;
	}

	private static String enc(String v) throws IOException {
		return URLEncoder.encode(v, "UTF-8");
	}

	private static String s(byte[] x) { return Base64.getEncoder().encodeToString(x); }

	private static byte[] b(String x) { return Base64.getDecoder().decode(x); }

	static String describe(byte[] reply) {
		if (reply.length == 1)
			return String.format("code %d (0x%02x)", reply[0], reply[0]) + (reply[0] >= '0' && reply[0] <= '9' ? " \"" + (char) reply[0] + "\"" : "");
		return "\"" + new String(reply) + "\"";
	}

	public void load(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) { state.load(in); }
	}

	public void save(File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) { state.store(out, "token stand-in state"); }
	}

	private static final String USAGE = "usage: Token [-f statefile] [-ct 1] [-lock lockcode] command\n"
			+ "  register <baseUrl> <InitDevice4AES|InitDevice4S|InitDevice5AES> <domainCode> <PIN>\n"
			+ "  prereg <baseUrl> <lookupDomainCode> <preRegistrationCode> <PIN>\n"
			+ "  passcode <PIN> [withTTL]\n"
			+ "  offline <challenge>";

	public static void main(String[] args) throws Exception {
		File file = new File("token.state");
		String ct = null, lock = null;
		List<String> a = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-f")) file = new File(args[++i]);
			else if (args[i].equals("-ct")) ct = args[++i];
			else if (args[i].equals("-lock")) lock = args[++i];
			else a.add(args[i]);
		}
		Token t = new Token();
		try {
			String cmd = a.isEmpty() ? "" : a.get(0);
			if (cmd.equals("register") && a.size() == 5) {
				String regcode = t.register(a.get(1), a.get(2), a.get(3), a.get(4), ct, lock);
				t.save(file);
				System.out.println("device " + t.state.getProperty("deviceid") + " registered in domain " + a.get(3));
				System.out.println("registration code: " + regcode);
			} else if (cmd.equals("prereg") && a.size() == 5) {
				String message = t.prereg(a.get(1), a.get(2), a.get(3), a.get(4), ct, lock);
				t.save(file);
				System.out.println("device " + t.state.getProperty("deviceid") + " in domain " + t.state.getProperty("domain") + ": " + message);
			} else if (cmd.equals("passcode") && (a.size() == 2 || a.size() == 3)) {
				t.load(file);
				System.out.println(t.passcode(a.get(1), a.size() == 3 && a.get(2).equals("withTTL")));
			} else if (cmd.equals("offline") && a.size() == 2) {
				t.load(file);
				System.out.println(t.offline(a.get(1)));
			} else {
				System.err.println(USAGE);
				System.exit(2);
			}
		} catch (Refused r) {
			System.out.println(r.getMessage());
			System.exit(1);
		}
	}
}
