/*
 * Unit tests for the utility routines: an AESBlockCrypt round trip and its rejection of a short
 * ciphertext, wUtil base 62, stringUtils.toHash pair parsing, StringSplitter.split, and B64 line
 * wrapping checked against the JDK MIME decoder.
 */
package com.belnovia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Hashtable;

import org.junit.Test;

import com.belnovia.crypto.wCryptoException;

public class UtilTest {

    /** DeviceTransactionExec stores a PIN zero-padded to 64 bytes and reads it back with trim(). */
    @Test
    public void aesRoundTripsPaddedPin() throws Exception {
        // Sixteen ASCII bytes, so an AES-128 key.
        byte[] key = "0123456789abcdef".getBytes();
        byte[] padPIN = new byte[64];
        System.arraycopy("1234".getBytes(), 0, padPIN, 0, 4);
        byte[] cipher = AESBlockCrypt.AESEncrypt(key, padPIN);
        // 80 is one 16-byte block more than the 64 input bytes.
        assertEquals(80, cipher.length);
        // trim removes the trailing zero bytes, since it strips every char up to ' '.
        assertEquals("1234", new String(AESBlockCrypt.AESDecrypt(key, cipher)).trim());
    }

    @Test(expected = wCryptoException.class)
    public void aesRejectsTruncatedCiphertext() throws Exception {
        // Fifteen bytes is less than one AES block.
        AESBlockCrypt.AESDecrypt(new byte[16], new byte[15]);
    }

    @Test
    public void b62() {
        assertEquals("0", wUtil.b62(0));
        // 62^11 exceeds Long.MAX_VALUE but 62^10 does not, so the largest long needs 11 digits.
        assertEquals("AzL8n0Y58m7", wUtil.b62(Long.MAX_VALUE));
    }

    @Test
    public void toHashReadsPairs() {
        // The empty pair between "&&" is dropped (size 3). A value splits at the first '=' and
        // keeps its leading space, a key without '=' maps to "", and null gives an empty table.
        Hashtable<String, String> h = stringUtils.toHash("scencode= ISO8859_1&&nasName=a=b&flag");
        assertEquals(" ISO8859_1", h.get("scencode"));
        assertEquals("a=b", h.get("nasName"));
        assertEquals("", h.get("flag"));
        assertEquals(3, h.size());
        assertTrue(stringUtils.toHash(null).isEmpty());
    }

    @Test
    public void splitA() {
        // Repeated delimiters give no empty token; with no delimiter the whole string comes back.
        assertArrayEquals(new String[] {"1234", "567890"}, StringSplitter.split("1234  567890", " "));
        assertArrayEquals(new String[] {"123456"}, StringSplitter.split("123456", " "));
    }

    /** The servlets turn the line breaks into '@' and back, then MIME-decode. */
    @Test
    public void b64LinesOf76() {
        // 100 bytes encode to 136 characters, so the first break falls at 76; the 7 in the last
        // byte shows any lost tail.
        byte[] data = new byte[100];
        data[99] = 7;
        String s = B64.encodeBytes(data);
        assertEquals(76, s.indexOf('\n'));
        assertArrayEquals(data, Base64.getMimeDecoder().decode(s.replace('\n', '@').replace('@', '\n')));
    }
}
