/*
 * Runs a command-line RADIUS test client that is configured entirely from a properties file.
 * readProperties fills the static fields that every later step reads, so it has to run first. Next
 * the vendor attribute classes are instantiated. If AuthType is EAPMD5, control passes to runEAP
 * and never comes back. Otherwise main runs authLoops authentication rounds against the auth port,
 * then replaces the shared client with one bound to the accounting port and sends acctLoops
 * accounting requests. Any setup or transport failure ends the process with status 1.
 */
package com.belnovia.radius.test;

import com.theorem.radserver3.A;
import com.theorem.radserver3.Ascend;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.Cisco;
import com.theorem.radserver3.ClientReceiveException;
import com.theorem.radserver3.ClientSendException;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.Microsoft;
import com.theorem.radserver3.PacketType;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.RADIUSException;
import com.theorem.radserver3.eap.EAPMD5Client;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

/* radtest - Test application for the Theorem RADIUS Client,
 * using a properties file for configuration.
 */

public class radtest {
    /**
     * Relative path, so the file is looked up in the process's working directory.
     */
    static final String radiusProps = "radtest.properties";

    static String radiusServer;
    static String radiusSecret;
    static String clientAddress;
    static String clientId;
    static String name;
    static String password;
    static int auport;
    static int accport;
    static int authLoops;
    static int acctLoops;
    static boolean debug;
    static String authType;
    /**
     * Shared client slot: runEAP assigns it, then main reassigns it once for authentication and
     * again for accounting.
     */
    static RADIUSClient r = null;
    
