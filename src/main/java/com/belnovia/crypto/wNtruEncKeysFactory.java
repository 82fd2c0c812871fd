/*
 * Builds wEncKeys pairs on BouncyCastle's NTRU KEM with one fixed parameter set. Encapsulating
 * against the public key yields a shared secret and its encapsulation. The secret becomes the AES
 * key and the encapsulation becomes the package's key block, which the private key's holder turns
 * back into the same secret. Imported keys and incoming key blocks are checked against the set's
 * byte sizes before use.
 */
package com.belnovia.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.pqc.crypto.ntru.NTRUKEMExtractor;
import org.bouncycastle.pqc.crypto.ntru.NTRUKEMGenerator;
import org.bouncycastle.pqc.crypto.ntru.NTRUKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.ntru.NTRUKeyPairGenerator;
import org.bouncycastle.pqc.crypto.ntru.NTRUParameters;
import org.bouncycastle.pqc.crypto.ntru.NTRUPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.ntru.NTRUPublicKeyParameters;
import org.bouncycastle.pqc.math.ntru.parameters.NTRUHPS2048509;
import org.bouncycastle.pqc.math.ntru.parameters.NTRUParameterSet;

/**
 * NTRU keys (BouncyCastle's NTRU KEM, parameter set ntruhps2048509). The KEM's shared secret is
 * the AES key of the payload.
 */
public class wNtruEncKeysFactory implements wEncKeysFactory {
    private static final NTRUParameters PARAMS = NTRUParameters.ntruhps2048509;
    /**
     * Byte sizes of the same parameter set, used for the length checks in create and
     * openSessionKey.
     */
    private static final NTRUParameterSet SIZES = new NTRUHPS2048509();

    public wEncKeys generatePair() {
        NTRUKeyPairGenerator kpg = new NTRUKeyPairGenerator();
        kpg.init(new NTRUKeyGenerationParameters(new SecureRandom(), PARAMS));
        AsymmetricCipherKeyPair kp = kpg.generateKeyPair();
        return new NtruKeys((NTRUPublicKeyParameters) kp.getPublic(), (NTRUPrivateKeyParameters) kp.getPrivate());
    }

    public wEncKeys create(byte[] pub, byte[] priv) throws wCryptoException {
        // A null or wrong-length public key is refused here instead of reaching the BouncyCastle
        // constructors.
        if (pub == null || pub.length != SIZES.ntruPublicKeyBytes())
            throw new wCryptoException("Not an NTRU public key");
        if (priv != null && priv.length != SIZES.ntruSecretKeyBytes())
            throw new wCryptoException("Not an NTRU private key");
        // A null priv gives a public-only pair; unpackagePayload refuses such a pair before
        // openSessionKey is reached.
        return new NtruKeys(new NTRUPublicKeyParameters(PARAMS, pub),
                priv == null ? null : new NTRUPrivateKeyParameters(PARAMS, priv));
    }

    private static class NtruKeys extends wEncKeys {
        private final NTRUPublicKeyParameters pub;
        private final NTRUPrivateKeyParameters priv;

        NtruKeys(NTRUPublicKeyParameters pub, NTRUPrivateKeyParameters priv) {
            this.pub = pub;
            this.priv = priv;
        }

        /**
         * Each call draws a fresh encapsulation, so each package gets its own AES key; the
         * secret's length sets the AES key size.
         */
        protected byte[][] newSessionKey() {
            SecretWithEncapsulation s = new NTRUKEMGenerator(new SecureRandom()).generateEncapsulated(pub);
            return new byte[][] {s.getSecret(), s.getEncapsulation()};
        }

        protected byte[] openSessionKey(byte[] keyBlock) throws wCryptoException {
            // The key block comes from the caller's package, so one of the wrong size is refused
            // here with wCryptoException.
            if (keyBlock.length != SIZES.ntruCiphertextBytes())
                throw new wCryptoException("Bad NTRU key block length: " + keyBlock.length);
            return new NTRUKEMExtractor(priv).extractSecret(keyBlock);
        }

        public byte[] exportPubKey() {
            return pub.getEncoded();
        }

        public byte[] exportPrivKey() {
            return priv == null ? null : priv.getEncoded();
        }
    }
}
