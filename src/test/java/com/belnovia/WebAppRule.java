package com.belnovia;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * Test helper: starts the web app (src/main/webapp, classes from the test class path) in Jetty
 * on a free loopback port, once per JVM. Use as a @ClassRule; baseUrl() ends without '/'.
 */
public class WebAppRule extends ExternalResource {

	private static Server server;
	private static String baseUrl;

	@Override
	protected void before() throws Throwable {
		start();
	}

	public static synchronized String baseUrl() throws Exception {
		start();
		return baseUrl;
	}

	/**
	 * Synchronized and guarded by server, so one server serves every test class in the JVM;
	 * nothing here stops it.
	 */
	private static synchronized void start() throws Exception {
		if (server != null)
			return;
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after the start.
		connector.setPort(0);
		s.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test class path before the web app's own.
		context.setParentLoaderPriority(true);
		// A failing web app start makes start() throw instead of serving errors.
		context.setThrowUnavailableOnStartupException(true);
		s.setHandler(context);
		s.start();
		// Set only after a successful start, so a failed start is tried again on the next call.
		server = s;
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
	}
}
