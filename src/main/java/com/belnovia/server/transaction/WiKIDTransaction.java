package com.belnovia.server.transaction;

public interface WiKIDTransaction {
	// Transaction Types
    public static final int PING 			= 0x0;
    public static final int CONNECT			= 0x01;
    public static final int VERIFY 			= 0x02;
    public static final int DOMAINS			= 0x03;
    public static final int REGUSER			= 0x04;
    public static final int FINDUSERBYNAME	= 0x05;
    public static final int UPDATEUSER		= 0x06;
    public static final int DELETEUSER      = 0x07;
    public static final int REGCALLBACK		= 0x08;
    public static final int INVALIDTX		= 0x09;
    public static final int PREREGUSER		= 0x0A;
    public static final int ADDPREREG        = 0x0B;
    public static final int REPORTDATA      = 0x0C;
    public static final int DELETEDEVICE	= 0x0D;
    public static final int LISTUSERS	    = 0x0E;
    public static final int LISTREGCODES    = 0x0F;
    
    public static final String RESULT_ACCEPT 		= "ACCEPT";
    public static final String RESULT_REJECT 		= "REJECT";
    public static final String RESULT_VALID 		= "VALID";		// password is valid
    public static final String RESULT_INVALID		= "INVALID";	// password is invalid
    public static final String RESULT_SUCESS 		= "SUCESS";
    public static final String RESULT_SUCCESS 		= "SUCESS";		// same value as RESULT_SUCESS
    public static final String RESULT_FAILED 		= "FAILED";
    
    /**
     * Values for the ping type, separating a request from its acknowledgement.
     */
    public static final String PING_TX 				= "TX";			// ping type=tx
    public static final String PING_ACK 			= "ACK";		// ping type=ack
    

		
	/**
	 * This method renders this transaction as xml
	 * @return String The XML representing this object
	 */
	public String toXml();


}
