package com.belnovia.samba;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class SambaLibTest {
	private File store;

	@Before
	public void setUp() throws Exception {
		store = File.createTempFile("pwreset", ".store");
		store.deleteOnExit();
		Files.write(store.toPath(), "WIKID\\bob:old1\nWIKID\\alice:pw9\n".getBytes());
		System.setProperty("pwreset.store", store.getPath());
	}

	private PwResetInfo info(String user, String password) {
		PwResetInfo pr = new PwResetInfo();
		pr.pdcHostName = "pdc.wikid.test";
		pr.adminUserName = "Administrator";
		pr.adminPassword = "adminpw";
		pr.domainName = "WIKID";
		pr.userName = user;
		pr.password = password;
		return pr;
	}

	@Test
	public void resetsThePasswordInTheStore() throws Exception {
		// The reset returns 0 and keeps both entries. The changed one is now last: bob starts on
		// the first line and ends on the second.
		assertEquals(0, SambaLib.passwReset(info("bob", "n3wPass")));
		List<String> lines = Files.readAllLines(store.toPath());
		assertEquals(2, lines.size());
		assertEquals("WIKID\\alice:pw9", lines.get(0));
		assertEquals("WIKID\\bob:n3wPass", lines.get(1));
	}
}
