/*
 * Carries the six strings a native passwReset call receives; the constructor and clear set every
 * field to an empty string.
 */
package com.belnovia.samba;

public class PwResetInfo {
	public String pdcHostName;
	public String adminUserName;
	public String adminPassword;
	public String domainName;
	public String userName;
	public String password;
	
	public PwResetInfo() {
		clear();
	}
	
	public void clear() {
		pdcHostName = "";
		adminUserName = "";
		adminPassword = "";
		domainName = "";
		userName = "";
		password = "";
	}
}
