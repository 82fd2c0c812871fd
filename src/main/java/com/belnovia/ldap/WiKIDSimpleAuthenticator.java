/*
 * Gives ApacheDS a "simple" bind authenticator that accepts a bind only when the name contains
 * domain= and WiKIDLdapClient accepts the passcode. authenticate reads the credentials and the
 * principal from the JNDI environment of the server context and turns the credentials into a
 * passcode string. For a name that qualifies, it builds a fresh client, runs the check and closes
 * the client. A result of 1 yields an LdapPrincipal at SIMPLE level, and every other path ends in
 * LdapAuthenticationException. A single WiKIDLdapClient, made in the constructor, serves every
 * call.
 */
package com.belnovia.ldap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.directory.server.core.authn.AbstractAuthenticator;
import org.apache.directory.server.core.authn.LdapPrincipal;
import org.apache.directory.server.core.jndi.ServerContext;
import org.apache.directory.shared.ldap.aci.AuthenticationLevel;
import org.apache.directory.shared.ldap.exception.LdapAuthenticationException;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.directory.shared.ldap.util.ArrayUtils;
import org.apache.log4j.Logger;

public class WiKIDSimpleAuthenticator extends AbstractAuthenticator
{
    private static final Logger log = Logger.getLogger(WiKIDSimpleAuthenticator.class);

    private static final Collection USERLOOKUP_BYPASS;

    static
    {
        Set c = new HashSet();
        c.add( "authenticationService" );
        c.add( "authorizationService" );
        c.add( "oldAuthorizationService" );
        c.add( "schemaService" );
        c.add( "subentryService" );
        c.add( "operationalAttributeService" );
        c.add( "eventService" );
        // Wrapped as unmodifiable, so any later add or remove throws
        // UnsupportedOperationException.
        USERLOOKUP_BYPASS = Collections.unmodifiableCollection( c );
    }

    /**
     * Made once per authenticator; each check rebuilds its wClient and closes it afterwards.
     */
    private WiKIDLdapClient wlc = null;
    
    /**
     * Creates an instance
     */
    public WiKIDSimpleAuthenticator()
    {
        // Registers this authenticator under the "simple" mechanism name.
        super( "simple" );
        log.info("WiKIDSimpleAuthenticator() called!");
        wlc = new WiKIDLdapClient();
    }

    /**
     * Checks the bind credentials of a principal containing a domain= component
     * against the WiKID server.
     */
    public LdapPrincipal authenticate( LdapDN ldapdn, ServerContext ctx ) throws NamingException
    {
        log.info("authenticate() called!");

        // get the context
        Hashtable env = ctx.getEnvironment();
        
        // walk the keys
        Iterator it = env.keySet().iterator();
        while (it.hasNext())
        {
            String element = (String)it.next();
        }

        // get the server code from server.xml
        Object servercode = env.get("wikid.servercode");
        // A missing servercode is only logged; whether the server check runs depends on domain= in
        // the name.
        if (servercode == null)
        {
            log.info("wikid.servercode not defined in server.xml ... hope there is a domain= component to the DN ...");
        }

        // password
        Object creds = env.get( "java.naming.security.credentials" );
        String passcode = null;
        // Null credentials become an empty passcode. A String is used directly and also turned
        // into bytes with the platform charset. A byte array is decoded with the platform charset.
        // Any other type leaves the passcode null.
        if ( creds == null )
        {
            creds = ArrayUtils.EMPTY_BYTE_ARRAY;
            passcode = "";
        }
        else if ( creds instanceof String )
        {
            passcode = (String)creds;
            creds = ( ( String ) creds ).getBytes();
        }
        else if ( creds instanceof byte[] )
        {
            passcode = new String((byte[])creds);
        }
        
        log.debug("credentials: " + creds + " of type: " + creds.getClass().getName());

        // this check should not fail ... this is an internal variable, not user-supplied
        if ( ! env.containsKey( "java.naming.security.principal" ) )
        {
            log.warn("no security principal found in context");
            throw new LdapAuthenticationException();
        }

        
        // fetching from environment context
        log.debug("extracting security principal from context");

        // This value is only tested for null; the principal that is actually used is the raw
        // environment string read next.
        String principal = ctx.getNameInNamespace();
        if (principal == null)
        {
            log.warn("security principal was empty!");
            throw new LdapAuthenticationException();
        }
        log.debug("principal: " + principal);
        
        // fetching again from environment context
        log.debug("(again?) extracting security principal from jndi context");
        principal = (String) env.get( "java.naming.security.principal" );
        log.debug("principal: " + principal);

        // parse the principal as a DN
        LdapDN dn = new LdapDN(principal);
        log.debug("principalDn: " + dn);

        // Check WiKID-controlled echostring
        if (principal.indexOf("domain=") != -1)
        {
            log.info("attempting WiKID auth check of '" + principal + "' ...");
            try
            {
                log.debug("creating new object ...");
                wlc.createWClient();
                
                log.debug("authenticating ...");
                int result = wlc.authenticate(principal, passcode);
                log.info("done authenticating, result = " + result);
                
                // Any result other than 1 falls through to the rejection at the end.
                if (result == 1)
                {
                    log.info("auth passed!");
                    // if the credentials were good, save and return the proper principal so the proper authz can be done
                    LdapPrincipal lp = createLdapPrincipal( principal, AuthenticationLevel.SIMPLE );
                    return lp;
                }
            }
            catch (Exception ex)
            {
                // An exception is logged and the bind is rejected instead of passing the exception
                // up.
                log.warn("failed WiKID auth check: " + ex);
                ex.printStackTrace();
                ex.printStackTrace(System.out);
            }
            finally
            {
                // Runs on success, failure and exception alike, so the client built for this bind
                // is closed before the method returns or throws.
                wlc.close();
            }
            log.info("finished with attempted WiKID auth check of '" + principal + " ...");
        }
        else
        {
            // Falls through to the same rejection as a failed check.
            log.info("Skipping WiKID check of non-WiKID principal:" + principal);
        }
        
        // fail everything else
        // no connection is allowed that has not passed the WiKID auth check
        throw new LdapAuthenticationException();            
    }
}
