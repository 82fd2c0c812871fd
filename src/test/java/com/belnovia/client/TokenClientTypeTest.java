/*
 * Checks how TokenClientType turns User-Agent strings into type bits and how validateClientType
 * tests a type against a set of allowed bits.
 */
package com.belnovia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenClientTypeTest {

    @Test
    public void resolvesAgents() {
        // Both null and an agent it does not recognise resolve to 0.
        assertEquals(0L, TokenClientType.resolveTypeFromUA(null));
        assertEquals(0L, TokenClientType.resolveTypeFromUA("curl/8.0"));
        assertEquals(TokenClientType.DESKTOP, TokenClientType.resolveTypeFromUA("Java/17.0.9"));
        long midp = TokenClientType.resolveTypeFromUA("Nokia6230/2.0 Profile/MIDP-2.0 Java");
        // Only checks that some bit under the mask 0x7F0 is set, not which one.
        assertTrue((midp & 0x7F0L) != 0);
    }

    @Test
    public void validatesAgainstAllowedSet() {
        long android = TokenClientType.resolveTypeFromUA("Android");
        // 2032 is 0x7F0 in decimal, the same bits as the mask above; with an allowed set of 0,
        // DESKTOP is accepted, which 2032 rejects.
        assertTrue(TokenClientType.validateClientType(android, 2032L));
        assertFalse(TokenClientType.validateClientType(TokenClientType.DESKTOP, 2032L));
        assertTrue(TokenClientType.validateClientType(TokenClientType.DESKTOP, 0L));
    }
}
