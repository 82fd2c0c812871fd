package com.belnovia.server;

/**
* Exception whose message is prefixed with "LogException: ".
*/
public class LogException extends Exception {
	
	private String msg = "";
	
	/**
	 * The message lives only in this field; the superclass message stays unset.
	 */
	public LogException(String msg){this.msg = msg;}
	public String toString(){
		return "LogException: "+this.msg; 
	}
	/**
	 * Same text as toString, e.g. new LogException("x").getMessage() returns "LogException: x".
	 */
	public String getMessage(){ return this.toString();}

}
