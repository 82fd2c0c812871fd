/*
 * Factory that supplies a new UnknownNAS callback, which builds a NAS for an unrecognised client
 * from a database lookup.
 */
package com.belnovia.radius.nas;

import com.theorem.radserver3.NASCallBack;
import com.theorem.radserver3.NASCallBackFactory;

public class UnknownNASFactory implements NASCallBackFactory
	{
		public NASCallBack createNASCallBack()
			{
			return new UnknownNAS();}
	}//end UnknownNASFactory
