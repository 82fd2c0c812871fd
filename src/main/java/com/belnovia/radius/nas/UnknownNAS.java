package com.belnovia.radius.nas;

import com.theorem.radserver3.A;
import com.theorem.radserver3.AttributeList;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.NAS;
import com.theorem.radserver3.NASCallBack;
import com.theorem.radserver3.NASInfo;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.radius.access.SimpleDBAccess;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Called for packets from a NAS the server does not know. It looks up that NAS's secret and domain
 * by source address and registers a WikidNAS, or returns null to drop the packet.
 */
public class UnknownNAS extends NASCallBack
	{
	    static Logger logger = Logger.getLogger(UnknownNAS.class);
		LogImpl dbg,svr;

		/**
		 * Must run before unknownNAS(), which writes to both logs without checking for null.
		 */
		public void logs(LogImpl svrLog, LogImpl dbgLog)
			{
				dbg=dbgLog;
				svr=svrLog;
				logger.debug("NASCallBack logs set up.");
			}
	
		public NAS unknownNAS(NASInfo ri)
			{
				InetAddress source=ri.getSourceAddress();

				//Get the request attributes from the nasinfo object - part of the nas packet
				AttributeList inList=ri.getRequestAttributeList();
				//extract the source ip address and source identifier from it
				InetAddress sourceIP=inList.getIPAttribute(A.NAS_IP_Address);
				// Falls back to the packet's source address when NAS-IP-Address is absent.
				if(sourceIP==null)
				  {
				    sourceIP=source;
				  }

				
				String sourceID=inList.getStringAttribute(A.NAS_Identifier);
				String sourceIPName=sourceIP.getHostAddress();
				
				if(sourceID==null)
				  {sourceID="";}
				
				String msg="UnknownNAS: NAS packet from "+sourceIPName;
				svr.write(msg);
				dbg.write(msg);
				System.out.println(msg);


				
				String newSecret="";
				String newDomain="";
				Connection conn=null;
				try
				  {
				    SimpleDBAccess db=new SimpleDBAccess("org.postgresql.Driver","jdbc:postgresql://127.0.0.1:5432/wikid","wikidradserver","CHANGE_ME");
				    conn=PooledConnectionManager.getConnection();
				
				    Statement stat=conn.createStatement();
				    ResultSet hostinfo=null;
				    try {
					String pAdd=source.getHostAddress();
				      // The lookup keys on the packet's source address, not on the NAS-IP-Address
				      // attribute.
				      hostinfo=db.select(stat,"select secret,domain from radius_nc_view where ip='"+pAdd+"'");
				    }
				    catch(Exception hnp) {System.out.println("A host of null pointers "+hnp);return null;}
				    // Only the first matching row is used.
				    if(hostinfo.next())
				      {
					newSecret=hostinfo.getString("secret");
					newDomain=hostinfo.getString("domain");
				      } 
				    else return null; //no NAS row: drop the packet
				    db=null;
				  }//END TRY
				catch(Exception sqlE)
					{
						System.out.println("SQL exception: "+sqlE);
						return null;
					}//end catch		
				finally
				  {
				    // Runs on every path, including the early returns, so the pooled connection is
				    // always handed back.
				    PooledConnectionManager.closeConnection(conn);
				  }
				//Create a new NAS with the parsed IPs and the looked-up secret and domain
				WikidNAS n=new WikidNAS(source,sourceIPName,newSecret.trim(),false,newDomain.trim());

				svr.write("Creating a new nas for "+sourceIP);

				//store it away; failing to do so indicates trouble
				try
					{
						// If registration fails, the packet is dropped rather than answered with
						// an unregistered NAS.
						ri.addNAS(n);
					}
				catch(Exception e)
					{
					  svr.write("Unexpected inability to add this new NAS to the server."+e);
					  return null;
					}

				return n;
 			}
		
 
 
	}//end callback
