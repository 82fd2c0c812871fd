/*
 * Inserts a uniquely named settings row over a direct JDBC connection to keyList.URL, checks that
 * keyList returns it through get and getKeyListAsProperties and gives null for an absent name,
 * then deletes the row.
 */
package com.belnovia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

public class keyListTest {

    @Test
    public void servesSettingsRows() throws Exception {
        // The nanoTime suffix keeps names from clashing across runs.
        String name = "coreTest" + System.nanoTime();
        try (Connection con = DriverManager.getConnection(keyList.URL, "wikidadmin", "")) {
            PreparedStatement ps = con.prepareStatement("insert into settings (name, value) values (?, ?)");
            ps.setString(1, name);
            ps.setString(2, "42");
            ps.execute();
            try {
                // Built after the insert so that it can see the new row.
                keyList kl = new keyList("wikidadmin", "");
                assertEquals("42", kl.get(name));
                assertEquals("42", kl.getKeyListAsProperties().getProperty(name));
                assertNull(kl.get(name + "x"));
            } finally {
                ps = con.prepareStatement("delete from settings where name = ?");
                ps.setString(1, name);
                ps.execute();
            }
        }
    }
}
