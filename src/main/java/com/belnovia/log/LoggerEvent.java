package com.belnovia.log;

import java.io.Serializable;

import org.apache.log4j.Level;

/**
 * <p>Data object used for configuring log4j, using a specified
 * queuing mechanism.</p>
 * <dl>
 * <dt/><dd>loggerName<dd><dd>the name of the logger to manipulate</dd><br/>
 * <dt/><dd>loggerLevel<dd><dd>the level to assign to a logger</dd><br/>
 * <dt/><dd>event<dd><dd>action to take in regard to a logger</dd><br/>
 * </dl>
 *
 */
public class LoggerEvent implements Serializable {

    /**
     * <p>Add a logger event</p>
     */
	public static final int ADD_LOGGER = 1;

	/**
	 * <p>Remove a logger event</p>
	 */
	public static final int DELETE_LOGGER = 2;
	
	/**
	 * <p>Update a logger event</p>
	 */
	public static final int UPDATE_LOGGER = 3;

	/**
	 * <p>Query the value of a logger event</p>
	 */
	public static final int QUERY_LOGGER = 4;

	/**
	 * <p>Reply carrying the state of a queried Logger instance</p>
	 */
	public static final int LOGGER_STATE = 5;
	
	/**
	 * <p>Get the current list of Logger instances</p>
	 */
	public static final int LIST_LOGGERS = 6;

	/**
	 * <p>Save the running config to the central logger config file</p>
	 */
	public static final int SAVE_CURRENT = 7;

	/**
	 * <p>Load the factory defualts for the logger config</p>
	 */
	public static final int LOAD_FACTORY = 8;

	/**
	 * <p>Load the levels saved in the central logger config file</p>
	 */
	public static final int LOAD_STARTUP = 9;
	
	/**
	 * <p>Name of the Logger instance to manipulate</p>
	 */
	private String loggerName = null;
	/**
	 * <p>Level for the logger instance</p>
	 */
	private Level loggerLevel = null;
	/**
	 * <p>Event to perform on the Logger instance.</p>
	 */
	private int event = -1;

	/**
	 * <p>Main LoggerEvent constructor.</p>
	 * 
	 * @param loggerName
	 * @param loggerLevel
	 * @param event
	 */
	public LoggerEvent(String loggerName, Level loggerLevel, int event) {
		// event should be one of the codes 1 to 9 above. The field default -1 matches none of
		// them.
		this.loggerName = loggerName;
		this.loggerLevel = loggerLevel;
		this.event = event;
	}

	/**
	 * <p>Get the name of the Logger instance used in this even.</p>
	 * 
	 * @return String
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * <p>Set the name of the Logger instance used in this even.</p>
	 * 
	 * @param loggerName
	 */
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	/**
	 * <p>Get the Level assigned to the Logger instance used in this event.</p>
	 * @return Level
	 */
	public Level getLoggerLevel() {
		return loggerLevel;
	}

	/**
	 * <p>Set the Level to be assigned to the Logger
	 * object.</p>
	 * @param loggerLevel
	 */
	public void setLoggerLevel(Level loggerLevel) {
		// For ADD_LOGGER and UPDATE_LOGGER a null level is applied as-is, so the logger inherits
		// its level from its parent.
		this.loggerLevel = loggerLevel;
	}

	/**
	 * <p>Determine what event was assigned to this object.</p>
	 * @return int
	 */
	public int getEvent() {
		return event;
	}

	/**
	 * <p>Set what action to take in regard to the Logger
	 * instance in this object.</p>
	 * @param event
	 */
	public void setEvent(int event) {
		// Codes with no case in RemoteConfigListener.processEvent, including LOGGER_STATE and -1,
		// get false as the reply. LOGGER_STATE appears only on replies to QUERY_LOGGER.
		this.event = event;
	}

}
