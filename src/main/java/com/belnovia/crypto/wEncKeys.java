package com.belnovia.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

import com.belnovia.util.AESBlockCrypt;

/**
 * A public/private key pair (the private key may be absent). Payloads are hybrid: the public-key
 * part protects a fresh AES key, and AES encrypts the payload, so payloads of any length work.
 * A package is: int length of the key block, the key block, the AES ciphertext.
 */
public abstract class wEncKeys {

    /** @return {AES key, the key block that carries it to the private key's holder} */
    protected abstract byte[][] newSessionKey() throws wCryptoException;

    /** @return the AES key carried by the key block */
    protected abstract byte[] openSessionKey(byte[] keyBlock) throws wCryptoException;

    public abstract byte[] exportPubKey();

    /** @return the private key bytes, or null when there is none */
    public abstract byte[] exportPrivKey();

    public byte[] packagePayload(byte[] data) throws wCryptoException {
        // A fresh AES key for every package, so no two packages share one.
        byte[][] session = newSessionKey();
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            // Length prefix lets unpackagePayload split the key block from the ciphertext; e.g. a
            // 256-byte block is written as 00 00 01 00.
            dout.writeInt(session[1].length);
            dout.write(session[1]);
            dout.write(AESBlockCrypt.AESEncrypt(session[0], data));
            return bout.toByteArray();
        } catch (IOException e) {
            throw new wCryptoException("Could not write payload", e);
        }
    }

    public byte[] unpackagePayload(byte[] data) throws wCryptoException {
        // Fails before parsing when only a public key is held.
        if (exportPrivKey() == null)
            throw new wCryptoException("No private key to unpackage with");
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            // Fewer than 4 bytes makes readInt throw EOFException, reported as truncated.
            int len = din.readInt();
            // Checked before allocating, so a corrupt header cannot ask for a huge or negative
            // array.
            if (len < 0 || len > din.available())
                throw new wCryptoException("Bad key block length: " + len);
            byte[] keyBlock = new byte[len];
            din.readFully(keyBlock);
            // Everything after the key block is the AES ciphertext.
            byte[] rest = new byte[din.available()];
            din.readFully(rest);
            return AESBlockCrypt.AESDecrypt(openSessionKey(keyBlock), rest);
        } catch (IOException e) {
            throw new wCryptoException("Truncated payload", e);
        }
    }

    /** Writes the public key as an int length followed by its bytes. */
    public void writePubKeyBytes(DataOutput out) throws IOException {
        byte[] pub = exportPubKey();
        // Same length-then-bytes framing as the package header.
        out.writeInt(pub.length);
        out.write(pub);
    }
}
