package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import org.apache.log4j.Logger;

/**
 * Debug log that forwards every entry to log4j at debug level, unless it was built with "false".
 */
public class DBDbgLogImpl extends LogImpl
	{

	    static Logger logger = Logger.getLogger(DBDbgLogImpl.class);
		private boolean mustDebug=true;
		
		//default constructor
		public DBDbgLogImpl()
			{}

		//an argument of "false" turns debug logging off
		public DBDbgLogImpl(String filename)
			{
				// filename must not be null. Any value other than "false" leaves debug output on.
				if(filename.equals("false"))
					{
						mustDebug=false;
					}
			}

		//Nothing to open, output goes through log4j
		public void open()
			{
				if(mustDebug)
					{	
					}
			}
		
		//Nothing to close
		public void close()
			{
			}
	
		//Writes a debug log entry through log4j
		@Override
		public synchronized void write(String msg)
			{

				if(mustDebug)
					{	
						// Exceptions from log4j are swallowed, so a logging failure never reaches
						// the caller.
						try
							{
								logger.debug(msg);
							}
						catch(Exception ioe)
							{}	
					}
			}
		
		
		//Writes a debug log entry with a prefix
		public synchronized void write(String prefix, String msg)
			{
				// Goes through write(String) on the same lock, so the mustDebug check applies here
				// too. For example, ("auth", "ok") is logged as "auth: ok".
				write(prefix+": "+msg);
			}
	}//end class