    public static void main (String[] args) {
	InetAddress ourIP = null;
	AttributeList aList;
	int result, l;
	
	System.out.println ("Radtest running RADIUS client version 3.45g");
	
	// Every static setting is unset until this returns, so nothing below can run first; a missing
	// or unreadable file exits with status 1.
	try { readProperties (); }
	catch (Exception e) {
	    System.out.println ("Error reading radtest.properties: " + e);
	    e.printStackTrace ();
	    System.exit (1);
	}
	new A ();  // add all A vendor attributes
        new Microsoft ();  // add Microsoft vendor
        // attributes
        new Cisco ();        // add Cisco attributes
	new Ascend ();      // add Ascend vendor attributes


	// runEAP ends with System.exit in every path, so an EAPMD5 run never reaches the
	// PAP/CHAP/MSCHAP code below.
	if (authType.equals ("EAPMD5")) runEAP ();
	
	try {
	    // The client is built even when authLoops is 0, so an unresolvable server still exits
	    // here.
	    r = new RADIUSClient (radiusServer, auport, radiusSecret);
	    ourIP = InetAddress.getByName (clientAddress);
	} catch (SocketException se) {
	    System.err.println ("Radius failed: " + se);
	    System.exit (1);
	} catch (UnknownHostException uhe) {
	    System.err.println ("Radius failed: " + uhe);
	    System.exit (1);
	}
 
	r.setDebug (debug);
	// Each round builds a fresh attribute list; with authLoops of 0 or below no request is sent
	// and the banner at the end is skipped.
	for (l = 0; l < authLoops; l++) {	  
	  System.out.println ("\n---------------------------- Authentication (" +
			      authType + ")----------------------------");
	  System.out.println ("Authenticating: " + name + " " + password);  
	    result = 0;	    
	    try {
		aList= new AttributeList ();
		// NAS-IP is added only when clientaddr was configured; ourIP stays null otherwise.
		if (clientAddress != null) {
		    aList.addAttribute (A.NAS_IP_Address, ourIP);
		}
		if (clientId != null) aList.addAttribute (A.NAS_Identifier, clientId);
		aList.addAttribute (A.NAS_Port, 1);
		// PAP hands the name and password to the client, while CHAP and both MSCHAP forms expect
		// User_Name to be placed in the list here.
		if (authType.equals("PAP"))
		    result = r.authenticate (name, password, aList);
		else if (authType.equals("CHAP")) {
		    aList.addAttribute (A.User_Name, name);
		    // getBytes uses the platform default charset, so non-ASCII passwords depend on the
		    // JVM's locale.
		    result = r.authenticate (password.getBytes (), aList);
		} else if (authType.equals("MSCHAP")) {
		    try
		    {
			// Fills aList with the MSCHAP challenge/response attributes built from the password;
			// the User_Name is appended after them.
			r.createMSCHAP(password.getBytes (), aList);
		    }
		    catch(RADIUSException re)
		    {
			System.out.println ("Can't access the DES encoding algorithm -:" + re.getMessage ());
                        System.exit (1);

		    }
		    aList.addAttribute (A.User_Name, name);
		    result = r.authenticate (aList);
		} else if(authType.equals ("MSCHAP2"))
		{
		   
			try { 
				r.createMSCHAP2 (name.getBytes (), password.getBytes (), aList);
			} catch (RADIUSException re) {
			    System.out.println ("Can't access the DES encoding algorithm -:" + re.getMessage ());
			    System.exit (1);
				
			}
		    aList.addAttribute (A.User_Name, name);
		    result = r.authenticate (aList);
		}else {
		  System.out.println ("Unknown authentication type: " +
				      authType);
		  // An unrecognised AuthType stops the run before anything is sent.
		  System.exit (1);
		}
		
		// The attribute list is printed here only when debug output is off.
		if (! debug) {
		  System.out.println ("Sending Attributes:\n" +  aList); 
		}
		// result is the RADIUS packet code of the reply: 2 is Access-Accept, 3 Access-Reject and
		// 11 Access-Challenge, while 0 means no usable reply, with the reason from getErrorString.
		switch (result) {
		case 0:
		       System.out.println("Received bad packet: " +r.getErrorString());
		       break;
		case 2:
		       System.out.println ("Authenticated");
		    // check the server's MSCHAP2 response
			aList = r.getAttributes ();
			
			try
			{
				// Only an MSCHAP2 reply carries the response to check. A false result leaves the
				// switch before the returned attributes are printed.
				if (authType.equals ("MSCHAP2") && ! r.cmpMSCHAP2 (name.getBytes (), password.getBytes (), aList)) {
				    // For example, a wrong MSCHAP2 authenticator in the reply gives Accept with
				    // this message and no attribute dump.
				    if (! debug) System.out.println ("Failed to authenticate: MSCHAP2's response attribute comparison failed.");
				    break;
				}
			}
			catch (RADIUSException re)
			{
				System.out.println ("Can't access the DES encoding algorithm -:" + re.getMessage ());
				 System.exit (1);
				
			}
			
		       System.out.println ("Attributes returned from server:\n" + aList); 
		        break;
		case 3:
		       System.out.println ("Failed to authenticate");
		       break;
		case 11:
		    System.out.println ("Access was challenged. Can't " +
					"handle this yet.");
		    break;
		default:
		    System.out.println ("Unexpected packet type " +
				 "returned: " + result);
		    break;
		}
	    } catch (ClientReceiveException cre) {
		System.err.println ("Radius authentication failed: " + cre);
		System.exit (1);
	    } catch (ClientSendException cse) {
		System.err.println ("Radius authentication failed: " + cse);
		System.exit (1);
	    }
	    try {
		// Runs after each round that did not exit, so the next round starts from a reset client.
		r.reset ();
	    } catch (SocketException se) {
		System.err.println ("Radius failed: " + se);
		System.exit (1);
	    }
	}
	if (authLoops > 0) {
	  System.out.println ("\n------------------------------- End " +
			      "Authentication -------------------------------" +
			      "\n");
	}

	
	try {
	    // The auth client is replaced; the accounting loop only talks to the accounting port.
	    r = new RADIUSClient (radiusServer, accport, radiusSecret);
	} catch (SocketException se) {
	    System.err.println ("Radius failed: " + se);
	    System.exit (1);
	} catch (UnknownHostException uhe) {
	    System.err.println ("Radius failed: " + uhe);
	    System.exit (1);
	}

	r.setDebug (debug);
	for (l = 0; l < acctLoops; l++) {
	    try {
	      System.out.println ("\n--------------------------------- " +
				  "Accounting ---------------------------------");
		aList = new AttributeList ();
		// 1 is the RADIUS Acct-Status-Type value for Start.
		aList.addAttribute (A.Acct_Status_Type, 1);
		aList.addAttribute
		    (A.Acct_Session_Id, new String (name +(new Date ()).getTime ()));
		aList.addAttribute(A.User_Name, name);
		
		if (clientAddress != null) 
		    aList.addAttribute (A.NAS_IP_Address, ourIP);
		
		if (clientId != null) aList.addAttribute (A.NAS_Identifier, clientId);
		// 8 is the RADIUS Service-Type value Authenticate-Only.
		aList.addAttribute (A.Service_Type, 8);
		aList.addAttribute (A.User_Name, name);
		
		
		System.out.println ("\nAccounting: " + name);
		// Unlike the auth loop, this loop resets before each send rather than after.
		r.reset ();
		result = r.accounting (aList);
		// 5 is Accounting-Response; any other code, including 0, prints its name, and 0
		// additionally prints the client's error string below.
		if (result != 5) {
		  System.out.println ("Failed to account for things, " +
				      "although a packet was received." +
				      " Received " + (new PacketType ()).
				      getName (result));
		}
		if (result == 0) 
		       System.out.println("Error: "+r.getErrorString()); 
		else if (result == 5) {
		    System.out.println ("Accounted");
		    System.out.println ("Returned attributes:\n" +
					r.getAttributes ());
		}
	    } catch (IOException ioe) {
		System.err.println ("Radius accounting failed: " + ioe);
		System.exit (1);
	    }
	}
	if (acctLoops > 0) {
	  System.out.println ("\n------------------------------- End " +
			      "Accounting --------------------------------" +
			      "\n");
	}
    }

