/*
 * Writes a TACACS+ configuration file from the newest current code of each user, together with the
 * shared secret. The file starts with a header holding the key, then the contents of tacacs.local.
 * Then comes one block per user, each ending with the contents of tacacs.user. Both include files
 * are cached in static fields and reread only when their length or modification time changes. The
 * secret is looked up once through getTacacsSecret and kept in a static field.
 */
package com.belnovia.tacacs;

import com.belnovia.util.Config;
import com.belnovia.util.jcrypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TacPlusWriter {
	
	private static final Logger logger = Logger.getLogger(TacPlusWriter.class);
	
	/**
	 * "UNSET" marks that no lookup has finished yet; after a lookup the field holds the secret, or
	 * null if no host of the queried type exists.
	 */
	private static String tacacsSecret = "UNSET";
	
	/**
	 * Length and modification time of the last tacacs.local that was read, compared on each call
	 * to decide whether globalIncludeContents can be reused.
	 */
	private static long globalIncludeFileSize = 0;
	private static long globalIncludeFileDate = 0;
	private static String globalIncludeContents = "";
	
	/**
	 * The same cache as above, for tacacs.user.
	 */
	private static long userIncludeFileSize = 0;
	private static long userIncludeFileDate = 0;
	private static String userIncludeContents = "";

	
	/**
	 * getGlobalIncludeContents() returns a cached string for performance that contains
	 * the contents of the GlobalInclude file (tacacs.local).
	 * We cache the contents by checking the length and modified date of the file.
	 */
	private static String getGlobalIncludeContents() {
		
		StringBuffer sb = new StringBuffer("# --- tacacs.local included content begin ---\n");
		
		try {
			
			File includeFile = new File(Config.getValue("BASEPATH") + "private/tacacs.local");
			
			if (includeFile.exists() && includeFile.canRead()) {
		
				// Unchanged length and modification time mean the cached text is still valid, so
				// the file is not read again.
				if (globalIncludeFileSize == includeFile.length() && globalIncludeFileDate == includeFile.lastModified() ) {
					return globalIncludeContents;				
				}
				
				globalIncludeFileSize = includeFile.length();
				globalIncludeFileDate = includeFile.lastModified();
					
				BufferedReader br = new BufferedReader(new FileReader(includeFile));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				br.close();
			}
			
		} catch (FileNotFoundException e) {
			logger.error(e,e);
		} catch (IOException e) {
			logger.error(e,e);
		}
		
		// When the file is absent or unreadable, the result holds only the begin and end marker
		// lines.
		sb.append("# --- tacacs.local included content end ---\n\n");
		globalIncludeContents = sb.toString();
		return globalIncludeContents;
	}
	
	/**
	 * getuserIncludeContents() returns a cached string for performance that contains
	 * the contents of the UserInclude file template (tacacs.user).
	 * We cache the contents by checking the length and modified date of the file.
	 */
	private static String getuserIncludeContents() {
		
		StringBuffer sb = new StringBuffer("\t# --- tacacs.user included content begin ---\n");
		
		try {
			
			File includeFile = new File(Config.getValue("BASEPATH") + "private/tacacs.user");
			
			if (includeFile.exists() && includeFile.canRead()) {
		
				if (userIncludeFileSize == includeFile.length() && userIncludeFileDate == includeFile.lastModified() ) {
					return userIncludeContents;				
				}
				
				userIncludeFileSize = includeFile.length();
				userIncludeFileDate = includeFile.lastModified();
					
				BufferedReader br = new BufferedReader(new FileReader(includeFile));
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
				br.close();
			}
			
		} catch (FileNotFoundException e) {
			logger.error(e,e);
		} catch (IOException e) {
			logger.error(e,e);
		}
		
		// getuserIncludeContents is called once per user block, so the cache check saves a file
		// read for every user after the first.
		sb.append("\t# --- tacacs.user included content end ---\n");
		userIncludeContents = sb.toString();
		return userIncludeContents;
	}
	
	
	public static void write(String filename, Connection con, String secret) {	    
	    
	    // A null secret means getTacacsSecret found no matching client row, so no file is written.
	    if (secret == null) {
	        //we don't actually have a tacacs client with the correct settings!
	        return;
	    }
	    
		try (Statement stmt = con.createStatement()) {
			File outputFile = new File(filename);
			// Rows come newest first by id_curr_codes, which the loop below relies on to keep only
			// the first row per user.
			String sql = "select userid,code from curr_codes, usermap where curr_codes.id_devicemap=usermap.id_devicemap order by id_curr_codes DESC";
			ResultSet rs = stmt.executeQuery(sql);
			if(!outputFile.exists()) {
				outputFile.createNewFile();
			}
			if(!outputFile.canWrite()) {
				System.out.println("Can't write tacacs file!");
				throw new java.io.IOException("Can't write tacacs file!");
			}			
			// FileWriter truncates an existing file, so the whole configuration is rewritten on
			// each call.
			FileWriter fw = new FileWriter(outputFile);
			
			writeHeader(fw, secret);			
			
			fw.write(getGlobalIncludeContents());
			
			
			List<String> writtenUserIDs = new ArrayList<String>();
			while (rs.next()) {
				// userid is trimmed before the duplicate check, so IDs that differ only by padding
				// count as one user.
				String userid = rs.getString("userid").trim();
				
				if (writtenUserIDs.contains(userid)) { // since we're ordering by newest first, the first record we get will be the newest code
					continue;
				}
				writtenUserIDs.add(userid);
				
				String code = rs.getString("code").trim();
				fw.write("user = " + userid + " { \n");
				fw.write("\tchap = cleartext \"" + code + "\"\n");
				fw.write("\tpap = cleartext \"" + code + "\"\n");
				fw.write("\tarap = cleartext \"" + code + "\"\n");
				// The login line uses the DES crypt of the code from jcrypt, with the userid as
				// the first argument.
				fw.write("\tlogin = des " + jcrypt.crypt(userid,code) + "\n");
				
				fw.write(getuserIncludeContents());
				
				fw.write("}\n\n");
			}
			fw.write("\n#End of generated config file.\n");
			fw.close();
		} catch (Exception e) {
			// Any failure, including the unwritable-file IOException above, is printed and not
			// rethrown, so callers get no signal and the file may be left partly written.
			e.printStackTrace();
		}
	}
	private static void writeHeader(FileWriter fw, String secret) throws IOException {
		fw.write(
				"# This file is dynamically written by the WiKID server\n" +
				"# manual changes to this file will be overwritten almost immediately\n" +
				"# You may place content you wish included in this file in "+Config.getValue("BASEPATH") + "private/tacacs.local"+ 
				"\n\n" +
				"key = \"" + secret + "\"\n" +
				"accounting file = " + Config.getValue("BASEPATH") + "log/tacacs.accounting.log" +
				"\n\n" )  ;		
			}

	public static String getTacacsSecret(Statement stmt) {	    
	    // Once any lookup has completed, even one that found nothing, the cached value is returned
	    // without querying again.
	    if (!"UNSET".equals(tacacsSecret)) {
	        return tacacsSecret;
	    }
	    
	    try {
    	   ResultSet rs = stmt.executeQuery("select secret from network_client, host_nc_map, host where host.id_host=host_nc_map.host and network_client.id_nc=host_nc_map.nc and host.type=3");
    	    if (rs.next()) {
    	        tacacsSecret = rs.getString("secret").trim();
    	    }
    	    else {
    	        // Storing null rather than "UNSET" means a missing client is not queried again
    	        // until restart.
    	        tacacsSecret = null;
    	    }
	    }
	    catch (Throwable t) {
	        // On an exception the field keeps "UNSET", so the next call tries the query again.
	        logger.error(t,t);
	    }
	    
	    return tacacsSecret;
	    
	}

}
