package com.belnovia.client;

import com.belnovia.server.transaction.WiKIDTransaction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Client of the network verification server: sends one VERIFY transaction per check over TLS
 * and reads one answer line carrying RESULT_VALID or RESULT_INVALID.
 */
public class wClient {

	private static final Logger log = Logger.getLogger(wClient.class);

	private String host;
	private int port;
	private SSLContext ctx;
	private SSLSocket socket;
	private BufferedReader in;
	private Writer out;

	/**
	 * Client key and trusted certificates both come from the PKCS12 file.
	 */
	public wClient(String host, int port, String keyFile, String keyPass) {
		// The one PKCS12 file serves as both key store and trust store.
		this(host, port, keyFile, keyPass, keyFile, keyPass);
	}

	/**
	 * Client key from the PKCS12 file, trusted certificates from the CA store.
	 */
	public wClient(String host, int port, String keyFile, String keyPass, String caStoreFile, String caStorePass) {
		this.host = host;
		this.port = port;
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens the store and unlocks the private key inside it.
			kmf.init(loadStore("PKCS12", keyFile, keyPass), keyPass.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(loadStore(KeyStore.getDefaultType(), caStoreFile, caStorePass));
			ctx = SSLContext.getInstance("TLS");
			// A null SecureRandom lets JSSE use its default source.
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (Exception e) {
			// Any setup failure aborts construction, so an instance always holds an initialised
			// context.
			throw new IllegalStateException("Cannot set up TLS from " + keyFile + ": " + e, e);
		}
	}

	private static KeyStore loadStore(String type, String file, String pass) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream is = new FileInputStream(file);
		try {
			ks.load(is, pass.toCharArray());
		} finally {
			// Closed in finally so the file is released even when load fails on a wrong password
			// or format.
			is.close();
		}
		return ks;
	}

	/**
	 * Online check of a passcode.
	 */
	public boolean CheckCredentials(String user, String passcode, String domainCode) {
		Element verify = new Element("verify");
		add(verify, "user-id", user);
		add(verify, "passcode", passcode);
		add(verify, "domaincode", domainCode);
		return verify(verify);
	}

	/**
	 * Offline check of the response a token gave to a challenge.
	 */
	public boolean CheckCredentials(String user, String challenge, String response, String domainCode) {
		Element verify = new Element("verify");
		add(verify, "user-id", user);
		add(verify, "challenge", challenge);
		add(verify, "response", response);
		add(verify, "domaincode", domainCode);
		return verify(verify);
	}

	/**
	 * Offline check of a CHAP-Password made from the token's response to the challenge.
	 */
	public boolean chapVerify(String user, String domainCode, String challenge, byte[] chapPassword, byte[] chapChallenge) {
		Element verify = new Element("verify");
		add(verify, "user-id", user);
		add(verify, "domaincode", domainCode);
		add(verify, "challenge", challenge);
		// Byte fields travel Base64-encoded as element text; a null array leaves its element out.
		add(verify, "chap-password", chapPassword == null ? null : Base64.getEncoder().encodeToString(chapPassword));
		add(verify, "chap-challenge", chapChallenge == null ? null : Base64.getEncoder().encodeToString(chapChallenge));
		return verify(verify);
	}

	private static void add(Element parent, String name, String value) {
		// A null value omits the element rather than sending it empty.
		if (value != null) {
			parent.addContent(new Element(name).setText(value));
		}
	}

	/**
	 * Sends the transaction, reconnecting once when the kept connection has gone. Any failure
	 * counts as invalid.
	 */
	private synchronized boolean verify(Element verify) {
		Element data = new Element("data").addContent(verify);
		Element tx = new Element("transaction");
		tx.addContent(new Element("type").setText(Integer.toString(WiKIDTransaction.VERIFY)));
		tx.addContent(data);
		// The server reads one line per transaction, so all newlines are removed and a single one
		// ends the request.
		String request = new XMLOutputter(Format.getCompactFormat()).outputString(tx).replaceAll("\n", "") + "\n";
		// Two attempts: the kept socket may have been closed by the server, and close() in the
		// catch makes the second attempt connect afresh.
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				if (socket == null) {
					connect();
				}
				out.write(request);
				out.flush();
				String answer = in.readLine();
				// readLine gives null at end of stream; treated as a dropped connection.
				if (answer == null) {
					throw new IOException("connection closed by server");
				}
				Element reply = new SAXBuilder().build(new StringReader(answer)).getRootElement();
				// A reply without a data element throws and is handled like any other failure; any
				// result other than RESULT_VALID is false.
				return WiKIDTransaction.RESULT_VALID.equals(reply.getChild("data").getChildText("result"));
			} catch (Exception e) {
				log.warn("Verification with " + host + ":" + port + " failed: " + e);
				close();
			}
		}
		// Both attempts failed.
		return false;
	}

	private void connect() throws IOException {
		socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
		// Handshaking here makes TLS errors show up at connect rather than at the first write.
		socket.startHandshake();
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	/**
	 * Closes the connection; the next check opens a new one.
	 */
	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log.debug("Error closing connection: " + e);
			}
			// Nulled even when close threw, so the next check always reconnects.
			socket = null;
		}
	}
}
