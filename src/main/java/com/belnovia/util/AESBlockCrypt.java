/*
 * Encrypts and decrypts whole byte arrays with AES/ECB/PKCS5Padding, building a fresh Cipher on
 * each call. Padding turns a 16-byte input into 32 bytes of ciphertext.
 */
package com.belnovia.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.belnovia.crypto.wCryptoException;

/**
 * AES (ECB, PKCS5 padding) with the raw key bytes (16, 24 or 32 of them).
 */
public class AESBlockCrypt {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESBlockCrypt() {}

    public static byte[] AESEncrypt(byte[] key, byte[] data) throws wCryptoException {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] AESDecrypt(byte[] key, byte[] data) throws wCryptoException {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] data) throws wCryptoException {
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(mode, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new wCryptoException("AES failed", e);
        }
    }
}
