package com.belnovia.radius.test;

import com.theorem.radserver3.A;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.RADIUSClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Console test for user name and password authentication, with challenge handling.
 */
public class ClientTestUnix
	{

		/**
		 * Addresses come from the radiusserver and clientaddr system properties and default to
		 * loopback; the secret is fixed.
		 */
		private static String radiusServer = System.getProperty("radiusserver", "127.0.0.1");
		private static String clientAddress = System.getProperty("clientaddr", "127.0.0.1");
		private static String radiusSecret = "secret";	// Secret must agree w/ server
		private String password = "";
		private String name = "";

		private static final int auport = 1812;	// authentication port number
	private static final int accport = 1813;	// accounting port number

	RADIUSClient rauth = null;	// authenticator


	/*
	  TEST USER/PASSWORD AUTHENTICATION - WITH A RADIUS SERVER
	*/
	public static void main(String args[])
		{
			ClientTestUnix ft;

			// This timeout is used only when the RADIUSClient is first created.
			int to = 10000;
			ft = new ClientTestUnix();
			ft.runTest(radiusServer, to);
	}//end main


	public void runTest(String radiusServer,int to)
		{
			//Temp varibles to use when creating the Authenticators
			RADIUSClient ra=null;
			String test="???";
			InetAddress ownAddress=null;
	    
			AttributeList attributes=new AttributeList();

			//Try to set the address of the NAS to the configured client address
			try
				{
					ownAddress=InetAddress.getByName(clientAddress);
				}
			catch(UnknownHostException uhe)
				{
					System.err.println("Failed to find our own IP address: "+uhe);
					System.exit(1);
				}
	    
			//Attributes we will send with the authentication packet.
			attributes.clearAttributes();
			attributes.addAttribute(A.NAS_IP_Address,ownAddress);
			// Sent without a value; the client fills it in when the packet is built.
			attributes.addAttribute(A.Message_Authenticator);

			//read the user name and passcode from the console
			System.out.print("User: ");
			password="";
			name="";
			try
				{
					int ch;
					// Reads up to a newline or end of input. Each byte becomes one char, so a
					// trailing '\r' stays in the name.
					while ((ch = System.in.read()) != '\n' && ch != -1) 
						name = name + (char) ch;
					System.out.print("Passcode: ");
					while ((ch = System.in.read()) != '\n' && ch != -1) 
						password = password + (char) ch;
				}
			catch(Exception e)
				{
					System.out.println("Exception "+e);
				}

			//Now start talking to the Authentication server
			ra=getAuthClient(to);

			// User-Name is not added to the list here; the name is passed to authenticate()
			// directly.
			authenticate(ra,name,password,attributes);

			attributes=ra.getAttributes();

			System.out.println(attributes);

			ra=null;
	}	


	public RADIUSClient getAuthClient(int to)
	{
		try
		{
			if(rauth==null)
				{
					rauth=new RADIUSClient(radiusServer, auport,radiusSecret,to);
					rauth.setEncoding("UTF-8");
				}
			else
				{
					rauth.reset();
				}
			return rauth;
		}//end try
		catch(SocketException se)
		{
			System.err.println("Radius failed: " + se);
			System.exit(1);
		}
		catch(UnknownHostException uhe)
		{
			System.err.println("Radius failed: " + uhe);
			System.exit(1);
		}
		return null;

	} 

	/*
	  Authenticate the user and password,
	  then handle any challenge.
	*/
	public int authenticate(RADIUSClient ra,String un,String pw, AttributeList attributes)
		{
			int ret=0;
			try
				{
					//User-Name, User-Password, Other Stuff
					ret = ra.authenticate(un, pw,attributes);
					attributes=ra.getAttributes();
					// Codes follow RADIUS packet types: 2 is Access-Accept, 3 is Access-Reject and
					// 11 is Access-Challenge. 0 marks a reply that could not be used.
					switch(ret)
						{
						case 0:
							System.out.println("Received bad packet");
							break;
						case 2:
							System.out.println("Access Granted");
							break;
						case 3:
							System.out.println("Access Denied");
							break;
						case 11:
							// State must be echoed back unchanged so the server can match this
							// answer to its challenge.
							byte[] st=attributes.getBinaryAttribute(A.State);
							int ch=0;
							String resp="";
							System.out.print(attributes.getStringAttribute(A.Reply_Message));
							while ((ch = System.in.read()) != '\n' && ch != -1) 
								resp = resp + (char) ch;
							// The follow-up request carries only State and NAS-Port, plus whatever
							// authenticate adds.
							attributes.clearAttributes();
							attributes.addAttribute(A.State,st);
							attributes.addAttribute(A.NAS_Port,1);
							// rauth already exists here, so this only resets it; the 1000 timeout
							// takes effect only if rauth was null.
							rauth=getAuthClient(1000);
							System.out.println("sending "+un+" :: "+resp);
							// Recursive: the typed answer is sent as the password, and another
							// challenge repeats this branch.
							ret = authenticate(rauth,un, resp, attributes);
							attributes=rauth.getAttributes();
							// Clearing rauth makes the next getAuthClient() call build a new
							// client.
							rauth=null;
							break;
						default:
							System.out.println("Unexpected packet type returned: "+ret);
							break;
						}//end switch....
					return ret;
				}//end try
			catch(IOException ioexception)
				{
					System.err.println("Radius authentication failed: "+ioexception);
					// ret holds the last code received, or 0 if the failure came before any reply.
					return ret;
				}//end cath
		}//end auth

	/*
	  Supply a new random password of appropriate length.
	*/
	private String randstring()
		{
		StringBuffer sb=new StringBuffer(256);
		Random r=new Random();
		int x=0;
		x=r.nextInt()&255;

		for(int z=0;z<x;z++)
			{
				int y=0;
				y=r.nextInt()&1048575;
				y=y%36;
				sb.append("abcdefghijklmnopqrstuvwxyz01234567890".charAt(y));
			}
		return sb.toString();
		}
 
	
}
