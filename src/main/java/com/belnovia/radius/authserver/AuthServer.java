package com.belnovia.radius.authserver;

import com.theorem.radserver3.RADIUSServer;
import com.belnovia.radius.access.WikidAccess4;
import com.belnovia.radius.extended.MakeExtended;
import com.belnovia.radius.log.MakeSnooper;
import com.belnovia.radius.nas.UnknownNASFactory;
import com.belnovia.util.stringUtils;

import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the RADIUS server: reads the host, NAS and settings rows through AuthServerConfigurator,
 * hands the access class its network verification settings and NAS domains, registers the hooks
 * and listens on the host row's address and ports.
 * The optional argument is the properties file (default AuthServerConfigurator.PROPERTIES_FILE).
 */
public class AuthServer {
	private static final Logger log = Logger.getLogger(AuthServer.class);

	public static void main(String[] args) throws Exception {
		// Configured first so that everything after it logs through this setup.
		PropertyConfigurator.configure("/etc/WiKID/log4j.properties");
		start(args.length > 0 ? args[0] : null);
	}

	public static RADIUSServer start(String propertiesPath) throws Exception {
		RADIUSServer rs = new RADIUSServer();
		AuthServerConfigurator conf = new AuthServerConfigurator(rs, propertiesPath);
		// All properties are read here, before any getProperty below.
		conf.readConfig();

		// The class named must be a WikidAccess4 with a public no-argument constructor, or startup
		// fails with an exception.
		WikidAccess4 access = (WikidAccess4) Class.forName(conf.getProperty("radius_accessclass")).getDeclaredConstructor().newInstance();
		access.set(conf.getProperty("wauth_host"), Integer.parseInt(conf.getProperty("wauth_port")),
				conf.getProperty("wauth_kfile"), conf.getProperty("wauth_pass"));
		// Rows are named NAS1 to NAS<totalNas>; a missing or non-numeric totalNas stops startup
		// with NumberFormatException.
		int totalNas = Integer.parseInt(conf.getProperty("totalNas"));
		for (int i = 1; i <= totalNas; i++) {
			// "nasName=/127.0.0.1&nasdomain=<domain code>": the key WikidAccess4 looks up
			Hashtable<String, String> nas = stringUtils.toHash(conf.getProperty("NAS" + i));
			access.addNas(nas.get("nasName"), nas.get("nasdomain"));
		}
		// Every hook is registered before rs.start().
		rs.setAccessImpl(access);
		rs.setNASCallBackFactory(new UnknownNASFactory());
		rs.setProxyImplFactory(new MakeProxy());
		rs.setExtendedPacketImplFactory(new MakeExtended());
		rs.setSnoopImplFactory(new MakeSnooper());
		rs.start();
		log.info("AuthServer started on " + conf.getProperty("ip") + ":" + conf.getProperty("port")
				+ " with " + totalNas + " NAS(es)");
		return rs;
	}
}
