package com.belnovia.util;

/**
 * Small helpers for the server.
 */
public class wUtil {
    private static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private wUtil() {}

    /**
     * @return n in base 62 (digits, then upper, then lower case letters), read as unsigned
     */
    public static String b62(long n) {
        StringBuilder sb = new StringBuilder();
        // The do-while makes 0 give "0" rather than an empty string.
        do {
            // Unsigned arithmetic keeps negative inputs from giving negative indexes; -1 is read
            // as 2^64-1.
            sb.append(B62.charAt((int) Long.remainderUnsigned(n, 62)));
            n = Long.divideUnsigned(n, 62);
        } while (n != 0);
        return sb.reverse().toString();
    }
}
