/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865/2866. */
package com.theorem.radserver3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A RADIUS server over UDP: Access-Requests on the authentication port go to the AccessImpl, Accounting-Requests on
 * the accounting port are answered with Accounting-Response. Each port is served by one thread, one packet at a time.
 */
public class RADIUSServer {
	private final Map<InetAddress, NAS> nases = new ConcurrentHashMap<InetAddress, NAS>();
	final Map<String, byte[]> eapChallenges = new ConcurrentHashMap<String, byte[]>();
	private LogImpl svrLog, dbgLog;
	private AccessImpl access;
	private NASCallBackFactory nasFactory;
	private ProxyImplFactory proxyFactory;
	private ExtendedPacketImplFactory extendedFactory;
	private SnoopImplFactory snoopFactory;
	private NASCallBack nasCallBack;
	private ProxyImpl proxy;
	private ExtendedPacketImpl extended;
	private SnoopImpl snoop;
	private InetAddress address;
	private int authPort, acctPort;
	private boolean multihome;
	private DatagramSocket authSocket, acctSocket;

	/** Multihomed: listen on every interface rather than on the server address alone. */
	public void setMultihome(boolean multihome) {
		this.multihome = multihome;
	}

	public void setServerLogImplFactory(LogImplFactory f) {
		svrLog = f.createLogImpl();
		svrLog.open();
	}

	public void setDebugLogImplFactory(LogImplFactory f) {
		dbgLog = f.createLogImpl();
		dbgLog.open();
	}

	public void debugLog(String msg) {
		if (dbgLog != null)
			dbgLog.write(msg);
	}

	private void serverLog(String msg) {
		if (svrLog != null)
			svrLog.write(msg);
	}

	public void addNAS(NAS nas) {
		nases.put(nas.address, nas);
	}

	/** The address and ports to listen on; accounting port 0 means no accounting. */
	public void setServerInfo(InetAddress address, String name, int authPort, int acctPort) {
		this.address = address;
		this.authPort = authPort;
		this.acctPort = acctPort;
	}

	public void setAccessImpl(AccessImpl access) {
		this.access = access;
	}

	public void setNASCallBackFactory(NASCallBackFactory f) {
		nasFactory = f;
	}

	public void setProxyImplFactory(ProxyImplFactory f) {
		proxyFactory = f;
	}

	public void setExtendedPacketImplFactory(ExtendedPacketImplFactory f) {
		extendedFactory = f;
	}

	public void setSnoopImplFactory(SnoopImplFactory f) {
		snoopFactory = f;
	}

	/** Creates the hooks, hands them the logs, binds the ports and starts serving. */
	public void start() throws SocketException {
		access.logs(svrLog, dbgLog);
		if (nasFactory != null)
			(nasCallBack = nasFactory.createNASCallBack()).logs(svrLog, dbgLog);
		if (proxyFactory != null)
			(proxy = proxyFactory.createProxyImpl()).logs(svrLog, dbgLog);
		if (extendedFactory != null)
			(extended = extendedFactory.createExtendedPacketImpl()).logs(svrLog, dbgLog);
		if (snoopFactory != null)
			(snoop = snoopFactory.createSnoopImpl()).logs(svrLog, dbgLog);
		InetAddress bind = multihome ? null : address;
		authSocket = new DatagramSocket(new InetSocketAddress(bind, authPort));
		serve(authSocket, false);
		if (acctPort != 0) {
			acctSocket = new DatagramSocket(new InetSocketAddress(bind, acctPort));
			serve(acctSocket, true);
		}
		serverLog("RADIUS server listening on " + (bind == null ? "*" : bind.getHostAddress()) + ":" + authPort
				+ (acctPort != 0 ? "/" + acctPort : ""));
	}

	public void stop() {
		if (authSocket != null)
			authSocket.close();
		if (acctSocket != null)
			acctSocket.close();
	}

	private void serve(final DatagramSocket s, final boolean acct) {
		Thread t = new Thread("RADIUS " + (acct ? "accounting" : "authentication")) {
			public void run() {
				while (!s.isClosed()) {
					DatagramPacket dp = new DatagramPacket(new byte[4096], 4096);
					try {
						s.receive(dp);
						handle(s, dp, acct);
					} catch (Exception e) {
						if (!s.isClosed())
							debugLog("Packet from " + dp.getAddress() + " dropped: " + e);
					}
				}
			}
		};
		t.start();
	}

	private void handle(DatagramSocket s, DatagramPacket dp, boolean acct) throws IOException {
		byte[] raw = Arrays.copyOf(dp.getData(), dp.getLength());
		if (snoop != null)
			snoop.packet(raw.length > 0 ? raw[0] & 0xFF : 0, dp);
		RADIUSPacket req = RADIUSPacket.decode(raw);
		InetAddress src = dp.getAddress();
		NAS nas = nases.get(src);
		if (nas == null && nasCallBack != null)
			nas = nasCallBack.unknownNAS(new NASInfo(this, req, src));
		if (nas == null) {
			serverLog("Packet from unknown client " + src.getHostAddress() + " dropped");
			return;
		}
		byte[] secret = nas.secret.getBytes(StandardCharsets.UTF_8);
		RADIUSPacket resp;
		if (acct) {
			if (req.code != 4 || !RADIUSPacket.verify(raw, secret, new byte[16], true)) {
				serverLog("Bad accounting packet from " + src.getHostAddress() + " dropped");
				return;
			}
			if (extended != null)
				extended.packet(new ExtendedInfo(this, req, src));
			resp = new RADIUSPacket(5, req.identifier, new AttributeList());
		} else {
			if (req.code != 1 || !RADIUSPacket.verify(raw, secret, null, false)) {
				serverLog("Bad request from " + src.getHostAddress() + " dropped");
				return;
			}
			AuthInfo ai = new AuthInfo(this, req, src, secret);
			ProxyInfo pi = new ProxyInfo(this, req, src);
			if (proxy != null)
				proxy.changeRequest(pi);
			try {
				access.authenticate(ai);
				resp = new RADIUSPacket(ai.responseCode, req.identifier, ai.response);
			} catch (AccessRejectException e) {
				AttributeList l = e.attributes != null ? e.attributes : new AttributeList();
				if (e.getMessage() != null && !l.exists(18))
					l.addAttribute(18, e.getMessage());
				resp = new RADIUSPacket(3, req.identifier, l);
			} catch (AccessDropException e) {
				serverLog("Request " + req.identifier + " from " + src.getHostAddress() + " dropped: " + e.getMessage());
				return;
			}
			if (proxy != null)
				proxy.changeResponse(pi);
			if ((req.attributes.exists(80) || req.attributes.exists(79)) && !resp.attributes.exists(80))
				resp.attributes.addAttribute(80);
		}
		byte[] out = resp.encode(secret, req.authenticator, true);
		s.send(new DatagramPacket(out, out.length, src, dp.getPort()));
		serverLog(new PacketType().getName(resp.code) + " " + resp.identifier + " to " + src.getHostAddress()
				+ (acct ? "" : " for " + req.attributes.getStringAttribute(1)));
	}
}
