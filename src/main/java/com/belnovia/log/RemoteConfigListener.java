package com.belnovia.log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>Accepts LoggerEvent objects to remotely control logging.</p>
 * 
 */
class RemoteConfigListener implements Runnable {

  /**
   * <p>log4j logging object</p>
   */
  private static Logger         logger   = Logger.getLogger(RemoteConfigListener.class);

  /**
   * <p>Keep this listerner running</p>
   */
  private boolean               running  = true;

  /**
   * <p>Port to listen on for LoggerEvent connections.</p>
   */
  private int                   port;

  /**
   * <p>Loger repository with which to affect logger changes</p>
   */
  private LoggerRepository      loggerRepo;

  /**
   * <p>Primary constructor for creating a new RemoteConfigListener object.</p>
   * @param loggerRepo loggerRepo object to work against
   * @param port	port to listen on for connections
   */
  protected RemoteConfigListener(LoggerRepository loggerRepo, int port) {
    this.port = port;
    this.loggerRepo = loggerRepo;
  }

  /**
   * Starts the thread for processing incoming events from 
   * a client application.
   */
  @Override
  public void run() {
    Socket socket;
    try {
      // The socket binds only to loopback. Connections are handled one at a time on this thread.
      ServerSocket serverSocket = new ServerSocket(port, 1024, InetAddress.getByName("localhost"));
      // running is checked only after accept returns, so stop() takes effect after the next
      // connection is handled.
      while (running) {
        socket = serverSocket.accept();
        processEventConnection(socket);
      }
    } catch (Exception e) {
      logger.error(e);
			e.printStackTrace();
    }
  }

