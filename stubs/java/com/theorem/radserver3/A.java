/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Standard attribute numbers (RFC 2865, 2866, 2869, 3579); creating one registers their names for printing. */
public class A {
	public static final int User_Name = 1, User_Password = 2, CHAP_Password = 3, NAS_IP_Address = 4, NAS_Port = 5,
			Service_Type = 6, Framed_Protocol = 7, Framed_IP_Address = 8, Framed_IP_Netmask = 9, Framed_Routing = 10,
			Filter_Id = 11, Framed_MTU = 12, Framed_Compression = 13, Login_IP_Host = 14, Login_Service = 15,
			Login_TCP_Port = 16, Reply_Message = 18, Callback_Number = 19, Callback_Id = 20, Framed_Route = 22,
			Framed_IPX_Network = 23, State = 24, Class = 25, Vendor_Specific = 26, Session_Timeout = 27,
			Idle_Timeout = 28, Termination_Action = 29, Called_Station_Id = 30, Calling_Station_Id = 31,
			NAS_Identifier = 32, Proxy_State = 33, Login_LAT_Service = 34, Login_LAT_Node = 35, Login_LAT_Group = 36,
			Framed_AppleTalk_Link = 37, Framed_AppleTalk_Network = 38, Framed_AppleTalk_Zone = 39,
			Acct_Status_Type = 40, Acct_Delay_Time = 41, Acct_Input_Octets = 42, Acct_Output_Octets = 43,
			Acct_Session_Id = 44, Acct_Authentic = 45, Acct_Session_Time = 46, Acct_Input_Packets = 47,
			Acct_Output_Packets = 48, Acct_Terminate_Cause = 49, Acct_Multi_Session_Id = 50, Acct_Link_Count = 51,
			Acct_Input_Gigawords = 52, Acct_Output_Gigawords = 53, Event_Timestamp = 55, CHAP_Challenge = 60,
			NAS_Port_Type = 61, Port_Limit = 62, Login_LAT_Port = 63, Connect_Info = 77, EAP_Message = 79,
			Message_Authenticator = 80, Acct_Interim_Interval = 85, NAS_Port_Id = 87, Framed_Pool = 88,
			NAS_IPv6_Address = 95;

	public A() {
		Attribute.register(0, A.class);
	}
}
