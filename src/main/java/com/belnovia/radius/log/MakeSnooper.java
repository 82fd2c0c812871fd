/*
 * Factory that returns a new PlainSnoopImpl, which prints each received datagram, whenever a snoop
 * handler is requested.
 */
package com.belnovia.radius.log;

import com.theorem.radserver3.SnoopImpl;
import com.theorem.radserver3.SnoopImplFactory;

public class MakeSnooper implements SnoopImplFactory
	{

		public SnoopImpl createSnoopImpl()
			{
				return new PlainSnoopImpl();
			}
	}//end MakeSnooper
