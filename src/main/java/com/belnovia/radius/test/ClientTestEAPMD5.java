package com.belnovia.radius.test;

import com.theorem.radserver3.A;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.EAPException;
import com.theorem.radserver3.RADIUSClient;
import com.theorem.radserver3.eap.EAPMD5Client;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Console test that reads a user name and passcode and authenticates them against a RADIUS server
 * with EAP-MD5.
 */
public class ClientTestEAPMD5
	{

		private static String radiusServer = "10.0.0.129";
		private static String clientAddress = "10.0.0.200";
		private static String radiusSecret = "secret";	// Secret must agree w/ server
		private String password = "";
		private String name = "";

		private static final int auport = 1812;	// authentication port number
	private static final int accport = 1813;	// accounting port number

	RADIUSClient rauth = null;	// authenticator


	/*
	  TEST EAP - WITH A RADIUS SERVER
	*/
	public static void main(String args[])
		{
			ClientTestEAPMD5 ft;

			// Needs three arguments: the server address, this client's address and the shared
			// secret.
			if ( args.length < 3)
				{
					System.err.println("Usage: ClientTestEAPMD5 radius-server-ip radius-client-ip radius-secret");
			System.exit(1);
				}
			radiusServer = args[0];
			clientAddress = args[1];
			radiusSecret = args[2];
			// This timeout is used only when the RADIUSClient is first created.
			int to = 10000;
			ft = new ClientTestEAPMD5();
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
			// EAP over RADIUS requires a Message-Authenticator in the request.
			attributes.addAttribute(A.Message_Authenticator);

			//read the user name and passcode from the console
			System.out.print("User: ");
			password="";
			name="";
			try
				{
					int ch;
					// Reads up to a newline or end of input. Each byte becomes one char, so a
					// trailing '\r' or multi-byte input is kept byte by byte.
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

			// User-Name is set here because authenticate() gives EAPMD5Client only the password
			// bytes and this list.
			attributes.addAttribute(A.User_Name,RADIUSClient.getBytes(name));

			authenticate(ra,name,password,attributes);

			attributes=ra.getAttributes();

			System.out.println(attributes);

			ra=null;
	}	


	public RADIUSClient getAuthClient(int to)
	{
		try
		{
			// Keeps one client per instance. Later calls reset() it, and their timeout argument is
			// ignored.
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
	  Authenticate the user's password with EAP-MD5.
	*/
	public int authenticate(RADIUSClient ra,String un,String pw, AttributeList attributes)
		{
			// Returns 2 on success and 3 on rejection, mirroring Access-Accept and Access-Reject.
			// It returns 0 on an EAPException.
			int ret=0;
			try
				{
					EAPMD5Client eapc=new EAPMD5Client(ra,attributes);

					// getBytes() uses the platform default charset, not the UTF-8 set on the
					// client.
					boolean resu=eapc.authenticate(pw.getBytes());

					if (!resu) return 3;
					else return 2;

				}//end try for eap stuff
			catch(EAPException e)
				{
					e.printStackTrace();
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
