/*
 * NAS record that adds a domain string, set once in the constructor, to the address, identifier,
 * secret and enforce flag handed to NAS.
 */
package com.belnovia.radius.nas;

import com.theorem.radserver3.NAS;

import java.net.InetAddress;

public class WikidNAS extends NAS
  {
    private String domain="";
    public WikidNAS(InetAddress address, String id,String secret, boolean enforce, String d)
      {
	super(address, id,secret,enforce);
	domain=d;
      }
    public String getDomain()
    {
    	return domain;
    }
  }
