package com.belnovia.log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketNode;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.input.SAXBuilder;

/**
 * <p>TCP Listener that accepts serialized log4j LoggingEvent
 * objects.</p>
 * <ul>
 * <li><b>properties</b> - log config file</li>
 * <li><b>port</b> - tcp port to recive logs on</li>
 * </ul>
 * @see org.apache.log4j.net.SocketNode
 */

public class CentralLogger {
  /**
   * <p>Hard coded location of log4j config file.</p>
   */
  private final static String centralLoggerProps = "/etc/WiKID/centralLogger.xml";

  /**
   * <p>Port to recive log information on.</p>
   */
  private final static int port = 8300;

  
	/**
	 * <p>log4j logging object</p>
	 */
  static Logger     logger = Logger.getLogger(CentralLogger.class);

  /**
   * <p>Builder to read in config file</p>
   */
  private SAXBuilder   sax              = new SAXBuilder ();

  
  public static void main(String[] args) {

		// One argument is the log4j XML config path. No arguments uses the fixed default. More
		// than one prints usage and exits.
		if (args.length == 1) {
			DOMConfigurator.configure(args[0]);
		} else if (args.length > 1) {
			System.out
					.println("Usage: com.belnovia.log.CentralLogger [log4j.properties]");
			System.out
					.println("\tDefualt log4j.properties='" + centralLoggerProps + "'");
			return;
		} else {
  		DOMConfigurator.configure(centralLoggerProps);
		}

		// The remote config listener runs on its own thread on port+1 (8301), started before the
		// accept loop blocks this thread.
		try {
      //Start event processing listener
      new Thread(new RemoteConfigListener(logger.getLoggerRepository(),(port+1))).start();
      
      logger.info("Starting CentralLogger listener on port: " + port);
      // The socket binds only to the loopback address with a backlog of 1024, so only local
      // processes can send events.
      ServerSocket serverSocket = new ServerSocket(
        port, 1024, InetAddress.getByName("localhost"));

      while (true) {
        logger.debug("Listening for logging client connections...");
        Socket socket = serverSocket.accept();
        logger.debug("Got log client connection from:" + socket.getInetAddress()+":" + socket.getRemoteSocketAddress());
        // Each client gets its own SocketNode thread, which replays its events into the global
        // repository. The loop ends only through an exception, which also ends main.
        new Thread(new SocketNode(socket, LogManager
        .getLoggerRepository())).start();
      }
    } catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
      return;
    }
  }
}
