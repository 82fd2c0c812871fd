/*
 * Runs a RemoteConfigListener on a daemon thread against a private log4j Hierarchy and talks to it
 * over a local socket, sending one serialized LoggerEvent per connection and reading back one
 * object. Before each test the live config file and its backup are read into memory, and restore()
 * writes them back afterwards, because SAVE_CURRENT and the missing-file case change them on disk.
 * The listener is given its port before it binds, so send() keeps retrying the connection until
 * the thread is listening.
 */
package com.belnovia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.spi.RootLogger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteConfigListenerTest {
	private static final Path LIVE = Paths.get("/etc/WiKID/centralLogger.xml");
	private static final Path BACKUP = Paths.get("/etc/WiKID/centralLogger.xml.backup");
	private byte[] live, backup;
	private final Hierarchy repo = new Hierarchy(new RootLogger(Level.INFO));
	/**
	 * The nanoTime suffix gives each test instance a logger name no earlier run has configured.
	 */
	private final String name = "test.ops.remote" + System.nanoTime();
	private int port;

	@Before
	public void start() throws Exception {
		live = Files.readAllBytes(LIVE);
		// A null here records that there was no backup, so restore() deletes any backup a test
		// created rather than writing one.
		backup = Files.exists(BACKUP) ? Files.readAllBytes(BACKUP) : null;
		// Binding port 0 lets the system pick a free port; the socket is closed again so the
		// listener can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Thread t = new Thread(new RemoteConfigListener(repo, port));
		t.setDaemon(true);
		t.start();
	}

	@After
	public void restore() throws Exception {
		Files.write(LIVE, live);
		if (backup == null) {
			Files.deleteIfExists(BACKUP);
		} else {
			Files.write(BACKUP, backup);
		}
	}

	private Object send(String logger, Level level, int event) throws Exception {
		// Up to 51 attempts, 100 ms apart (about five seconds), cover the time the listener thread
		// needs to bind; only ConnectException is retried, and any other failure ends the test at
		// once.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("localhost", port)) {
				ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
				oos.writeObject(new LoggerEvent(logger, level, event));
				oos.flush();
				// The reply comes back on the same socket: a Boolean for commands, a LoggerEvent
				// for QUERY_LOGGER and a Map of logger names to level names for LIST_LOGGERS.
				return new ObjectInputStream(s.getInputStream()).readObject();
			} catch (ConnectException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void queryListAndDelete() throws Exception {
		assertEquals(true, send(name, Level.WARN, LoggerEvent.ADD_LOGGER));
		LoggerEvent state = (LoggerEvent) send(name, null, LoggerEvent.QUERY_LOGGER);
		assertEquals(LoggerEvent.LOGGER_STATE, state.getEvent());
		assertEquals(Level.WARN, state.getLoggerLevel());

		assertEquals("WARN", ((Map<?, ?>) send(null, null, LoggerEvent.LIST_LOGGERS)).get(name));

		assertEquals(true, send(name, null, LoggerEvent.DELETE_LOGGER));
		// DELETE_LOGGER leaves the logger in the hierarchy with level OFF rather than removing it.
		assertEquals(Level.OFF, repo.getLogger(name).getLevel());
	}

	@Test
	public void saveCurrentThenLoadFactory() throws Exception {
		send(name, Level.ERROR, LoggerEvent.ADD_LOGGER);
		assertEquals(true, send(null, null, LoggerEvent.SAVE_CURRENT));
		// SAVE_CURRENT first copies the previous live file to the backup, then rewrites the live
		// file.
		assertEquals(new String(live), new String(Files.readAllBytes(BACKUP)));
		String saved = new String(Files.readAllBytes(LIVE));
		int at = saved.indexOf("<logger name=\"" + name + "\">");
		// The new logger's element must come after the start of the file and before <root>, and an
		// ERROR level element must follow it.
		assertTrue(saved, at > 0 && at < saved.indexOf("<root>") && saved.indexOf("<level value=\"ERROR\"", at) > 0);

		assertEquals(true, send(null, null, LoggerEvent.LOAD_FACTORY));
		// After LOAD_FACTORY the test logger has no level of its own, and the factory setting
		// shows as DEBUG on com.belnovia.
		assertNull(repo.getLogger(name).getLevel());
		assertEquals(Level.DEBUG, repo.getLogger("com.belnovia").getLevel());

		assertEquals(true, send(null, null, LoggerEvent.LOAD_STARTUP));
		// LOAD_STARTUP re-reads the live file saved above, so the ERROR level comes back.
		assertEquals(Level.ERROR, repo.getLogger(name).getLevel());
	}

	/** The live file is missing: SAVE_CURRENT answers false (the @After puts the file back). */
	@Test(timeout = 20000)
	public void saveCurrentWithoutConfigFileAnswersFalse() throws Exception {
		Files.delete(LIVE);
		assertEquals(false, send(null, null, LoggerEvent.SAVE_CURRENT));
	}
}
