/*
 * Factory that stores one file argument and passes it to each new DBSvrLogImpl, whose constructor
 * ignores it.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.LogImplFactory;

public class MakeSvrLog implements LogImplFactory
	{
		private String logFile;
		public MakeSvrLog(String file)
			{
				logFile=file;
			}
		public LogImpl createLogImpl()
			{
				return new DBSvrLogImpl(logFile);
			}
	}//end makeSvrLog
