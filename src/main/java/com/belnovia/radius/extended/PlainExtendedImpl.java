/*
 * Extended packet handler that only reports on standard output that its logs were set up, and does
 * nothing with each packet.
 */
package com.belnovia.radius.extended;

import com.theorem.radserver3.ExtendedInfo;
import com.theorem.radserver3.ExtendedPacketImpl;
import com.theorem.radserver3.LogImpl;

public class PlainExtendedImpl extends ExtendedPacketImpl
	{
		public void logs(LogImpl svrLog, LogImpl dbgLog)
			{	
				System.out.println("Extended Packet logs set up.");
			}
		
		
	/**
	 * The body is empty, so every extended packet passes through with no action.
	 */
	public void packet(ExtendedInfo ri)
		{
		}//end packet

	}//end class PlainExtendedImpl
