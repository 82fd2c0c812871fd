package com.belnovia.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional DES crypt(3).
 */
public class jcrypt {
    private jcrypt() {}

    /**
     * @param salt the first two characters are the salt
     */
    public static String crypt(String salt, String text) {
        return UnixCrypt.crypt(text, salt.length() > 2 ? salt.substring(0, 2) : salt);
    }
}
