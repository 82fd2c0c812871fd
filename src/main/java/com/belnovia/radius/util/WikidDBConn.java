/*
 * Provides JDBC access over pooled connections for a RADIUS server. It fetches reply attributes
 * per client IP and per user group, and looks up a user's current code. It records the outcome: on
 * success the code row is deleted and the failure count reset; on failure the count goes up, and
 * the account is disabled once it reaches the domain limit. Callers use checkCredentials first and
 * pass the DbResult it returns to loginSucceeds. Each public method except consume takes its own
 * pooled connection and hands it back in finally.
 */
package com.belnovia.radius.util;

import com.theorem.radserver3.Attribute;
import com.theorem.radserver3.VendorSpecific;
import com.belnovia.db.PooledConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WikidDBConn {
    
    /**
     * A null address returns an empty table without touching the database.
     */
    public Hashtable<String,String> getReturnAttributes(String ipaddress){
        Hashtable<String, String> attribs = new Hashtable<String, String>();
        if (ipaddress==null) return attribs;
        Connection con=null;
			try {
				con = PooledConnectionManager.getConnection();
				// The IP arrives as text and is cast with inet in SQL, so matching is by address
				// value rather than string form.
				PreparedStatement pstmt=con.prepareStatement("select akey,avalue,ip from nc_return_attrib, network_client where nc_return_attrib.id_nc = network_client.id_nc and ip=inet(?)");
				pstmt.setString(1, ipaddress);
				ResultSet rs = pstmt.executeQuery();
				// If several rows share a key, the last row read wins; rows with a null key or
				// value are skipped.
				while(rs.next()){
					String key = rs.getString("akey");
					String value = rs.getString("avalue");
					if(key != null && value != null)
						attribs.put(key, value);
				}
			}
			catch (SQLException e) {
				// The SQL error becomes unchecked; finally still returns the connection.
				throw new RuntimeException(e.getMessage());
			}
			finally {
				PooledConnectionManager.closeConnection(con);
			}
    	return attribs;
    }
    
    /**
     * Merges the non-vendor reply attributes of every group the user belongs to into one table.
     */
    public Hashtable<String,String> getGroupReturnAttributes(String domainCode, String user){
        Hashtable<String, String> attribs = new Hashtable<String, String>();
        Connection con=null;
			try {
				con = PooledConnectionManager.getConnection();
				//find wikid_groups
				List<Long> wikid_groups = findGroupsForUser(con, domainCode, user); //precedence ordered
				//walk list and create a hash. Later entries override earlier ones.
				for ( Long id_wikid_group : wikid_groups ) {
					// Groups arrive highest precedence first, so a lower-precedence group read
					// later overwrites a shared key; e.g. Filter-Id=a at precedence 5 and
					// Filter-Id=b at precedence 1 yields b.
					PreparedStatement pstmt=con.prepareStatement("select akey,avalue from group_radius_attrib where id_wikid_group=? and vendor_id is null");
					pstmt.setLong(1, id_wikid_group);
					ResultSet rs = pstmt.executeQuery();
					while(rs.next()){
						String key = rs.getString("akey");
						String value = rs.getString("avalue");
						if(key != null && value != null)
							attribs.put(key, value);
					}
				}
			}
			catch (SQLException e) {
				throw new RuntimeException(e.getMessage());
			}
			finally {
				PooledConnectionManager.closeConnection(con);
			}
    	return attribs;
    }

    /**
     * Unlike the non-vendor version, nothing is overwritten: every vendor row becomes its own
     * attribute, in group order.
     */
    public List<Attribute> getGroupVendorReturnAttributes(String domainCode, String user){
        List<Attribute> attribs = new ArrayList<Attribute>();
        Connection con=null;
			try {
				con = PooledConnectionManager.getConnection();
				//find wikid_groups
				List<Long> wikid_groups = findGroupsForUser(con, domainCode, user); //precedence ordered
				//walk list and collect the vendor specific attributes
				for ( Long id_wikid_group : wikid_groups ) {
					PreparedStatement pstmt=con.prepareStatement("select akey,avalue,vendor_id from group_radius_attrib where id_wikid_group=? and vendor_id is not null");
					pstmt.setLong(1, id_wikid_group);
					ResultSet rs = pstmt.executeQuery();
					while(rs.next()){
						String key = rs.getString("akey");
						String value = rs.getString("avalue");
						int vendor_id = rs.getInt("vendor_id");
						if(key != null && value != null) {
							VendorSpecific vsattib = new VendorSpecific( vendor_id );
							// Keys must be numeric attribute numbers; a non-numeric key throws
							// NumberFormatException, which is not caught here but still runs the
							// finally.
							vsattib.addAttribute( Integer.parseInt( key.trim() ), value.trim() );
							attribs.add( vsattib.getAttribute() );
						}
					}
				}
			}
			catch (SQLException e) {
				throw new RuntimeException(e.getMessage());
			}
			finally {
				PooledConnectionManager.closeConnection(con);
			}
    	return attribs;
    }

    /**
     * Returns group ids for the user within the domain, highest precedence first; the user id is
     * upper-cased to match upper(userid), so the match ignores case. No mapping gives an empty
     * list.
     */
    private List<Long> findGroupsForUser(Connection con, String domainCode, String user) throws SQLException {
		List<Long> wikid_groups = new ArrayList<Long>();

        PreparedStatement groupsPS = con.prepareStatement(
                "select wikid_group.id_wikid_group,precedence from usermap,user_group_map,wikid_group,devicemap,domain " +
                        "where usermap.id_usermap=user_group_map.id_usermap " +
                        " and user_group_map.id_wikid_group=wikid_group.id_wikid_group " +
                        " and upper(usermap.userid)=?" +
                        " and usermap.id_devicemap=devicemap.id_devicemap and devicemap.domainid=domain.id_domain and domain.code=?" +
                        " order by precedence desc"
                );
        groupsPS.setString(1, user.toUpperCase());
        groupsPS.setString(2, domainCode);
        ResultSet rs = groupsPS.executeQuery();
        while (rs.next()) {
            wikid_groups.add( rs.getLong("id_wikid_group") );
        }
        return wikid_groups;
    }

    /**
     * Only the first matching row with a nonzero usermap status is used. A hit marks activity and
     * returns its code and curr_codes id. A miss records a bad attempt. The miss and every caught
     * exception fall through to DbResult(-1,-1), so callers must treat -1 as no code.
     */
    public DbResult checkCredentials(String domainCode, String username) {
        Connection con = null;
        try {
            con = PooledConnectionManager.getConnection();
            PreparedStatement pstmt=con.prepareStatement(
            		"select curr_codes.id_curr_codes, curr_codes.code, usermap.id_usermap from curr_codes, usermap," +
            		" devicemap, \"domain\" where domain.id_domain=devicemap.domainid and usermap.id_devicemap=devicemap.id_devicemap and" +
            		" usermap.id_devicemap=curr_codes.id_devicemap and upper(usermap.userid)=? and domain.code=?" +
            		" and usermap.status!=0");
            pstmt.setString(1,username.toUpperCase() );
            pstmt.setString(2,domainCode);
            ResultSet result = pstmt.executeQuery();

            if(result.next() ) {
            	// Activity is recorded on lookup, before the code has been compared by the caller.
            	markActivity( con, result.getLong("id_usermap") );
            	// Column 2 is the code and column 1 the curr_codes id, matching the select order.
            	long passcode = result.getLong(2);
                return new DbResult(passcode,result.getLong(1));
            } else {
                    badAttempt( username,domainCode,con );
            }
        } catch (SQLException sqle) {
	    sqle.printStackTrace ();
        } catch(NumberFormatException nfe) {
        	nfe.printStackTrace();
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            PooledConnectionManager.closeConnection(con);
        }
        return new DbResult(-1,-1);
    }

    /**
     * Deletes the code row so the same code cannot match again; the caller owns the connection and
     * must close it.
     */
    public void consume(Connection con, DbResult result) {
        try{
                // clear the current code
            PreparedStatement pstmt2=con.prepareStatement("DELETE from curr_codes where id_curr_codes=?");
            pstmt2.setLong(1, result.getId_curr_codes() );
            pstmt2.executeUpdate();
        } catch (SQLException e){
    		e.printStackTrace();
    		throw new RuntimeException(e.getMessage());
        }
 	}

	private void markActivity(Connection con, long id_usermap) throws SQLException {
        // The literal 'now' is converted by the database to the current timestamp.
        PreparedStatement activityPS = con.prepareStatement("update full_usermap set last_activity = 'now' where id_usermap = ?");
        activityPS.setLong( 1, id_usermap );
        activityPS.execute();
    }

    /**
     * Consume runs before the reset on the same connection. An SQLException from the reset is only
     * printed, while consume's RuntimeException propagates once finally has returned the
     * connection.
     */
    public void loginSucceeds( String domainCode, String username, DbResult pc) {
        Connection con = null;
        try {
		con = PooledConnectionManager.getConnection();
    		consume( con, pc );
        	resetBadAttempts(con, domainCode, username );
        } catch(SQLException e) {
    		e.printStackTrace();
    	} finally {
            PooledConnectionManager.closeConnection(con);
        }
	}

    /**
     * Clears the failure counter on every usermap row for this user in the domain, not only the
     * one that matched.
     */
    private void resetBadAttempts(Connection con, String domaincode, String userid) throws SQLException{
	PreparedStatement pstmt=con.prepareStatement(
		"update usermap set bads=0 where usermap.id_usermap in " +
		"(select usermap.id_usermap from devicemap, domain, usermap " +
		"where devicemap.domainid=domain.id_domain and " +
		"devicemap.id_devicemap=usermap.id_devicemap and " +
		"upper(usermap.userid)=? and domain.code=?)");
	pstmt.setString(1,userid.toUpperCase());
	pstmt.setString(2,domaincode);
	pstmt.execute();
    }

    /**
     * Counts a failed attempt only for a user found in regdevice_view whose usermap status is
     * nonzero. For example, bads 2 with maxattempts 3 gives 2+1>=3, so the status is set to 0 and
     * bads becomes 3. With bads 0 and maxattempts 3, bads simply becomes 1.
     */
    private void badAttempt(String userid, String servercode, Connection con) throws SQLException{
        //First need to get status of usermap (enabled, disabled, unmapped)
        PreparedStatement statusPS = con.prepareStatement
            ("select usermap.status from usermap, devicemap " +
               "where usermap.id_devicemap=devicemap.id_devicemap and " +
               "upper(usermap.userid)=? and " +
               "devicemap.domainid=(select id_domain from domain where " +
                        "code=?)");
        statusPS.setString(1,userid.toUpperCase());
        statusPS.setString(2,servercode);
        ResultSet rsum=statusPS.executeQuery();
        // With no usermap row, status stays 0 and no counter is changed.
        int status=0;
        if(rsum.next()){
            status = rsum.getInt( "status");
        }

        int bads=0;
        PreparedStatement pstmt4 = con.prepareStatement
            ("select id_usermap, domainid, status from regdevice_view where " +
                 "upper(userid)=? and " +
                 "domainid=(select id_domain from domain " +
                     "where code=?)");
        pstmt4.setString(1,userid.toUpperCase());
        pstmt4.setString(2,servercode);
        ResultSet result4=pstmt4.executeQuery();

        if(result4.next()){   // We have a valid ID so increase bads count
            if (status!=0){
                // get bads on usermap
                PreparedStatement pstmt = con.prepareStatement("SELECT bads from usermap where id_usermap=?");
                // Column 1 of the view row is id_usermap and column 2 is domainid, used in the
                // next query.
                pstmt.setBigDecimal(1, result4.getBigDecimal(1));
                ResultSet result = pstmt.executeQuery();
                if(result.next()){
                	bads = result.getInt(1);
                }
                // get maxattempts on domain for userid
                PreparedStatement pstmt2 = con.prepareStatement("SELECT maxattempts from domain where id_domain=?");
                pstmt2.setBigDecimal(1, result4.getBigDecimal(2));
                ResultSet result2 = pstmt2.executeQuery();
                // If the domain row is missing, no update happens.
                if(result2.next()){
                    if(bads+1>=result2.getInt(1)){   // status needs to be set to 0
                        // increment bads, set status to 0
                	PreparedStatement pstmt1 = con.prepareStatement
                        ("UPDATE usermap set status=0, bads=" +
                                "((select bads from usermap where id_usermap=?)+1) " +
                                    "where id_usermap=?");
                        pstmt1.setBigDecimal(1, result4.getBigDecimal(1));
                        pstmt1.setBigDecimal(2, result4.getBigDecimal(1));
                        pstmt1.executeUpdate();
                    }else{
                        // just increment bads
                	PreparedStatement pstmt1 = con.prepareStatement
                        ("UPDATE usermap set " +
                                "bads=((select bads from usermap where id_usermap=?)+1) " +
                                    "where id_usermap=?");
                        pstmt1.setBigDecimal(1, result4.getBigDecimal(1));
                        pstmt1.setBigDecimal(2, result4.getBigDecimal(1));
                        pstmt1.executeUpdate();
                    }
                }
            }
        }else{
        	// For a user not found in the view, no usermap row is changed.
        	PreparedStatement pstmt2 = con.prepareStatement("SELECT id_domain from domain where code=?");
            pstmt2.setString(1,servercode);
            pstmt2.executeQuery();
        }
    }

    /**
     * Inner, non-static class with a package-private constructor, so instances come only from a
     * WikidDBConn.
     */
    public class DbResult {
        private long passcode;
        private long id_curr_codes;

        DbResult(long passcode, long id_curr_codes ) {
            this.passcode = passcode;
            this.id_curr_codes = id_curr_codes;
        }

        public long getPasscode() {
            return passcode;
        }

        public long getId_curr_codes() {
            return id_curr_codes;
        }

        /**
         * Only the passcode is rendered, e.g. 123456 gives "123456"; the row id is omitted.
         */
        public String toString() {
            return Long.toString( passcode );
        }
    }
}
