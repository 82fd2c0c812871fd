/*
 * Starts the database connection pool when the web application starts and shuts it down when the
 * application stops.
 */
package com.belnovia.server;

import com.belnovia.db.PooledConnectionManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class StartupListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent servletContextEvent) {
		// fire up the connection pool by taking and returning one connection
		try {
			// Taking and returning one connection forces pool setup at deploy time, and any
			// failure is rethrown unchecked so the error surfaces at startup.
			PooledConnectionManager.closeConnection(PooledConnectionManager.getConnection());
		} catch ( Exception e ) { throw new RuntimeException(e); }
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		PooledConnectionManager.shutdown();	    
	}

}
