package com.belnovia.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up users.
 */
public class UserHelper {
    private UserHelper() {}

    /**
     * @return the userid mapped to the device mapping, or null when none is
     */
    public static String getUserByDeviceMapPK(Connection con, long id_devicemap) throws SQLException {
        PreparedStatement pstmt = con.prepareStatement("select userid from full_usermap where id_devicemap = ?");
        pstmt.setLong(1, id_devicemap);
        ResultSet rs = pstmt.executeQuery();
        // Only the first row is read; no row gives null.
        String userid = rs.next() ? rs.getString(1) : null;
        // Closing the statement also closes its result set.
        pstmt.close();
        return userid;
    }
}
