package com.belnovia.util;

import java.util.Base64;

/**
 * Base64 in lines of 76 characters joined by '\n'.
 */
public class B64 {
    private static final Base64.Encoder ENCODER = Base64.getMimeEncoder(76, new byte[] {'\n'});

    private B64() {}

    public static String encodeBytes(byte[] data) {
        // No newline after the last line; 57 input bytes exactly fill one 76-character line.
        return ENCODER.encodeToString(data);
    }
}
