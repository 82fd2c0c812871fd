/*
 * Factory that gives the server a new PlainExtendedImpl each time an extended packet handler is
 * requested.
 */
package com.belnovia.radius.extended;

import com.theorem.radserver3.ExtendedPacketImpl;
import com.theorem.radserver3.ExtendedPacketImplFactory;

public class MakeExtended implements ExtendedPacketImplFactory
	{
		public ExtendedPacketImpl createExtendedPacketImpl()
			{
				return new PlainExtendedImpl();
			}
	}//end MakeExtended
