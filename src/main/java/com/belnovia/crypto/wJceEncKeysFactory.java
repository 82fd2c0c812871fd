/*
 * Builds wEncKeys pairs on a JCE public-key algorithm, either freshly generated or rebuilt from
 * exported bytes. Each pair's session key is 16 random bytes (an AES-128 key) encrypted with the
 * public key under the configured transformation and opened again with the private key. For
 * RSA-2048 the key block is 256 bytes, so a package is 4 + 256 bytes followed by the AES
 * ciphertext.
 */
package com.belnovia.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Keys of a JCE public-key algorithm (e.g. RSA with "RSA/ECB/PKCS1PADDING"); public keys are
 * exported X.509-encoded, private keys PKCS#8-encoded.
 */
public class wJceEncKeysFactory implements wEncKeysFactory {
    /**
     * Name given to both KeyPairGenerator and KeyFactory; it has to match the algorithm the
     * transformation works with.
     */
    private final String keyalg;
    private final String transformation;
    /**
     * Passed to KeyPairGenerator.initialize, so it is used only by generatePair and not by create.
     */
    private final int keysize;

    public wJceEncKeysFactory(String keyalg, String transformation, int keysize) {
        this.keyalg = keyalg;
        this.transformation = transformation;
        this.keysize = keysize;
    }

    public wEncKeys generatePair() throws wCryptoException {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyalg);
            kpg.initialize(keysize);
            KeyPair kp = kpg.generateKeyPair();
            return new JceKeys(kp.getPublic(), kp.getPrivate());
        } catch (GeneralSecurityException e) {
            throw new wCryptoException("Could not generate " + keyalg + " keys", e);
        }
    }

    public wEncKeys create(byte[] pub, byte[] priv) throws wCryptoException {
        try {
            KeyFactory kf = KeyFactory.getInstance(keyalg);
            // Null or malformed bytes make the key spec or KeyFactory throw, and the
            // RuntimeException catch turns those into wCryptoException too. A null priv gives a
            // public-only pair, whose unpackagePayload refuses.
            return new JceKeys(kf.generatePublic(new X509EncodedKeySpec(pub)),
                    priv == null ? null : kf.generatePrivate(new PKCS8EncodedKeySpec(priv)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new wCryptoException("Not a " + keyalg + " key", e);
        }
    }

    /**
     * An inner (non-static) class, so that run can read the enclosing factory's transformation.
     */
    private class JceKeys extends wEncKeys {
        private final PublicKey pub;
        private final PrivateKey priv;

        JceKeys(PublicKey pub, PrivateKey priv) {
            this.pub = pub;
            this.priv = priv;
        }

        protected byte[][] newSessionKey() throws wCryptoException {
            byte[] aesKey = new byte[16];
            new SecureRandom().nextBytes(aesKey);
            return new byte[][] {aesKey, run(Cipher.ENCRYPT_MODE, pub, aesKey)};
        }

        protected byte[] openSessionKey(byte[] keyBlock) throws wCryptoException {
            return run(Cipher.DECRYPT_MODE, priv, keyBlock);
        }

        /**
         * A new Cipher is made on each call, so a pair holds no cipher state between operations.
         */
        private byte[] run(int mode, java.security.Key key, byte[] data) throws wCryptoException {
            try {
                Cipher c = Cipher.getInstance(transformation);
                c.init(mode, key);
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new wCryptoException(transformation + " failed", e);
            }
        }

        public byte[] exportPubKey() {
            return pub.getEncoded();
        }

        public byte[] exportPrivKey() {
            return priv == null ? null : priv.getEncoded();
        }
    }
}
