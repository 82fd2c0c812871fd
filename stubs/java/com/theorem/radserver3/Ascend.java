/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Ascend vendor attributes (vendor 529); creating one registers their names for printing. */
public class Ascend {
	public static final int VENDORID = 529;
	public static final int Ascend_Client_Primary_DNS = 135, Ascend_Client_Secondary_DNS = 136,
			Ascend_Session_Svr_Key = 151, Ascend_Multilink_ID = 187, Ascend_Num_In_Multilink = 188,
			Ascend_Pre_Input_Octets = 190, Ascend_Pre_Output_Octets = 191, Ascend_Pre_Input_Packets = 192,
			Ascend_Pre_Output_Packets = 193, Ascend_Maximum_Time = 194, Ascend_Disconnect_Cause = 195,
			Ascend_Connect_Progress = 196, Ascend_Data_Rate = 197, Ascend_PreSession_Time = 198,
			Ascend_PW_Lifetime = 208, Ascend_IP_Direct = 209, Ascend_PPP_VJ_Slot_Comp = 210,
			Ascend_PPP_Async_Map = 212, Ascend_IP_Pool_Definition = 217, Ascend_Assign_IP_Pool = 218,
			Ascend_Route_IP = 228, Ascend_Link_Compression = 233, Ascend_Target_Util = 234,
			Ascend_Maximum_Channels = 235, Ascend_Data_Filter = 242, Ascend_Call_Filter = 243,
			Ascend_Idle_Limit = 244, Ascend_Xmit_Rate = 255;

	public Ascend() {
		Attribute.register(529, Ascend.class);
	}
}
