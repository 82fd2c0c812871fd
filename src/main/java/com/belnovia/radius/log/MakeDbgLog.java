/*
 * Factory that stores one file argument and builds a new DBDbgLogImpl from it on each request.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.LogImplFactory;

public class MakeDbgLog implements LogImplFactory
	{
		/**
		 * A value of "false" turns debug output off in each logger built.
		 */
		private String logFile;	
		public MakeDbgLog(String file)
			{
				logFile=file;
			}
		public LogImpl createLogImpl()
			{
				return new DBDbgLogImpl(logFile);
			}
	}//end makeLog
