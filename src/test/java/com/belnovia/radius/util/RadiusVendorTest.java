/*
 * Checks RadiusVendor's tables against the radserver3 vendor class constants: the vendor id by
 * name, Microsoft (311) attributes by name and by number, Cisco attributes, and null for an
 * unknown vendor.
 */
package com.belnovia.radius.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.theorem.radserver3.Cisco;
import com.theorem.radserver3.Microsoft;

import org.junit.Test;

public class RadiusVendorTest {

	@Test
	public void tablesComeFromTheVendorClasses() {
		assertEquals(Integer.valueOf(9), RadiusVendor.vendorIdMap.get("Cisco"));
		assertEquals(Integer.valueOf(Microsoft.MS_CHAP2_Response), RadiusVendor.getVendorAttributes(311).get("MS_CHAP2_Response"));
		assertEquals("MS_CHAP2_Response", RadiusVendor.getReverseVendorAttributes(311).get(Microsoft.MS_CHAP2_Response));
		assertEquals(Integer.valueOf(Cisco.Cisco_NAS_Port), RadiusVendor.getCiscoAttribs().get("Cisco_NAS_Port"));
		assertNull(RadiusVendor.getVendorAttributes(42));

		// VENDORID and the avpair aliases leave only the forward maps
		for (String n : new String[] {"VENDORID", "avpair", "cisco_avpair", "ciscoav"}) {
			assertFalse(n, RadiusVendor.getCiscoAttribs().containsKey(n));
		}
		assertFalse(RadiusVendor.getAscendAttribs().containsKey("VENDORID"));
		// The reverse Ascend map still answers 529 with VENDORID, so only the name-keyed maps drop
		// that name.
		assertEquals("VENDORID", RadiusVendor.getReverseAscendAttribs().get(529));
	}
}
