/*
 * Holds the shared string constants: OpenID 2.0 mode values and message field names that
 * OpenIDInit and OPUserLogin compare against, the query parameters that link the two servlets, and
 * the fallback endpoint URL used when no properties file can be read.
 */
package com.belnovia.openid;

/**
 * Constant Class to hold the string values used throughout the code.
 */
public class OpenIDConstant {

    // OpenID applicable mode values
    public static final String ASSOCIATE = "associate";
    /**
     * OpenIDInit handles both checkid modes the same way, sending the user to the passcode form.
     */
    public static final String CHECKID_SETUP = "checkid_setup";
    public static final String CHECKID_IMMEDIATE = "checkid_immediate";
    public static final String CHECK_AUTHENTICATION = "check_authentication";
    // OpenID header entries
    public final static String HEADER_OPENID_MODE = "openid.mode";
    public final static String HEADER_OPENID_SERVER = "openid.server";
    public final static String HEADER_OPENID_RETURN_TO = "openid.return_to";
    public final static String HEADER_OPENID2_PROVIDER = "openid2.provider";
    public final static String HEADER_OPENID_NS = "openid.ns";
    public final static String HEADER_OPENID_IDENTITY = "openid.identity";
    public final static String HEADER_OPENID_CLAIMED_ID = "openid.claimed_id";
    public final static String HEADER_OPENID_REALM = "openid.realm";
    public final static String HEADER_OPENID_ASSOC_HANDLE = "openid.assoc_handle";
    public final static String HEADER_OPENID_NS_VAL = "http://specs.openid.net/auth/2.0";
    // Other applicable values
    public static final String STATUS = "status";
    public static final String FAILED = "failed";
    /**
     * Name of the query and form parameter that carries a pending request's map key.
     */
    public static final String KEY = "key";
    // OpenID Properties Information
    public static final String DEF_OPENIDENDPOINTURL = "http://localhost/server";
}
