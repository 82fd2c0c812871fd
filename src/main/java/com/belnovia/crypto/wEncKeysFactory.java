package com.belnovia.crypto;

/**
 * Makes key pairs of one public-key system.
 */
public interface wEncKeysFactory {

    /** @return a fresh key pair */
    wEncKeys generatePair() throws wCryptoException;

    /**
     * @param pub the exported public key
     * @param priv the exported private key, or null for a public key alone
     */
    wEncKeys create(byte[] pub, byte[] priv) throws wCryptoException;
}
