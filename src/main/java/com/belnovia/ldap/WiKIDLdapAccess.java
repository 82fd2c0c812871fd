package com.belnovia.ldap;

import com.belnovia.client.wClient;
import com.belnovia.util.Config;
import com.belnovia.util.StringSplitter;
import com.belnovia.util.keyList;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Class for checking LDAP credentials against the WiKID server.
 */

public class WiKIDLdapAccess {

	private wClient wc;
	private Properties p = null;
	private keyList keys;
	
	public static final String  PROPERTIES_FILE                  = Config.getValue("BASEPATH") + "conf/WikidCode.properties";	
	
	private String propertiesPath = PROPERTIES_FILE;
	
	/**
	 * Static, so the server code read by one instance is seen by all. It stays empty until
	 * readConfig runs.
	 */
	private static String sc = "";
	
	/**
	 * Constructor for the class.
	 *
	 * @param propertiesPath path of the properties file
	 */
	public WiKIDLdapAccess(String propertiesPath) {
		
		// Any database failure here ends the whole JVM with status 1.
		try {
			// Get all properties from database.
			keys = new keyList("wikidadmin", "");
			
		} catch (SQLException ex) {
			System.out.println("Problem getting settings from database!");
			System.exit(1);
		} catch (ClassNotFoundException ex) {
			System.out.println("Problem loading JDBC database driver!");
			System.exit(1);
		}

		// The path is kept, with null falling back to PROPERTIES_FILE, but the settings themselves
		// come from the database key list.
		this.propertiesPath = propertiesPath;
		
		if(this.propertiesPath == null) {
			this.propertiesPath = PROPERTIES_FILE;	
		}
		
		p = keys.getKeyListAsProperties();
		
	}
	
	/**
	 * This method is used internally to read the
	 * configuration properties and set the class variables.
	 *
	 * @param None
	 *
	 * @return None
	 */
	private void readConfig() throws Exception {
	
		String wAuthHost = "";
		
		// Host, port and server code are required. The first one missing aborts with an exception.
		if((wAuthHost = p.getProperty("LDAP_wauth_host")) == null) {
			throw new Exception("LDAP_wauth_host is missing.");
		}
		
		System.out.println("Using " + wAuthHost + " for LDAP_wauth_host.");
		
		String wAuthPort = "";
		
		if((wAuthPort = p.getProperty("LDAP_wauth_port")) == null) {
			throw new Exception("LDAP_wauth_port is missing.");
		}
		
		System.out.println("Using " + wAuthPort + " for LDAP_wauth_port.");
		
		if((sc = p.getProperty("LDAP_wauth_server")) == null) {
			throw new Exception("LDAP_wauth_server is missing.");
		}
	
												
	}
	
	public void createWcAccess() {
		wc = createAccess();
	}
	
	public wClient createAccess() {

		// A config error, like a port that is not a number below, ends the JVM with status 1.
		try {
			readConfig();
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
			System.exit(1);
		}	

		String wport = p.getProperty("LDAP_wauth_port");
		int wikidPort = 0;

		try {
			wikidPort = Integer.parseInt(wport);
		} catch (NumberFormatException wnfe) {
			System.out.println("Bad port number for WAUTH access");
			System.exit(1);
		}

		String whost = p.getProperty("LDAP_wauth_host");
		String wkfile = p.getProperty("LDAP_wauth_kfile");
		String wpass = p.getProperty("LDAP_wauth_pass");
		 
		try {
			wc = new wClient(whost, wikidPort, wkfile, wpass);
		} catch (Exception wce) {
			// On failure wc keeps its previous value, which may be null, and that is what is
			// returned.
			System.out.println("Problem constructing wClient " + wce);
		}

		return wc;

	}

	public int authenticate(String name, String passcode) {
		
		boolean check=false;
		// name is a DN such as "uid=user1,ou=x". The uid runs from after "uid=" to the next comma,
		// here "user1", or to the end. A name without "uid=" is rejected with 0.
		int i = name.indexOf("uid=");
		if (i == -1)
			return 0;
		// Bump count to start of user id.
		i+=4;
		int j = name.indexOf(',', i);
		String uid = (j == -1) ? name.substring(i) : name.substring(i, j);
		
		try {

			String[] tmp = StringSplitter.split(passcode, " ");
			
			// A single element sends the passcode unchanged. Otherwise its first two elements are
			// passed as separate values.
			if (tmp.length ==1) {
				System.out.println("Checking " + uid + ":" + sc);
				check = wc.CheckCredentials(uid, passcode, sc);
			} else {
				System.out.println("Checking " + uid + ":" + sc);
				check = wc.CheckCredentials(uid, tmp[0], tmp[1], sc);
			}

			System.out.println("Check returned " + check);

		} catch (Exception wce) {
			System.out.println("Check Credentials bombed with " + wce);
		}

		// 1 means the check passed. A failed check or any exception gives 0.
		return (check == true) ? 1 : 0;

	}

}
