/*
 * Drives NavTable.getSetupNavTable with proxy requests that answer only a servlet path, then
 * checks option heads and links for a matching setup page and for an unrelated one.
 */
package com.belnovia.server.webpageStruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class NavTableTest {

	/**
	 * Every method other than getServletPath returns null, so calling one with a primitive return
	 * type would throw NullPointerException on unboxing.
	 */
	private static HttpServletRequest requestFor(final String servletPath) {
		return (HttpServletRequest) Proxy.newProxyInstance(NavTableTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getServletPath".equals(method.getName()) ? servletPath : null);
	}

	@Test
	public void marksCurrentStepAndClearsLinks() {
		// For the CA install page, option 1 is marked as the current step, option 2 gets an empty
		// head and every href is cleared.
		NavTable nt = NavTable.getSetupNavTable(requestFor("/setupinstallCA.jsp"));
		assertEquals("You are here:", nt.options[1].head);
		assertEquals("", nt.options[2].head);
		for (NavTableOption o : nt.options) {
			assertNull(o.href);
		}
	}

	/** CACertStore and localhost.p12 are the key stores that scripts/setup.sh makes. */
	@Test
	public void withoutMatchKeepsLinks() {
		// A path that matches no step leaves steps 1 and 2 headed "Done!" and keeps the relative
		// links.
		NavTable nt = NavTable.getSetupNavTable(requestFor("/index.jsp"));
		assertEquals("Done!", nt.options[1].head);
		assertEquals("Done!", nt.options[2].head);
		assertEquals("./setupCA.jsp", nt.options[0].href);
		assertEquals("./setupinstalllocalhostcert.jsp", nt.options[2].href);
	}
}
