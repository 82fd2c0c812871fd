/*
 * Factory that hands the RADIUS server a new PlainProxyImpl each time createProxyImpl is called.
 */
package com.belnovia.radius.authserver;

import com.theorem.radserver3.ProxyImpl;
import com.theorem.radserver3.ProxyImplFactory;

public class MakeProxy implements ProxyImplFactory {
   public MakeProxy() {
      super();
   }

   public ProxyImpl createProxyImpl() {
      return new PlainProxyImpl();
   }
}