  /**
   * Reads the properties file and sets every static setting. Missing keys take built-in defaults,
   * and unparseable numbers fall back to the same defaults; for example radiusauth=abc gives port
   * 1812. Only an IOException from opening or loading the file reaches the caller.
   */
  static void readProperties () throws IOException {
    Properties prop = new Properties ();
    FileInputStream fis = new FileInputStream (radiusProps);
    try {
      prop.load (fis);
    } finally {
      // Closed in finally so the stream is released even if load throws.
      fis.close ();
    }
    radiusServer = prop.getProperty ("radiusserver", "127.0.0.1");
    radiusSecret = prop.getProperty ("radiussecret", "axltest");
    String val = prop.getProperty ("radiusauth", "1812");
    try {
      auport = Integer.parseInt (val);

    } catch (NumberFormatException nfe) {
      auport = 1812;
    }
    val = prop.getProperty ("radiusacct", "1813");
    try {
      accport = Integer.parseInt (val);

    } catch (NumberFormatException nfe) {
      accport = 1813;
    }
    // Left null when absent so the NAS-IP and NAS-Identifier attributes are skipped later.
    clientAddress = prop.getProperty ("clientaddr", null);
    clientId = prop.getProperty ("clientId", null);
    // Empty-string defaults mean a missing user name or password is still sent rather than
    // failing.
    name = prop.getProperty ("username", "");
    password = prop.getProperty ("password", "");

    val = prop.getProperty ("authloops", "1");
    try {
      authLoops = Integer.parseInt (val);
    } catch (NumberFormatException nfe) {
      authLoops = 1;
    }

    val = prop.getProperty ("acctloops", "1");
    try {
      acctLoops = Integer.parseInt (val);
    } catch (NumberFormatException nfe) {
      acctLoops = 1;
    }

    val = prop.getProperty ("EnableDebug", "no");
    // Only "yes" in any letter case turns debug on; "true" or "1" leave it off.
    debug = val.equalsIgnoreCase ("yes");

    authType = prop.getProperty ("AuthType", "PAP");

    System.out.println ("Properties:");
    // Lists only keys actually present in the file, so defaults applied above do not appear.
    prop.list (System.out);
    System.out.println ();
  }

  /**
   * Runs the EAP-MD5 authentication rounds with its own client and attribute list, then terminates
   * the JVM. It exits 0 on completion and 1 on any exception.
   */
  private static void runEAP () {
    try {
      // The resolved address is discarded; this only makes an unknown server name fail into the
      // generic catch.
      InetAddress.getByName (radiusServer);
      InetAddress ourIP = null;

      if (clientAddress != null) ourIP = InetAddress.getByName (clientAddress);
      r = new RADIUSClient (radiusServer, auport, radiusSecret);
      AttributeList eList = new AttributeList ();
      eList.addAttribute (A.User_Name, name);
      // The EAP client is given the shared RADIUS client and a list carrying only User_Name.
      EAPMD5Client ec = new EAPMD5Client (r, eList);
      ec.setDebug (debug);
      new A ();
      new Microsoft ();
      new Cisco ();

      for (int l = 0; l < authLoops; l ++) {
    	System.out.println ("\n---------------------------- Authentication (" +
	    		    authType + ")----------------------------");
	if (ec.authenticate (password.getBytes ()))
          System.out.println ("EAPMD5 worked.");
	else System.out.println ("EAPMD5 failed.");
        // Fetched after every round, whatever its outcome, and printed with the same format as
        // main.
        AttributeList aList = ec.getAttributes ();
	System.out.println ("Attributes returned from server:\n" + aList); 
      }
    } catch (EAPException eape) {
      System.out.println ("Error: " + eape);
      eape.printStackTrace ();
      System.exit (1);
    } catch (Exception e) {
      e.printStackTrace ();
      System.exit (1);
    }
    // Exiting here is what prevents main from continuing into the non-EAP flow.
    System.exit (0);
  }
}
