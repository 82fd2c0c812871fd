package com.belnovia.util;

import java.util.Hashtable;

/**
 * String helpers.
 */
public class stringUtils {
    private stringUtils() {}

    /**
     * Reads '&amp;'-separated key=value pairs into a table; a pair without '=' maps the key to "".
     * Null gives an empty table.
     */
    public static Hashtable<String, String> toHash(String text) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        if (text == null)
            return h;
        for (String pair : text.split("&")) {
            // Skips the empty piece from "&&" or a leading '&'.
            if (pair.length() == 0)
                continue;
            // Only the first '=' splits, so "a=b=c" maps a to "b=c"; a repeated key keeps its last
            // value.
            int eq = pair.indexOf('=');
            if (eq == -1)
                h.put(pair, "");
            else
                h.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return h;
    }
}
