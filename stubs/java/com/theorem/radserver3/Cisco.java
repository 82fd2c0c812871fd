/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Cisco vendor attributes (vendor 9); creating one registers their names for printing. */
public class Cisco {
	public static final int VENDORID = 9;
	public static final int Cisco_AVPair = 1, avpair = 1, cisco_avpair = 1, ciscoav = 1, Cisco_NAS_Port = 2,
			h323_remote_address = 23, h323_conf_id = 24, h323_setup_time = 25, h323_call_origin = 26,
			h323_call_type = 27, h323_connect_time = 28, h323_disconnect_time = 29, h323_disconnect_cause = 30,
			h323_voice_quality = 31, h323_gw_id = 33, h323_incoming_conf_id = 35, h323_credit_amount = 101,
			h323_credit_time = 102, h323_return_code = 103, h323_prompt_id = 104, h323_time_and_day = 105,
			h323_redirect_number = 106, h323_preferred_lang = 107, h323_redirect_ip_address = 108,
			h323_billing_model = 109, h323_currency = 110, Cisco_Multilink_ID = 187, Cisco_Num_In_Multilink = 188,
			Cisco_Pre_Input_Octets = 190, Cisco_Pre_Output_Octets = 191, Cisco_Pre_Input_Packets = 192,
			Cisco_Pre_Output_Packets = 193, Cisco_Maximum_Time = 194, Cisco_Disconnect_Cause = 195,
			Cisco_Data_Rate = 197, Cisco_PreSession_Time = 198, Cisco_PW_Lifetime = 208, Cisco_IP_Direct = 209,
			Cisco_PPP_VJ_Slot_Comp = 210, Cisco_PPP_Async_Map = 212, Cisco_IP_Pool_Definition = 217,
			Cisco_Assign_IP_Pool = 218, Cisco_Route_IP = 228, Cisco_Link_Compression = 233, Cisco_Target_Util = 234,
			Cisco_Maximum_Channels = 235, Cisco_Data_Filter = 242, Cisco_Call_Filter = 243, Cisco_Idle_Limit = 244,
			Cisco_Account_Info = 250, Cisco_Service_Info = 251, Cisco_Command_Code = 252, Cisco_Control_Info = 253,
			Cisco_Xmit_Rate = 255;

	public Cisco() {
		Attribute.register(9, Cisco.class);
	}
}