  /**
   * <p>Process an exteranal long event so that a client can affect
   * the loging configuration.  Uses a simple request/reply 
   * mechinisim to tell the client when the logger has finished 
   * executing the request.</p>
   * @param socket TCP socket object connection to client
   */
  private void processEventConnection(Socket socket) {
    LoggerEvent le;
    ObjectInputStream  ois;
    ObjectOutputStream  oos;
    try {
      // The ObjectInputStream constructor blocks until the client's stream header arrives. The
      // client must therefore create its output stream before waiting for a reply.
      ois = eventInputStream(socket.getInputStream());
      oos = new ObjectOutputStream(socket.getOutputStream());
      // Each connection carries one request and one reply, and the socket is closed in finally.
      le = (LoggerEvent) ois.readObject();
      
      oos.writeObject(processEvent(le));
      
      oos.flush();
    } catch (IOException e) {
      logger.error(e, e);
    } catch (ClassNotFoundException e) {
      logger.error(e, e);
    } catch (Throwable e) {
      logger.error(e, e);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * <p>Object stream that only resolves the classes a LoggerEvent
   * is made of.</p>
   * @param in stream from the client
   * @return ObjectInputStream restricted to LoggerEvent content
   */
  private static ObjectInputStream eventInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        Class<?> c = super.resolveClass(desc);
        // Only primitives, LoggerEvent and Level or its subclasses resolve. Any other class is
        // rejected before an instance is built.
        if (c.isPrimitive() || c == LoggerEvent.class || Level.class.isAssignableFrom(c)) {
          return c;
        }
        throw new InvalidClassException(desc.getName(), "Unexpected class in logger event stream");
      }
    };
  }

  /**
   * <p>Process a given event.</p>
   * @param le LoggerEvent object to process
   * @return Object return object
   */
  private Object processEvent(LoggerEvent le) {
    // A null event gets false, the same reply as an unknown code.
    if (le == null) {
      return false;
    }
    
		switch (le.getEvent()) {
			case LoggerEvent.QUERY_LOGGER:{
	  		// getLogger creates the logger when the name is unknown, so a query also registers it.
	  		Logger newLogger = loggerRepo.getLogger(le.getLoggerName());
				return new LoggerEvent(newLogger.getName(), newLogger.getLevel(), LoggerEvent.LOGGER_STATE);
			}
			// Add and update are handled the same way.
			case LoggerEvent.UPDATE_LOGGER:
			case LoggerEvent.ADD_LOGGER:{
				Logger newLogger = loggerRepo.getLogger(le.getLoggerName());
		  	newLogger.setLevel(le.getLoggerLevel());
				return true;
			}
			case LoggerEvent.DELETE_LOGGER:{
		  	Logger newLogger = loggerRepo.getLogger(le.getLoggerName());
				// log4j cannot remove a logger, so delete turns it off instead.
				newLogger.setLevel(Level.OFF);
				return true;
			}
			case LoggerEvent.LIST_LOGGERS:
				return getLoggerList();
			case LoggerEvent.SAVE_CURRENT:
				return saveCurrent();
			case LoggerEvent.LOAD_FACTORY:
				return loadFactory();
			case LoggerEvent.LOAD_STARTUP:
				return loadStartup();
			
		}
    
		return false;
  }

  /**
   * The file's logger elements are rebuilt from loggers that have an explicit level. Loggers with
   * a null level are left out and inherit again after a reload.
   */
  private boolean saveCurrent() {
    Document doc = getConfig("current");
    if (doc == null) {
      return false;
    }
    Element rootElem = doc.getRootElement();
    
    //clear config --logger elements
    rootElem.removeChildren("logger");
    //get the index where to put new loggers --above <root> tag, or last without one
    int indexOfRootLogTag = rootElem.indexOf(rootElem.getChild("root"));

    Enumeration e = loggerRepo.getCurrentLoggers();
    //loop through all defined loggers and write them to the xml
    //doc object
    while (e.hasMoreElements()) {
    	
			Logger l = (Logger)e.nextElement();
      if (l.getLevel() == null) {
        continue;
      }
      
			Element newLogger = new org.jdom.Element("logger");
			newLogger.setAttribute("name", l.getName());
			newLogger.addContent(new Element("level").setAttribute("value", l.getLevel().toString()));
			// Inserting at a fixed index pushes earlier inserts down, so loggers appear before
			// root in reverse enumeration order.
			rootElem.addContent(indexOfRootLogTag < 0 ? rootElem.getContentSize() : indexOfRootLogTag, newLogger);
    }
    
    //write the backup file, write the changes to the current active config file.
		return writeNewConfig(doc);
	}

	private boolean loadStartup() {
		//Reloads the current config file.
	  try {
			Document doc = getConfig("current");
			// A null document from getConfig ends in false through the exception catch in
			// replaceRunningConfig.
			return replaceRunningConfig(doc);
	  } catch (Exception e) {
	  	return false;
	  }
	}

	private boolean loadFactory() {
		//Simply reloads the factory file.
	  try {
			Document doc = getConfig("factory");
			
			return replaceRunningConfig(doc);
		} catch (Exception e) {
			return false;
		}
	}
  
	private boolean replaceRunningConfig(Document doc) {
		//process 'doc' object and replace all system defualts
	  try {
			List<org.jdom.Element> loggersInFile = 
					(List<org.jdom.Element>) doc.getRootElement().getChildren("logger");
			
			//null out all levels
			Enumeration e = loggerRepo.getCurrentLoggers();
			// Levels are cleared first so loggers absent from the file inherit instead of keeping
			// stale levels. A failure later in the file leaves them cleared and returns false.
			while (e.hasMoreElements()) {
				Logger l = (Logger)e.nextElement();
				l.setLevel(null);
			}
	
			//loop through defualt log elements and align the levels
			for (org.jdom.Element loggerElem : loggersInFile) {
					loggerRepo.getLogger(loggerElem.getAttributeValue("name"))
						.setLevel(Level .toLevel( loggerElem.getChild("level").getAttributeValue("value")));
			}
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

  
  private Map<String,String> getLoggerList() {
    Map<String,String> loggers = new HashMap<String,String>();
    Enumeration e = loggerRepo.getCurrentLoggers();
    while (e.hasMoreElements()) {
			Logger l = (Logger)e.nextElement();
        
			// Only loggers with an explicit level are listed, as name mapped to level text.
			if (l.getLevel() == null) {
				continue;
			}
			loggers.put(l.getName(), l.getLevel().toString());
    }
    return loggers;
  }

  /**
   * <p>Set the running level of the thread to false.  This will stop
   * processing of this thread.</p>
   */
  protected void stop() {
    running = false;
  }

  /**
   * <p>Read in a configuration file and return its contents
   * in an xml doc object.</p>
   * 
   * @param type
   * @return
   */
  private Document getConfig(String type) {
    Document doc = null;
    try {
       SAXBuilder   sax              = new SAXBuilder ();
       // With external entities disabled, parsing reads only the named file.
       sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
       sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
       File centralLoggerfile = null;
       if ("current".equals(type)) {
      	 centralLoggerfile = new File("/etc/WiKID/centralLogger.xml");
       } else if ("factory".equals(type)) {
      	 centralLoggerfile = new File("/etc/WiKID/centralLogger.xml.factory");
       }
       // An unknown type, or a missing or unreadable file, returns null.
       if (centralLoggerfile != null &&
      	   	centralLoggerfile.exists()  &&
      	   	centralLoggerfile.canRead()) {
					doc = sax.build(new FileReader(centralLoggerfile));
				}
    } catch (JDOMException e) {
      logger.error(e, e);
    } catch (IOException e) {
      logger.error(e, e);
    }
    
    return doc;
  }
  
  private boolean writeNewConfig(Document doc) {
  	File backupFile = new File("/etc/WiKID/centralLogger.xml.backup");
  	File liveFile = new File("/etc/WiKID/centralLogger.xml");
    try {
      // This reduces to "exists but is not writable", which aborts before anything is changed. The
      // live file check below follows the same rule.
      if (backupFile.exists() && (
      	  (!backupFile.exists()) || !backupFile.canWrite() )) {
        return false;
      }

      // The old backup is removed first because renameTo does not replace an existing target on
      // every platform.
      backupFile.delete();
      
      if (liveFile.exists() && (
        !liveFile.exists() || !liveFile.canWrite() )) {
        return false;
      }
      
      //keep the previous config as the backup file
      liveFile.renameTo(backupFile);
      
      // This fails when the live file still exists, such as after a failed rename, and nothing is
      // written.
      if (!liveFile.createNewFile()) {
        return false;
      }

      XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
      try (FileWriter fw = new FileWriter(liveFile)) {
        outputter.output(doc, fw);
      }
      
      return true;
    } catch (IOException e) {
			logger.error(e, e);
    }
    
    return false;
  }
}
