package com.belnovia.server;

/**
* Holds the fields of a single log entry as strings.
*/
public class LogItem {
	/**
	 * Every field defaults to "NA" so an unset field reads as "NA" rather than null.
	 */
	public String TEXT = "NA";
	public String DOM =	"NA";
	public String DEV =	"NA";
	public String NC =	"NA";
	public String USER = "NA";
	public String TYPE =	"NA";
	public String SEV =	"NA";
	public String DATE = "NA";

}
