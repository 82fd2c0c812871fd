/*
 * Packet snooper that prints each received datagram's type and a byte dump of its contents to
 * standard output.
 */
package com.belnovia.radius.log;

import com.theorem.misc.ByteIterator;
import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.SnoopImpl;

import java.net.DatagramPacket;

public class PlainSnoopImpl extends SnoopImpl
	{
		public void logs(LogImpl svrLog, LogImpl dbgLog)
			{	
				System.out.println("SnoopImpl logs set up.");
			}
		
		public void packet(int type, DatagramPacket DP)
			{
				System.out.println("SnoopImpl: packet: Packet arrived of type "+type);
				// getData returns the whole receive buffer, which can be longer than the packet,
				// so the dump is bounded by getLength().
				ByteIterator ip=new ByteIterator(DP.getData(),false);
				System.out.println("Packet Contents:\n"+ip.dump(0,DP.getLength()));
			}
	}//end
