package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import org.apache.log4j.Logger;

/**
	<code>DBSvrLogImpl</code> implements a minimal <code>LogImpl</code>
	that passes every entry to log4j at info level.

	It is safe to call the methods of this class from 
	multiple threads simultaneously.

	@see com.theorem.radserver3.LogImpl
	*/
public class DBSvrLogImpl extends LogImpl
	{
	    /**
	     * Shared by all instances. Entries always go out at info level, whatever argument the
	     * constructor received.
	     */
	    static Logger logger = Logger.getLogger(DBSvrLogImpl.class);

		//default constructor
		public DBSvrLogImpl()
			{}
		
		//the argument is ignored
		public DBSvrLogImpl(String filename)
			{}

		//Nothing to open, output goes through log4j
		public void open()
			{
			}
		
		//Nothing to close
		public void close()
			{
			}
	
		//Writes a server log entry through log4j
		@Override
		public synchronized void write(String msg)
			{
				
				// Any exception from log4j is dropped, so a logging failure never propagates to
				// the server thread.
				try
					{
						logger.info(msg);
					}
				catch(Exception ioe)
					{}	
			}
		
		
		//Writes a server log entry with a prefix
		public synchronized void write(String prefix, String msg)
			{
				// Re-enters write(String) on the same lock; the entry is written as "prefix: msg".
				write(prefix+": "+msg);
			}
		
		
	}//end class
