/*
 * Helpers for servlet-style parameter maps whose values may be a String or a String[]: a shallow
 * copy, a single-value lookup, and a builder for URL-encoded query strings.
 */
package com.belnovia.server;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryStringUtils {
	/**
	 * Copies keys and value references into a new HashMap, so String[] values stay shared with the
	 * source map.
	 */
	public static Map clone(Map paramMap) {
		Iterator itr = paramMap.keySet().iterator();
		Map newMap = new HashMap();
		while (itr.hasNext()) {
			Object key = itr.next();
			newMap.put(key, paramMap.get(key));
		}
		return newMap;
	}
	
	public static String getParam(Map requestParamMap, String key) {
		Object got = requestParamMap.get(key);
		if (null == got)
			return null;
		
		if (got instanceof String)
			return (String)got;
		
		String[] x = (String[])got;
		
		// For an array value only the first element is returned.
		return x[0];
	}
	
	public static String buildQueryString(Map paramMap) {
		String qs = "";
		Iterator itr = paramMap.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String)itr.next();
			String encKey = URLEncoder.encode(key);
			Object valsObj = paramMap.get(key);
			String [] values;
			if (valsObj instanceof String) {
				values = new String[1];
				values[0] = (String)valsObj;
			}
			else
				values = (String[])valsObj;
			
			for(int i = 0; i < values.length; i++) {
				if (0 < qs.length()) {
					qs += "&";
				}
				// Each value becomes its own pair in the map's iteration order; a→{"1","2"} and
				// b→"x y" give a=1, a=2 and b=x+y joined by '&'.
				qs += encKey + "=" + URLEncoder.encode(values[i]);
			}
		}
		return qs;
	}		
}
