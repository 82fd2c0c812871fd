package com.belnovia.radius.log;

import com.theorem.radserver3.LogImpl;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Server log written to a plain file. A name of "false" turns it off.
 */
public class PlainSvrLogImpl extends LogImpl
	{
		private BufferedWriter svr=null;
		private boolean mustDebug=true;
		private String logFile;
		
		//the argument is the log file name, or "false" to turn logging off
		public PlainSvrLogImpl(String filename)
			{
				// filename must not be null.
				if(filename.equals("false"))
					{
						mustDebug=false;
					}
				logFile=filename;
			}

		//Open the log file
		public void open()
			{
				if(mustDebug)
					{	
						try
							{
								// FileWriter without the append flag truncates any existing log
								// each time open() runs.
								svr=new BufferedWriter(new FileWriter(logFile));
								write("AuthServer Server Started");
								}
						catch(IOException ioe)
							{
								System.err.println("Can't write to file: "+ioe);
								// The whole JVM exits if the log file cannot be opened.
								System.exit(1);
							}
					}
			}
		
		//Close the log file
		public void close()
			{
				try
					{
						if(svr!=null)
							svr.close();
					}
				catch(IOException ioe)
					{}
			}
	
		//Writes a single log line
		@Override
		public synchronized void write(String msg)
			{

				// When logging is on, open() must have run first, because svr stays null until
				// then.
				if(mustDebug)
					{	
						try
							{
								svr.write(msg,0,msg.length());
								svr.newLine();
								// Each line is flushed, so entries reach the file even if close()
								// is never called.
								svr.flush();
							}
						catch(IOException ioe)
							{}	
					}
			}
		
		
		//Writes a single log line with a prefix
		public synchronized void write(String prefix, String msg)
			{
				write(prefix+": "+msg);
			}
		
	}//end class plainSvrLog
