package com.belnovia.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional DES crypt(3).
 */
public class jcrypt {
    private jcrypt() {}

    private static final String SALT_CHARS = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * @param salt the first two characters are the salt; a missing one or one outside
     *             [./0-9A-Za-z] is mapped onto that alphabet, so the hash starts with the salt used
     */
    public static String crypt(String salt, String text) {
        char[] s = new char[2];
        for (int i = 0; i < 2; i++) {
            // A salt shorter than two characters is padded with '.'.
            char c = i < salt.length() ? salt.charAt(i) : '.';
            // A character outside the alphabet is folded onto it by its code mod 64, e.g. '!' (33)
            // becomes 'V'.
            s[i] = SALT_CHARS.indexOf(c) < 0 ? SALT_CHARS.charAt(c % 64) : c;
        }
        return UnixCrypt.crypt(text, new String(s));
    }
}
