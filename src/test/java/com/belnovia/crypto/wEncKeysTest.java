package com.belnovia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * Round-trips payloads through NTRU and RSA key factories, rebuilding keys only from their
 * exported bytes, and checks that bad key bytes and a public key alone raise wCryptoException.
 */
public class wEncKeysTest {

    /** Keys go through their exported bytes, as the domain and device keys do in the database. */
    private void roundTrip(wEncKeysFactory f, int payloadLength) throws Exception {
        // The public key from generatePair is rebuilt without a private key to seal, then with
        // both keys to open.
        wEncKeys pair = f.generatePair();
        assertTrue(pair.exportPubKey().length >= 16);
        byte[] payload = new byte[payloadLength];
        // Seed 1 gives the same payload on every run.
        new Random(1).nextBytes(payload);
        byte[] sealed = f.create(pair.exportPubKey(), null).packagePayload(payload);
        assertArrayEquals(payload, f.create(pair.exportPubKey(), pair.exportPrivKey()).unpackagePayload(sealed));
    }

    @Test
    public void ntruPayloadLongerThanOneBlock() throws Exception {
        // 3000 bytes for NTRU and 1000 for 1024-bit RSA are meant to need more than one block.
        roundTrip(new wNtruEncKeysFactory(), 3000);
    }

    @Test
    public void rsaPayloadLongerThanOneBlock() throws Exception {
        roundTrip(new wJceEncKeysFactory("RSA", "RSA/ECB/PKCS1PADDING", 1024), 1000);
    }

    @Test(expected = wCryptoException.class)
    public void ntruRejectsBadKeyBytes() throws Exception {
        // Three bytes are not a valid public key, so create must throw.
        new wNtruEncKeysFactory().create(new byte[] {1, 2, 3}, null);
    }

    @Test(expected = wCryptoException.class)
    public void rsaRejectsBadKeyBytes() throws Exception {
        new wJceEncKeysFactory("RSA", "RSA/ECB/PKCS1PADDING", 1024).create(new byte[40], null);
    }

    @Test(expected = wCryptoException.class)
    public void publicKeyAloneCannotUnpackage() throws Exception {
        wEncKeys pub = new wNtruEncKeysFactory().generatePair();
        wEncKeysFactory f = new wNtruEncKeysFactory();
        // The key rebuilt from public bytes only has no private part, so unpackaging must fail.
        f.create(pub.exportPubKey(), null).unpackagePayload(pub.packagePayload(new byte[] {1}));
    }
}
