/*
 * A proxy hook that leaves requests and responses unchanged, because both change methods return at
 * once. It stores the logs passed to logs and a realm table, and neither is read here.
 */
package com.belnovia.radius.authserver;

import com.theorem.radserver3.LogImpl;
import com.theorem.radserver3.ProxyImpl;
import com.theorem.radserver3.ProxyInfo;

import java.util.Hashtable;

public class PlainProxyImpl extends ProxyImpl {
   LogImpl dbg;
   LogImpl svr;
   Hashtable realmMap = new Hashtable();

   PlainProxyImpl() {
     // The repeated def key replaces its first entry, so the table holds two keys.
     realmMap.put("abc","localserver");
     realmMap.put("def","localserver");
     realmMap.put("def","localserver");
   }

   public void logs(LogImpl svrLog,LogImpl dbgLog) {
     dbg = dbgLog;
     svr = svrLog;
   }

   public void changeRequest(ProxyInfo pi) {

      return;
   }

   public void changeResponse(ProxyInfo pi) {
      return;
   }
}
