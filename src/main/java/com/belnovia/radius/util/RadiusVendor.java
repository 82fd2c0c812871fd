/*
 * Builds, when the class loads, name-to-number and number-to-name tables for the Ascend, Cisco and
 * Microsoft vendor attributes. It reads each vendor class's public fields by reflection. The
 * forward maps keep the order getFields returned and drop the VENDORID entry and some Cisco
 * AV-pair names. The reverse maps keep every field. Getters return the live shared maps, and the
 * by-id lookups return null for any other vendor id.
 */
package com.belnovia.radius.util;

import com.theorem.radserver3.Ascend;
import com.theorem.radserver3.Cisco;
import com.theorem.radserver3.Microsoft;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RadiusVendor {
    /**
     * Vendor display names in fixed order; the same three strings key vendorIdMap.
     */
    public static final List<String> vendorList = new ArrayList<String>(3);
    public static final Map<String,Integer> vendorIdMap = new HashMap<String,Integer>();
    public static final Map<Integer,String> vendorReverseIdMap = new HashMap<Integer, String>();
    public static final Map<String,Integer> ascendAttribs = new LinkedHashMap<String,Integer>();
    public static final Map<String,Integer> ciscoAttribs = new LinkedHashMap<String,Integer>();
    public static final Map<String,Integer> microsoftAttribs = new LinkedHashMap<String,Integer>();
    public static final Map<Integer,String> reverseAscendAttribs = new HashMap<Integer,String>();
    public static final Map<Integer,String> reverseCiscoAttribs = new HashMap<Integer,String>();
    public static final Map<Integer,String> reverseMicrosoftAttribs = new HashMap<Integer,String>();

    static {
        vendorList.add("Ascend");
        vendorList.add("Cisco");
        vendorList.add("Microsoft");
        vendorIdMap.put("Ascend",Ascend.VENDORID);
        vendorIdMap.put("Cisco",Cisco.VENDORID);
        vendorIdMap.put("Microsoft",Microsoft.VENDORID);
        vendorReverseIdMap.put(Ascend.VENDORID,"Ascend");
        vendorReverseIdMap.put(Cisco.VENDORID,"Cisco");
        vendorReverseIdMap.put(Microsoft.VENDORID,"Microsoft");
        // Every public field of the class is read, VENDORID included, so each one must hold a
        // value getInt can widen to int or class initialisation fails.
        Field[] fields = Ascend.class.getFields();
        try {
            for( Field f : fields ) {
                // The fields are static, so the object argument passed to getInt is ignored.
                ascendAttribs.put( f.getName(), f.getInt( Ascend.class ) );
                // When two names share a number, the later field read wins in the reverse map.
                reverseAscendAttribs.put( f.getInt( Ascend.class ),f.getName() );
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked, which surfaces as a failure to initialise this class.
            throw new RuntimeException( e.getMessage(),e );
        }

        fields = Cisco.class.getFields();
        try {
            for( Field f : fields ) {
                ciscoAttribs.put( f.getName(), f.getInt( Cisco.class ) );
                reverseCiscoAttribs.put( f.getInt( Cisco.class ),f.getName() );
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException( e.getMessage(),e );
        }

        fields = Microsoft.class.getFields();
        try {
            for( Field f : fields ) {
                microsoftAttribs.put( f.getName(), f.getInt( Microsoft.class ) );
                reverseMicrosoftAttribs.put( f.getInt( Microsoft.class ),f.getName() );
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException( e.getMessage(),e );
        }
        // Removed from the forward maps only; each reverse map still maps the vendor's own id
        // number to "VENDORID" unless a later field shares that number.
        ascendAttribs.remove("VENDORID");
        ciscoAttribs.remove("VENDORID");
        microsoftAttribs.remove("VENDORID");
        // Don't use these
        ciscoAttribs.remove("avpair");
        // The reverse Cisco map still resolves the numbers of these removed names.
        ciscoAttribs.remove("cisco_avpair");
        ciscoAttribs.remove("ciscoav");
    }

    /**
     * The live static map is returned, so a caller's edits are seen by every other user.
     */
    public static Map<String, Integer> getAscendAttribs() {
        return ascendAttribs;
    }

    public static Map<String, Integer> getCiscoAttribs() {
        return ciscoAttribs;
    }

    public static Map<String, Integer> getMicrosoftAttribs() {
        return microsoftAttribs;
    }

    /**
     * Case labels compile only because each VENDORID is a compile-time constant; an unknown id
     * gets null, so callers must check.
     */
    public static Map<String, Integer> getVendorAttributes(int vendor_id) {
        switch ( vendor_id ) {
            case Ascend.VENDORID:
                return ascendAttribs;
            case Cisco.VENDORID:
                return ciscoAttribs;
            case Microsoft.VENDORID:
                return microsoftAttribs;
        }
        return null;
    }

    public static Map<Integer, String> getReverseAscendAttribs() {
        return reverseAscendAttribs;
    }

    public static Map<Integer, String> getReverseCiscoAttribs() {
        return reverseCiscoAttribs;
    }

    public static Map<Integer, String> getReverseMicrosoftAttribs() {
        return reverseMicrosoftAttribs;
    }

    /**
     * Same null-for-unknown rule as getVendorAttributes.
     */
    public static Map<Integer, String> getReverseVendorAttributes(int vendor_id) {
        switch ( vendor_id ) {
            case Ascend.VENDORID:
                return reverseAscendAttribs;
            case Cisco.VENDORID:
                return reverseCiscoAttribs;
            case Microsoft.VENDORID:
                return reverseMicrosoftAttribs;
        }
        return null;
    }
}
