/*
 * Tests LDAPLogin against an in-memory directory loaded from stubs/ldap/wikid.ldif, started here
 * unless one is already running. login is checked with a right and a wrong password and an unknown
 * uid, and main through the line it prints.
 */
package com.belnovia.ldap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnovia.standin.Directory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LDAPLogin against the directory stand-in on the LDAP_URL setting, holding stubs/ldap/wikid.ldif.
 */
public class LDAPLoginTest {

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// An LDAPException on start is taken as the directory already running; directory stays
		// null and nothing is shut down.
		try {
			directory = Directory.start("stubs/ldap/wikid.ldif");
		} catch (LDAPException alreadyRunning) {
			// a stand-in started from the README serves the same LDIF
		}
	}

	@AfterClass
	public static void stopDirectory() {
		if (directory != null)
			directory.shutDown(true);
	}

	@Test
	public void loginFindsTheUserByUidAndBinds() {
		assertTrue(LDAPLogin.login("alice", "alice-secret"));
		assertFalse(LDAPLogin.login("alice", "bob-secret"));
		assertFalse(LDAPLogin.login("nobody", "alice-secret"));
	}

	@Test
	public void mainBindsTheUidUnderTheBase() {
		assertEquals("Login as bob was successful!", main("bob", "bob-secret"));
		assertEquals("Login as bob failed!", main("bob", "alice-secret"));
	}

	private static String main(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer; finally restores System.out even when main
		// throws.
		System.setOut(new PrintStream(b, true));
		try {
			LDAPLogin.main(args);
		} finally {
			System.setOut(out);
		}
		return b.toString().trim();
	}
}
