/*
 * Starts an embedded ApacheDS from the Spring beans in conf/apacheds-server.xml, with networking
 * off and a temporary working directory, and performs simple binds under ou=wikid in-process
 * through JNDI. Each test makes a user with WiKIDLdapClientTest.user and checks which passwords
 * bind: a current passcode binds once and only when the DN names the domain, and an offline
 * challenge binds with its response. The VerificationServer and row cleanup also come from
 * WiKIDLdapClientTest.
 */
package com.belnovia.ldap;

import static org.junit.Assert.fail;

import com.belnovia.standin.OfflineResponse;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.apache.directory.server.configuration.MutableServerStartupConfiguration;
import org.apache.directory.server.core.configuration.ShutdownConfiguration;
import org.apache.directory.server.jndi.ServerContextFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Simple binds to ApacheDS started as UberjarMain starts it from conf/apacheds-server.xml
 * (without the network listener and in a temporary working directory).
 */
public class WiKIDSimpleAuthenticatorTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Properties env;

	@BeforeClass
	public static void startApacheDS() throws Exception {
		// Starts or reuses the VerificationServer the authenticator checks codes with.
		WiKIDLdapClientTest.verificationServer();
		FileSystemXmlApplicationContext spring = new FileSystemXmlApplicationContext(
				new File("conf/apacheds-server.xml").toURI().toURL().toString());
		// The configuration bean is changed before the first InitialDirContext below, which starts
		// the server from it.
		MutableServerStartupConfiguration cfg = (MutableServerStartupConfiguration) spring.getBean("configuration");
		cfg.setWorkingDirectory(dir.newFolder());
		cfg.setEnableNetworking(false);
		env = (Properties) spring.getBean("environment");
		// ServerContextFactory gives an in-process JNDI provider, so no port is needed.
		env.setProperty(Context.PROVIDER_URL, "ou=system");
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, ServerContextFactory.class.getName());
		// Opening and closing a context with the environment plus the startup settings starts the
		// server.
		Hashtable start = new Hashtable(env);
		start.putAll(cfg.toJndiEnvironment());
		new InitialDirContext(start).close();
	}

	@AfterClass
	public static void stopApacheDS() throws Exception {
		Hashtable stop = new Hashtable(env);
		stop.putAll(new ShutdownConfiguration().toJndiEnvironment());
		// Opening a context with the shutdown settings stops the server; the context is not kept.
		new InitialDirContext(stop);
		// Removes the users, devices and domains the tests made.
		WiKIDLdapClientTest.dropRows();
	}

	@Test
	public void passcodeBindsOnceAndOnlyWithDomain() throws Exception {
		// A leading 8 keeps these domain codes apart from the 9-prefixed ones WiKIDLdapClientTest
		// makes.
		String domain = "8" + (100000000 + WiKIDLdapClientTest.RANDOM.nextInt(800000000));
		String uid = "u" + WiKIDLdapClientTest.RANDOM.nextInt(1000000000);
		String code = Integer.toString(WiKIDLdapClientTest.user(domain, uid, null));
		// The wrong code and the DN without domain are refused before the right bind, so the code
		// is still unused; after that it is refused.
		refused("uid=" + uid + ",domain=" + domain + ",ou=wikid", "000000");
		refused("uid=" + uid + ",ou=wikid", code);
		bind("uid=" + uid + ",domain=" + domain + ",ou=wikid", code).close();
		refused("uid=" + uid + ",domain=" + domain + ",ou=wikid", code);
	}

	@Test
	public void offlineChallengeResponseBinds() throws Exception {
		String domain = "8" + (100000000 + WiKIDLdapClientTest.RANDOM.nextInt(800000000));
		String uid = "u" + WiKIDLdapClientTest.RANDOM.nextInt(1000000000);
		byte[] key = new byte[32];
		WiKIDLdapClientTest.RANDOM.nextBytes(key);
		WiKIDLdapClientTest.user(domain, uid, key);
		// The password is the challenge, a space, then the response computed from the device key;
		// a response to another challenge is refused.
		bind("uid=" + uid + ",domain=" + domain + ",ou=wikid", "4711 " + OfflineResponse.compute("4711", key)).close();
		refused("uid=" + uid + ",domain=" + domain + ",ou=wikid", "4711 " + OfflineResponse.compute("4712", key));
	}

	private static InitialDirContext bind(String dn, String password) throws Exception {
		Hashtable e = new Hashtable(env);
		// Binds under ou=wikid, whatever PROVIDER_URL the shared environment holds.
		e.put(Context.PROVIDER_URL, "ou=wikid");
		e.put(Context.SECURITY_PRINCIPAL, dn);
		e.put(Context.SECURITY_CREDENTIALS, password);
		return new InitialDirContext(e);
	}

	/**
	 * Passes only when the bind throws AuthenticationException; any other exception propagates and
	 * fails the test.
	 */
	private static void refused(String dn, String password) throws Exception {
		try {
			bind(dn, password).close();
			fail(dn + " bound");
		} catch (AuthenticationException expected) {
		}
	}
}
