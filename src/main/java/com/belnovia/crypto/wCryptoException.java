package com.belnovia.crypto;

/**
 * A failed key, encryption or decryption operation.
 */
public class wCryptoException extends Exception {
    /**
     * Exceptions are Serializable; a fixed id keeps the serial form stable.
     */
    private static final long serialVersionUID = 1L;

    public wCryptoException(String message) {
        super(message);
    }

    public wCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
