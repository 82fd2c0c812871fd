package com.belnovia.server.webpageStruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnovia.util.Config;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class NavTableTest {

	private static HttpServletRequest requestFor(final String servletPath) {
		return (HttpServletRequest) Proxy.newProxyInstance(NavTableTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> "getServletPath".equals(method.getName()) ? servletPath : null);
	}

	@Test
	public void marksCurrentStepAndClearsLinks() {
		NavTable nt = NavTable.getSetupNavTable(requestFor("/setupinstallCA.jsp"));
		boolean caDone = new File(Config.getValue("BASEPATH") + "private/intCAKeys.p12").exists();
		assertEquals(caDone ? "Done!" : "Set-up:", nt.options[0].head);
		assertEquals("You are here:", nt.options[1].head);
		assertEquals("", nt.options[2].head);
		for (NavTableOption o : nt.options) {
			assertNull(o.href);
		}
	}

	@Test
	public void withoutMatchKeepsLinks() {
		NavTable nt = NavTable.getSetupNavTable(requestFor("/index.jsp"));
		assertEquals("./setupCA.jsp", nt.options[0].href);
		assertEquals("./setupinstalllocalhostcert.jsp", nt.options[2].href);
	}
}
