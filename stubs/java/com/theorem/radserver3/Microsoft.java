/* Stand-in for the RADIUS server/client library com.theorem.radserver3 (not served by any registry); written from its callers and RFC 2865. */
package com.theorem.radserver3;

/** Microsoft vendor attributes (RFC 2548); creating one registers their names for printing. */
public class Microsoft {
	public static final int VENDORID = 311;
	public static final int MS_CHAP_Response = 1, MS_CHAP_Error = 2, MS_CHAP_CPW_1 = 3, MS_CHAP_CPW_2 = 4,
			MS_CHAP_LM_Enc_PW = 5, MS_CHAP_NT_Enc_PW = 6, MS_MPPE_Encryption_Policy = 7, MS_MPPE_Encryption_Types = 8,
			MS_RAS_Vendor = 9, MS_CHAP_Domain = 10, MS_CHAP_Challenge = 11, MS_CHAP_MPPE_Keys = 12, MS_BAP_Usage = 13,
			MS_Link_Utilization_Threshold = 14, MS_Link_Drop_Time_Limit = 15, MS_MPPE_Send_Key = 16,
			MS_MPPE_Recv_Key = 17, MS_RAS_Version = 18, MS_Old_ARAP_Password = 19, MS_New_ARAP_Password = 20,
			MS_ARAP_PW_Change_Reason = 21, MS_Filter = 22, MS_Acct_Auth_Type = 23, MS_Acct_EAP_Type = 24,
			MS_CHAP2_Response = 25, MS_CHAP2_Success = 26, MS_CHAP2_CPW = 27, MS_Primary_DNS_Server = 28,
			MS_Secondary_DNS_Server = 29, MS_Primary_NBNS_Server = 30, MS_Secondary_NBNS_Server = 31,
			MS_ARAP_Challenge = 33;

	public Microsoft() {
		Attribute.register(311, Microsoft.class);
	}
}
