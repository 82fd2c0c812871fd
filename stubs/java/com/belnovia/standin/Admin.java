/*
 * Stand-in for the server's admin console, which is not part of this repository: it writes the
 * rows the console would (domains with fresh keys, user mappings of registration codes,
 * pre-registration codes, the TACACS+ host and settings) into the wikid database.
 */
package com.belnovia.standin;

import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.crypto.wNtruEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class Admin {

	/**
	 * Creates a domain with a fresh NTRU pair in its row and an RSA pair in domain_keys for
	 * cryptotype 1. Options (name=value): name, minpin, valid (passcode lifetime, s), maxbads,
	 * clients (clients_allowed), lock (lockrequired 0/1), url (registered_url), tacacs (0/1),
	 * rsabits (RSA key size).
	 */
	public static long createDomain(Connection con, String code, Properties o) throws Exception {
		wEncKeys ntru = new wNtruEncKeysFactory().generatePair();
		PreparedStatement p = con.prepareStatement("insert into full_domain (code, name, ddname, minpin, valid, maxbads, clients_allowed,"
				+ " lockrequired, registered_url, tacacs, publickey, privatekey) values (?,?,?,?,?,?,?,?,?,?,?,?)");
		p.setString(1, code);
		p.setString(2, o.getProperty("name", code));
		p.setString(3, o.getProperty("name", code));
		p.setInt(4, Integer.parseInt(o.getProperty("minpin", "4")));
		p.setInt(5, Integer.parseInt(o.getProperty("valid", "60")));
		p.setInt(6, Integer.parseInt(o.getProperty("maxbads", "3")));
		p.setLong(7, Long.parseLong(o.getProperty("clients", "0")));
		p.setBoolean(8, "1".equals(o.getProperty("lock", "0")));
		p.setString(9, o.getProperty("url", "http://127.0.0.1:8080/"));
		p.setInt(10, Integer.parseInt(o.getProperty("tacacs", "0")));
		p.setBytes(11, ntru.exportPubKey());
		p.setBytes(12, ntru.exportPrivKey());
		p.execute();
		long id = id(con, "select id_domain from domain where code=?", code);

		p = con.prepareStatement("select keyalg, ciphertransformation from cryptotype where id_cryptotype=1");
		ResultSet rs = p.executeQuery();
		rs.next();
		int keysize = Integer.parseInt(o.getProperty("rsabits", "1024"));
		wEncKeys rsa = new wJceEncKeysFactory(rs.getString(1), rs.getString(2), keysize).generatePair();
		p = con.prepareStatement("insert into domain_keys (id_domain, id_cryptotype, dompublickey, domprivatekey, offlinekeysize) values (?,1,?,?,?)");
		p.setLong(1, id);
		p.setBytes(2, rsa.exportPubKey());
		p.setBytes(3, rsa.exportPrivKey());
		p.setInt(4, keysize);
		p.execute();
		return id;
	}

	/** Maps the device holding a registration code (tempregcodes) to a user id; returns id_usermap. */
	public static long map(Connection con, String regcode, String userid) throws SQLException {
		PreparedStatement p = con.prepareStatement("select id_devicemap from tempregcodes where (regcode=? or regcode256=?) and expiration > now()");
		p.setString(1, regcode);
		p.setString(2, regcode);
		ResultSet rs = p.executeQuery();
		if (!rs.next())
			throw new SQLException("no valid registration code " + regcode);
		long id_devicemap = rs.getLong(1);
		p = con.prepareStatement("insert into full_usermap (id_devicemap, userid, bads, status) values (?, ?, 0, 1)");
		p.setLong(1, id_devicemap);
		p.setString(2, userid);
		p.execute();
		p = con.prepareStatement("delete from tempregcodes where id_devicemap=?");
		p.setLong(1, id_devicemap);
		p.execute();
		return id(con, "select max(id_usermap) from full_usermap where id_devicemap=?", id_devicemap);
	}

	/** Adds a pre-registration code for a user name in a domain. */
	public static void prereg(Connection con, String code, String userid, String domaincode, String email) throws SQLException {
		PreparedStatement p = con.prepareStatement("insert into pre_registration (pre_registration_code, temp_name, id_domain, email_address)"
				+ " values (?, ?, (select id_domain from full_domain where code=?), ?)");
		p.setString(1, code);
		p.setString(2, userid);
		p.setString(3, domaincode);
		p.setString(4, email);
		p.execute();
	}

	/** Makes a domain a TACACS+ domain and adds a type-3 (TACACS+) host with a network client holding the secret. */
	public static void tacacs(Connection con, String domaincode, String hostname, String secret) throws SQLException {
		PreparedStatement p = con.prepareStatement("update full_domain set tacacs=1 where code=?");
		p.setString(1, domaincode);
		p.execute();
		p = con.prepareStatement("insert into host (name, ip, type) values (?, '127.0.0.1', 3)");
		p.setString(1, hostname);
		p.execute();
		long host = id(con, "select max(id_host) from host where name=?", hostname);
		p = con.prepareStatement("insert into network_client (name, ip, secret) values (?, '127.0.0.1', ?)");
		p.setString(1, hostname);
		p.setString(2, secret);
		p.execute();
		long nc = id(con, "select max(id_nc) from network_client where name=?", hostname);
		p = con.prepareStatement("insert into host_nc_map (host, nc) values (?, ?)");
		p.setLong(1, host);
		p.setLong(2, nc);
		p.execute();
	}

	private static long id(Connection con, String sql, Object key) throws SQLException {
		PreparedStatement p = con.prepareStatement(sql);
		p.setObject(1, key);
		ResultSet rs = p.executeQuery();
		if (!rs.next())
			throw new SQLException("not found: " + key);
		return rs.getLong(1);
	}

	private static final String USAGE = "usage: Admin command\n"
			+ "  domain <code> [name=..] [minpin=4] [valid=60] [maxbads=3] [clients=0] [lock=0|1] [url=..] [tacacs=0|1] [rsabits=1024]\n"
			+ "  map <registrationCode> <userid>\n"
			+ "  prereg <preRegistrationCode> <userid> <domainCode> [email]\n"
			+ "  tacacs <domainCode> <hostname> <secret>";

	public static void main(String[] a) throws Exception {
		Connection con = PooledConnectionManager.getConnection();
		try {
			String cmd = a.length == 0 ? "" : a[0];
			if (cmd.equals("domain") && a.length >= 2) {
				Properties o = new Properties();
				for (int i = 2; i < a.length; i++)
					o.setProperty(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
				System.out.println("domain " + a[1] + " created, id_domain " + createDomain(con, a[1], o));
			} else if (cmd.equals("map") && a.length == 3) {
				System.out.println("mapped " + a[2] + ", id_usermap " + map(con, a[1], a[2]));
			} else if (cmd.equals("prereg") && (a.length == 4 || a.length == 5)) {
				prereg(con, a[1], a[2], a[3], a.length == 5 ? a[4] : null);
				System.out.println("pre-registration code " + a[1] + " added for " + a[2]);
			} else if (cmd.equals("tacacs") && a.length == 4) {
				tacacs(con, a[1], a[2], a[3]);
				System.out.println("domain " + a[1] + " is a TACACS+ domain; host " + a[2] + " added");
			} else {
				System.err.println(USAGE);
				System.exit(2);
			}
		} finally {
			PooledConnectionManager.closeConnection(con);
			PooledConnectionManager.shutdown();
		}
	}
}
