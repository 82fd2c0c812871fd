/*
 * Builds three text reports (per user, per domain and per token device) from user, device and
 * domain tables read through one JDBC connection. The caller supplies that connection through a
 * constructor or setDatabaseConnection before asking for any report. Each report method runs its
 * query and either fills the private UserReportData, DeviceReportData and DomainReportData holders
 * or reads columns straight off the rows. It then writes an XML-like document when the separator
 * is null, or a header line plus one delimited line per record otherwise. The separator and the
 * connection are the only state kept between calls. Statements are closed here, but the connection
 * is left open for the caller.
 */
package com.belnovia.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Reporter {

    /**
     * Joins each usermap row to its devicemap, devices and domain rows with inner joins in the
     * where clause, so a user mapping whose device or domain row is missing yields no row. Rows
     * are sorted by user ID and then domain name, which is the order the user report prints. The
     * aliases are the labels getUserReport reads by name, so renaming one here means changing the
     * matching getter call too.
     */
    private static final String USER_DATA_SQL = 
        "select usermap.id_usermap as id_usermap, usermap.id_devicemap as id_devicemap, usermap.userid as userid, " +
        "usermap.bads as userbads, usermap.creation as usercreation, usermap.status as userstatus, " +
        "devicemap.deviceid as deviceid, devicemap.domainid as domainid, devicemap.status as devicestatus, " +
        "devicemap.bads as devicebads, devicemap.offs as deviceoffs, devices.init_expire as deviceexpire, devices.creation as devicecreation, " +
        "domain.code as domaincode, domain.name as domainname, domain.ddname as devicedomainname " + 
        "from usermap, devicemap, devices, domain " + 
        "where usermap.id_devicemap=devicemap.id_devicemap " +
        "and " +
        "devicemap.deviceid=devices.deviceid " +
        "and " +
        "devicemap.domainid=domain.id_domain " +
        "order by usermap.userid, domain.name";

    /**
     * Lists every domain ordered by name; getDomainReport reads id_domain, domainCode, domainName
     * and deviceDomainName by these aliases and then runs USER_TOKEN_IN_DOMAIN once per row.
     */
    private static final String DOMAIN_DATA_SQL = 
        "select domain.id_domain as id_domain, domain.code as domainCode, domain.name as domainName, " +
        "domain.ddname as deviceDomainName, domain.registered_url as registeredUrl, " +
        "domain.minpin as minPIN, domain.valid as pinTTL, " +
        "domain.maxbads as allowedBadAttempts, domain.maxoffs as allowedOfflineLogins, " +
        "domain.creation as domainCreation, domain.tacacs as isTacacsDoamin, " +
        "domain.clients_allowed as tokenTypesAllowed " +
        "from domain order by domain.name";

    /**
     * Takes one parameter, the domain ID bound with setLong. The where-clause join returns only
     * device mappings that have a user mapping, one row per user and device pair. There is no
     * order by, so tokens arrive in whatever order the database returns them.
     */
    private static final String USER_TOKEN_IN_DOMAIN =
        "select devicemap.id_devicemap, deviceid, userid " +
        "from devicemap, usermap " +
        "where usermap.id_devicemap=devicemap.id_devicemap " +
        "and devicemap.domainid=?";

    /**
     * Unlike USER_DATA_SQL, usermap is left outer joined, so a device mapping with no user still
     * appears with a null userid, which getDeviceReport treats as unregistered. Devices and domain
     * are inner joined, so a mapping lacking either row is dropped; rows come ordered by device
     * ID.
     */
    private static final String DEVICE_DATA_SQL = 
        "select usermap.userid, " +
        "devicemap.deviceid as deviceid, devicemap.domainid as domainid, devicemap.status as devicestatus, " +
        "devicemap.bads as devicebads, devicemap.offs as deviceoffs, devices.init_expire as deviceexpire, devices.creation as devicecreation, " +
        "domain.code as domaincode, domain.name as domainname, domain.ddname as devicedomainname " + 
        "from devicemap  LEFT OUTER JOIN usermap on (devicemap.id_devicemap = usermap.id_devicemap) " +
        " INNER JOIN devices on (devicemap.deviceid = devices.deviceid) INNER JOIN domain on (devicemap.domainid = domain.id_domain) " +
        "order by deviceid";

    /**
     * Null selects the XML-like layout in every report; any non-null value selects the delimited
     * layout with a header line and is inserted verbatim between fields.
     */
    private String separator;
    
    /**
     * Supplied by the caller and never closed by this class; getConnection refuses to run a report
     * while it is null.
     */
    private Connection databaseConnection;

    /**
     * Reporter constructor.
     *
     * @param   separator   The character to use to separate data fields; can be null
     */
    public Reporter(String separator) {
        // Leaves the connection null, so setDatabaseConnection must be called before any report
        // method or getConnection throws.
        this.separator = separator;
    }

    /**
     * Ready to report at once; passing a null connection behaves like the single-argument
     * constructor.
     */
    public Reporter(String separator, Connection dbConn) {
        this.separator = separator;
        this.databaseConnection = dbConn;
    }

    /**
     * Both separator and connection stay null, so reports use the XML-like layout and a connection
     * must still be set with setDatabaseConnection.
     */
    public Reporter() {
    }

    /**
     * Get the user report as a String.  Note that the separator, if specified, will be used
     * as the separator between data items.  If no separator is specified, a default format
     * will be used, e.g.:
     *
     * <pre>
     *   &lt;report type="user"&gt;
     *     &lt;user id="123"&gt;
     *       &lt;username&gt;jdoe&lt;/username&gt;
     *       &lt;badPasscodes&gt;0&lt;/badPasscodes&gt;
     *       &lt;userCreation&gt;2003-09-28&lt;/userCreation&gt;
     *       &lt;userStatus&gt;enabled&lt;/userStatus&gt;
     *       &lt;tokenDeviceID&gt;456&lt;/tokenDeviceID&gt;
     *       &lt;tokenStatus&gt;enabled&lt;/tokenStatus&gt;
     *       &lt;badPINs&gt;0&lt;/badPINs&gt;
     *       &lt;tokenExpiration&gt;2008-07-22&lt;/tokenExpiration&gt;
     *       &lt;tokenCreation&gt;2003-09-28&lt;/tokenCreation&gt;
     *       &lt;domainCode&gt;SMPL&lt;/domainCode&gt;
     *       &lt;domainName&gt;Sample Domain&lt;/domainName&gt;
     *       &lt;deviceDomainName&gt;ddn&lt;/deviceDomainName&gt;
     *     &lt;/user&gt;
     *   &lt;/report&gt;
     * </pre>
     * 
     * @param   includeDisabled     if <code>true</code>, then disabled users will also
     *                              be included in the report
     * @param   includeTokenData    when this parameter is <code>true</code> then token data will be included
     *                              (token ID, status, bad PINs, expiration date, creation date); in the default
     *                              format the user status is only reported together with the token data.
     */
    public String getUserReport(boolean includeDisabled, boolean includeTokenData) {
        StringBuilder sb; 
        Connection connection;
        PreparedStatement preparedStatement;
        try {
            // getConnection throws RuntimeException rather than SQLException when no connection is
            // set, so that case passes through this catch unwrapped; only a failure in
            // prepareStatement is wrapped here.
            connection = getConnection();
            preparedStatement = connection.prepareStatement(USER_DATA_SQL);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        List<UserReportData> userReportData = new ArrayList<>();
        ResultSet rs;
        // Try-with-resources on the already prepared statement closes it, and under JDBC its open
        // ResultSet, when the loop ends or throws; the connection stays open.
        try (preparedStatement) {
            rs = preparedStatement.executeQuery();
            // All rows are buffered into the list before any output is built, so the disabled-user
            // filter runs on the list rather than in SQL and every user is fetched even when
            // includeDisabled is false.
            while (rs.next()) {
                // Status numbers become enums by ordinal: 0 gives disabled and 1 gives enabled.
                // Any other stored number throws ArrayIndexOutOfBoundsException, which is not an
                // SQLException and so escapes the catch unwrapped. The trim calls throw
                // NullPointerException when userid or a domain text column is SQL NULL.
                UserReportData userData = new UserReportData(rs.getLong("id_usermap"),
                                                             rs.getLong("id_devicemap"),
                                                             rs.getString("userid").trim(),
                                                             rs.getInt("userbads"),
                                                             rs.getDate("usercreation"),
                                                             UserReportData.UserStatus.values()[rs.getInt("userstatus")]);
                // A fresh domain holder is built for every row, even when consecutive rows share a
                // domain; its token collections stay empty because only the domain report fills
                // them.
                DomainReportData domainReportData = new DomainReportData(rs.getLong("domainid"),
                                                                         rs.getString("domaincode").trim(),
                                                                         rs.getString("domainname").trim(),
                                                                         rs.getString("devicedomainname").trim());
                // The same id_devicemap value goes into both the user holder and this device
                // holder, so the two carry matching mapping IDs.
                DeviceReportData deviceReportData = new DeviceReportData(rs.getLong("id_devicemap"),
                                                                         rs.getLong("deviceid"),
                                                                         rs.getLong("domainid"),
                                                                         DeviceReportData.DeviceStatus.values()[rs.getInt("devicestatus")],
                                                                         rs.getInt("devicebads"),
                                                                         rs.getInt("deviceoffs"),
                                                                         rs.getDate("deviceexpire"),
                                                                         rs.getDate("devicecreation"));
                userData.setDomainReportData(domainReportData);
                userData.setDeviceReportData(deviceReportData);
                userReportData.add(userData);
            }

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // The header columns must match the row append chain below field for field. With separator
        // ":" and includeTokenData false, the header is
        // username:badPasscodes:userCreation:userStatus:domainCode:domainName:deviceDomainName.
        if (separator == null) {
            sb = new StringBuilder("<report type=\"user\">\n");
        } else {
            sb = new StringBuilder();
            sb.append("username").append(separator).append("badPasscodes").append(separator).append("userCreation").append(separator).append("userStatus").append(separator);
            // Token columns sit between userStatus and domainCode, the same place the row loop
            // inserts token values.
            if (includeTokenData) {
                sb.append("tokenDeviceID").append(separator).append("tokenStatus").append(separator).append("badPINs").append(separator).append("tokenExpiration").append(separator).append("tokenCreation").append(separator);
            }
            sb.append("domainCode").append(separator).append("domainName").append(separator).append("deviceDomainName").append("\n");
        }

        for (UserReportData urd : userReportData) {
            // A user is skipped only when disabled and includeDisabled is false. A user mapped to
            // two devices comes back as two rows and so prints as two records.
            if (!includeDisabled && urd.getStatus() == UserReportData.UserStatus.disabled) {
                continue;
            }
            if (separator == null) {
                // Values go through StringBuilder.append(Object), so a java.sql.Date prints as
                // yyyy-mm-dd and a null date prints as the text null.
                sb.append("\t<user id=\"").append(urd.getUsermapID()).append("\">\n")
                    .append("\t\t<username>").append(urd.getUserID()).append("</username>\n")
                    .append("\t\t<badPasscodes>").append(urd.getBadLoginAttemptsSinceLastSuccess()).append("</badPasscodes>\n")
                    .append("\t\t<userCreation>").append(urd.getCreationDate()).append("</userCreation>\n");
                // In this layout userStatus is written only together with token data, while the
                // delimited layout always writes the status column.
                if (includeTokenData) {
                    sb.append("\t\t<userStatus>").append(urd.getStatus()).append("</userStatus>\n")
                        .append("\t\t<tokenDeviceID>").append(urd.getDeviceReportData().getDeviceID()).append("</tokenDeviceID>\n")
                        .append("\t\t<tokenStatus>").append(urd.getDeviceReportData().getStatus()).append("</tokenStatus>\n")
                        .append("\t\t<badPINs>").append(urd.getDeviceReportData().getBadPasscodeRequestsSinceLastSuccess()).append("</badPINs>\n")
                        .append("\t\t<tokenExpiration>").append(urd.getDeviceReportData().getExpiration()).append("</tokenExpiration>\n")
                        .append("\t\t<tokenCreation>").append(urd.getDeviceReportData().getCreation()).append("</tokenCreation>\n");
                    }
                sb.append("\t\t<domainCode>").append(urd.getDomainReportData().getDomainCode()).append("</domainCode>\n")
                    .append("\t\t<domainName>").append(urd.getDomainReportData().getDomainName()).append("</domainName>\n")
                    .append("\t\t<deviceDomainName>").append(urd.getDomainReportData().getDeviceDomainName()).append("</deviceDomainName>\n")
                    .append("\t</user>\n");
            } else {
                // Values follow the header order; enum values print by name, so status appears as
                // disabled or enabled.
                sb.append(urd.getUserID())
                    .append(separator)
                    .append(urd.getBadLoginAttemptsSinceLastSuccess())
                    .append(separator)
                    .append(urd.getCreationDate())
                    .append(separator)
                    .append(urd.getStatus())
                    .append(separator);
                if (includeTokenData) {
                   sb.append(urd.getDeviceReportData().getDeviceID())
                    .append(separator)
                    .append(urd.getDeviceReportData().getStatus())
                    .append(separator)
                    .append(urd.getDeviceReportData().getBadPasscodeRequestsSinceLastSuccess())
                    .append(separator)
                    .append(urd.getDeviceReportData().getExpiration())
                    .append(separator)
                    .append(urd.getDeviceReportData().getCreation())
                    .append(separator);
                }
                sb.append(urd.getDomainReportData().getDomainCode())
                    .append(separator)
                    .append(urd.getDomainReportData().getDomainName())
                    .append(separator)
                    .append(urd.getDomainReportData().getDeviceDomainName())
                    .append("\n");
            }
        }

        // Only the XML layout needs a closing element. The delimited layout ends with the newline
        // of its last row, or of the header when no user passed the filter.
        if (separator == null) {
            sb.append("</report>\n");
        }
        return sb.toString();
    }

    /**
     * Returns the stored connection as is; the declared SQLException is never thrown here, and a
     * missing connection surfaces as an unchecked RuntimeException before any statement is
     * prepared.
     */
    private Connection getConnection() throws SQLException {
        if (databaseConnection == null) {
            throw new RuntimeException("The database pooled connection for the report generator has not been initialized.");
        }
        return databaseConnection;
    }

    /**
     * Get the domain report as a String.  The default output format looks like:
     *
     * <pre>
     *  <report type="domain">
     *      <domain id="1">
     *          <domainName>Sample Domain</domainName>
     *          <domainCode>SMPL</domainCode>
     *          <deviceDomainName>ddn</deviceDomainName>
     *  <tokens><user userID="jdoe"><token>743648</token><token>87004413</token></user></tokens>
     *      </domain>
     *  </report>
     * </pre>
     *
     * If the list is not to be grouped by user, the tokens are listed without their users:
     *
     * <pre>
     *  <tokens><token>743648</token><token>87004413</token></tokens>
     * </pre>
     *
     * If a separator was specified, then one line per token is written, e.g.:
     * <pre>
     * domainName:domainCode:deviceDomainName:userName:tokenDeviceID
     * Sample Domain:SMPL:ddn:jdoe:86420095
     * </pre>
     *
     * @param   groupUserData tokens should be grouped by the user to whom they are assigned.
     */
    public String getDomainReport(boolean groupUserData) {
        StringBuilder sb;

        
        // getConnection is called here and again on the next line; both calls return the same
        // stored connection. The outer statement is closed by try-with-resources, and the catch at
        // the end wraps every exception, including the missing-connection RuntimeException, in a
        // new RuntimeException.
        try (PreparedStatement preparedStatement = getConnection().prepareStatement(DOMAIN_DATA_SQL)) {
            Connection connection = getConnection();
            
            List<DomainReportData> domainReportData = new ArrayList<>();
            ResultSet rs;

            rs = preparedStatement.executeQuery();
            // While the outer ResultSet is still open, each domain row triggers one more query on
            // the same connection to collect that domain's tokens.
            while (rs.next()) {
                DomainReportData drd = new DomainReportData(rs.getLong("id_domain"),
                                                             rs.getString("domainCode").trim(),
                                                             rs.getString("domainName").trim(),
                                                             rs.getString("deviceDomainName").trim());
                //
                //allocate a new statement in order to get the tokens associated with this domain
                //
                PreparedStatement preparedStatement2 = connection.prepareStatement(USER_TOKEN_IN_DOMAIN);
                // Binds this domain's id_domain as the single parameter of USER_TOKEN_IN_DOMAIN.
                preparedStatement2.setLong(1, drd.getDomainID());
                ResultSet resultSet = preparedStatement2.executeQuery();
                // The map groups holders by trimmed user ID, while the two lists keep every pair
                // in query order, so the same rows can be walked either grouped or flat.
                HashMap<String,List<UserReportData>> tokens = new HashMap<>();

                List<UserReportData> userReportData = new ArrayList<>();
                List<DeviceReportData> deviceReportData = new ArrayList<>();
                while (resultSet.next()) {
                    String uid = resultSet.getString("userid").trim();
                    long did = resultSet.getLong("deviceid");
                    long dmid = resultSet.getLong("id_devicemap");

                    // Builds a minimal device holder and user holder that point at each other;
                    // status, dates and counters stay at defaults because this report prints only
                    // user and device IDs. The device-to-user link is what the delimited layout
                    // uses to print the user name.
                    DeviceReportData devrd = new DeviceReportData(dmid, did);
                    UserReportData urd = new UserReportData(dmid, uid, devrd);
                    devrd.setUserReportData(urd);
                    userReportData.add(urd);
                    deviceReportData.add(devrd);

                    // Appends to the user's existing list or starts a new one, so a user holding
                    // tokens 743648 and 87004413 in this domain ends up as one key mapped to a
                    // two-element list.
                    if (tokens.containsKey(uid)) {
                        tokens.get(uid).add(urd);
                    } else {
                        List<UserReportData> l = new ArrayList<>();
                        l.add(urd);
                        tokens.put(uid, l);
                    }

                }
                // Closes the per-domain statement, and under JDBC its ResultSet, before the next
                // domain row is read.
                preparedStatement2.close();
                // These setters replace the empty collections the DomainReportData constructor
                // installed.
                drd.setTokens(tokens);
                drd.setDeviceReportData(deviceReportData);
                drd.setUserReportData(userReportData);

                domainReportData.add(drd);
            }

        // Output starts only after all domains and their tokens have been read, so a failure in
        // any query produces no partial report. With separator ":" the header is
        // domainName:domainCode:deviceDomainName:userName:tokenDeviceID.
        if (separator == null) {
            sb = new StringBuilder("<report type=\"domain\">\n");
        } else {
            sb = new StringBuilder();
            sb.append("domainName").append(separator)
                    .append("domainCode").append(separator)
                    .append("deviceDomainName").append(separator)
                    .append("userName").append(separator)
                    .append("tokenDeviceID").append("\n");
        }

        for (DomainReportData drd : domainReportData) {
            if (separator == null) {
                sb.append("\t<domain id=\"").append(drd.getDomainID()).append("\">\n")
                    .append("\t\t<domainName>").append(drd.getDomainName()).append("</domainName>\n")
                    .append("\t\t<domainCode>").append(drd.getDomainCode()).append("</domainCode>\n")
                    .append("\t\t<deviceDomainName>").append(drd.getDeviceDomainName()).append("</deviceDomainName>\n");
                // The tokens element follows the deviceDomainName line with no indentation or line
                // break, and the closing domain tag lands on that same line, as in the javadoc
                // sample.
                sb.append("<tokens>");
                if (groupUserData) {
                   // User groups come out in HashMap iteration order, which need not match query
                   // order; tokens within one user keep query order.
                   HashMap<String,List<UserReportData>> tokens = drd.getTokens();
                   for (String uid : tokens.keySet()) {
                        List<UserReportData> urds = tokens.get(uid);
                        sb.append("<user userID=\"").append(uid).append("\">");
                        for (UserReportData urd : urds) {
                            sb.append("<token>").append(urd.getDeviceReportData().getDeviceID()).append("</token>");
                        }
                        sb.append("</user>");
                   }
                } else {
                    // Without grouping, tokens print in query order from the flat list; a domain
                    // with no tokens prints an empty tokens element.
                    List<DeviceReportData> deviceReportData = drd.getDeviceReportData();
                    for (DeviceReportData devrd : deviceReportData) {
                        sb.append("<token>").append(devrd.getDeviceID()).append("</token>");
                    }
                }
                sb.append("</tokens>");
                sb.append("\t</domain>\n");
            } else {
                // The delimited layout ignores groupUserData and writes one line per token,
                // repeating the domain fields. A domain with no tokens writes no line. The user
                // name comes through the back link set when the holders were built.
                List<DeviceReportData> deviceReportData = drd.getDeviceReportData();
                for (DeviceReportData devrd : deviceReportData) {
                    sb.append(drd.getDomainName().trim()).append(separator)
                      .append(drd.getDomainCode()).append(separator)
                      .append(drd.getDeviceDomainName()).append(separator)
                      .append(devrd.getUserReportData().getUserID()).append(separator)
                      .append(devrd.getDeviceID()).append("\n");
                }
            }
        }
        if (separator == null) {
            sb.append("</report>\n");
        }
        } catch (Exception e) {
            // Every failure reaches callers as a RuntimeException, so sb is assigned on every path
            // that reaches the return.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Get the device report as a String.  Note that the separator, if specified, will be used
     * as the separator between data items.  If no separator is specified, a default format
     * will be used, e.g.:
     *
     * <pre>
     * <report type="device">
     *      <device id="456">
     *          <username>jdoe</username>
     *          <badPINs>0</badPINs>
     *          <tokenStatus>enabled</tokenStatus>
     *          <tokenExpiration>2008-07-23</tokenExpiration>
     *          <tokenCreation>2003-09-29</tokenCreation>
     *          <domainCode>SMPL</domainCode>
     *          <domainName>Sample Domain</domainName>
     *          <deviceDomainName>ddn</deviceDomainName>
     *      </device>
     * </report>
     * </pre>
     * 
     * @param   includeDisabledDevices if <code>true</code>, then disabled devices will be
     *      included in the report
     * @param   includeUnregistered if <code>true</code>, then devices that are currently
     *      unregistered will be included in the report
     */
    public String getDeviceReport(boolean includeDisabledDevices, boolean includeUnregistered) {
        StringBuilder sb;

        // A single query with no per-row subqueries; rows are written straight to the builder
        // without building holder objects, unlike the other two reports.
        try (PreparedStatement preparedStatement = getConnection().prepareStatement(DEVICE_DATA_SQL)) {
            
            ResultSet rs;

            rs = preparedStatement.executeQuery();
            
            // The header is written before the first row is read, so an empty result still yields
            // a header line or an empty report element.
            if (separator == null) {
                sb = new StringBuilder("<report type=\"device\">\n");
            } else {
                sb = new StringBuilder();
                sb.append("deviceid")
                    .append(separator)
                    .append("username")
                    .append(separator)
                    .append("badPINs")
                    .append(separator)
                    .append("tokenStatus")
                    .append(separator);
                sb.append("tokenExpiration")
                    .append(separator)
                    .append("tokenCreation")
                    .append(separator)
                    .append("domainCode")
                    .append(separator)
                    .append("domainName")
                    .append(separator)
                    .append("deviceDomainName").append("\n");
            }

            while (rs.next()) {
                // userid is null for devices without a user mapping because of the outer join, and
                // it is trimmed only after the filter below has checked for null.
                String uid = rs.getString("userid");
                int status = rs.getInt("devicestatus");
                long deviceid = rs.getLong("deviceid");
                long domainid = rs.getLong("domainid");
                int devicebads = rs.getInt("devicebads");
                int deviceoffs = rs.getInt("deviceoffs");
                // getDate returns java.sql.Date, a subclass of java.util.Date, so these values
                // print as yyyy-mm-dd in both layouts, or as null when the column is empty.
                java.util.Date deviceexpire = rs.getDate("deviceexpire");
                java.util.Date devicecreation = rs.getDate("devicecreation");
                // These columns are trimmed without a null check, so a null value throws
                // NullPointerException, which the catch below wraps.
                String domaincode = rs.getString("domaincode").trim();
                String domainname = rs.getString("domainname").trim();
                String devicedomainname = rs.getString("devicedomainname").trim();

                // skip unregistered and disabled devices unless they were asked for
                if ((!includeUnregistered && (uid == null || uid.trim().length() == 0)) ||
                    (!includeDisabledDevices && (status == 0))) {
                    // A device counts as unregistered when its user ID is null or only whitespace,
                    // and as disabled only when its status is 0. With both flags false, a row with
                    // status 1 and null userid is skipped, and so is a row for jdoe with status 0.
                    continue;
                }

                // A null user ID becomes [UNREGISTERED], but a whitespace-only ID that passed the
                // filter trims to an empty string and prints as a blank user name.
                uid = (uid == null ? "[UNREGISTERED]" : uid.trim());

                if (separator == null) {
                    // Status is mapped by comparing with 0 rather than through DeviceStatus, so a
                    // stored 2 prints as enabled here, whereas the user report would throw on it.
                    sb.append("\t<device id=\"").append(deviceid).append("\">\n")
                        .append("\t\t<username>").append(uid).append("</username>\n")
                        .append("\t\t<badPINs>").append(devicebads).append("</badPINs>\n")
                        .append("\t\t<tokenStatus>").append((status == 0 ? "disabled" : "enabled")).append("</tokenStatus>\n")
                        .append("\t\t<tokenExpiration>").append(deviceexpire).append("</tokenExpiration>\n")
                        .append("\t\t<tokenCreation>").append(devicecreation).append("</tokenCreation>\n");
                    sb.append("\t\t<domainCode>").append(domaincode).append("</domainCode>\n")
                        .append("\t\t<domainName>").append(domainname).append("</domainName>\n")
                        .append("\t\t<deviceDomainName>").append(devicedomainname).append("</deviceDomainName>\n")
                        .append("\t</device>\n");
                } else {
                    // The delimited row follows the header order deviceid, username, badPINs,
                    // tokenStatus, tokenExpiration, tokenCreation, domainCode, domainName,
                    // deviceDomainName.
                    sb.append(deviceid)
                        .append(separator)
                        .append(uid)
                        .append(separator)
                        .append(devicebads)
                        .append(separator)
                        .append((status == 0 ? "disabled" : "enabled"))
                        .append(separator);
                    sb.append(deviceexpire)
                        .append(separator)
                        .append(devicecreation)
                        .append(separator)
                        .append(domaincode)
                        .append(separator)
                        .append(domainname)
                        .append(separator)
                        .append(devicedomainname)
                        .append("\n");

                }
            }

            if (separator == null) {
                sb.append("</report>\n");
            }
        } catch (Exception e) {
            // Every failure, including a missing connection, is rethrown wrapped in
            // RuntimeException after try-with-resources has closed the statement.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }


    /**
     * Replaces the connection used by later reports; the previous one is not closed here, and
     * passing null makes the next report throw.
     */
    public void setDatabaseConnection(Connection conn) {
        databaseConnection = conn;
    }


    //
    // helper classes
    //
    private static class UserReportData {
        /**
         * Ordinals match the stored numbers, 0 for disabled and 1 for enabled, so reordering these
         * constants changes how stored statuses are read.
         */
        public enum UserStatus {disabled, enabled};

        private long usermapID;
        private long devicemapID;
        private String userID;
        private int badLoginAttemptsSinceLastSuccess;
        private Date creationDate;
        private UserStatus status;

        private DomainReportData domainReportData;
        private DeviceReportData deviceReportData; 
        
        /**
         * Full constructor used by the user report; the linked domain and device holders are
         * attached afterwards through the setters.
         */
        private UserReportData(long usermapID, long devicemapID, String userID, 
                                int badLoginAttemptsSinceLastSuccess, Date creationDate, UserStatus status) {

            this.usermapID = usermapID;
            this.devicemapID = devicemapID;
            this.userID = userID;
            this.badLoginAttemptsSinceLastSuccess = badLoginAttemptsSinceLastSuccess;
            this.creationDate = creationDate;
            this.status = status;
        } 
        
        /**
         * Minimal constructor used by the domain report; usermapID, the bad-login counter and the
         * creation date stay 0 or null, and status stays null.
         */
        private UserReportData(long devicemapID, String userID, DeviceReportData deviceReportData) {

            this.devicemapID = devicemapID;
            this.deviceReportData = deviceReportData;
            this.userID = userID;
        }

        public long getUsermapID() {
            return usermapID;
        }

        public long getDevicemapID() {
            return devicemapID;
        }

        public String getUserID() {
            return userID;
        }

        public int getBadLoginAttemptsSinceLastSuccess() {
            return badLoginAttemptsSinceLastSuccess;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public UserStatus getStatus() {
            return status;
        }

        public DomainReportData getDomainReportData() {
            return domainReportData;
        }

        public void setDomainReportData(DomainReportData domainReportData) {
            this.domainReportData = domainReportData;
        }

        public DeviceReportData getDeviceReportData() {
            return deviceReportData;
        }

        public void setDeviceReportData(DeviceReportData deviceReportData) {
            this.deviceReportData = deviceReportData;
        }
    }

    private static class DeviceReportData {
        /**
         * Same ordinal rule as UserStatus: a stored 0 reads as disabled and 1 as enabled.
         */
        public enum DeviceStatus {disabled, enabled}; 
        public enum CryptoType {NTRU, RSA};

        private long devicemapID;
        private long deviceID;
        private long domainID;

        private DeviceStatus status;
        private int badPasscodeRequestsSinceLastSuccess;
        private int offlineLogins;
        private Date expiration;
        private Date creation;

        /**
         * Set only by the domain report, which needs the user behind each token; holders built for
         * the user report leave it null.
         */
        private UserReportData userReportData;

        /**
         * Used by the user report and filled from every device column of the row.
         */
        private DeviceReportData(long devicemapID, long deviceID, long domainID, DeviceStatus status, int badPasscodeRequestsSinceLastSuccess, 
                                 int offlineLogins, Date expiration, Date creation) {

            this.devicemapID = devicemapID;
            this.deviceID = deviceID;
            this.domainID = domainID;
            this.status = status;
            this.badPasscodeRequestsSinceLastSuccess = badPasscodeRequestsSinceLastSuccess;
            this.offlineLogins = offlineLogins;
            this.expiration = expiration;
            this.creation = creation;
        }

        /**
         * Used by the domain report, which needs only the mapping and device IDs; domainID,
         * status, counters and dates keep their defaults.
         */
        private DeviceReportData(long devicemapID, long deviceID) {
            this.devicemapID = devicemapID;
            this.deviceID = deviceID;
        }

        public long getDevicemapID() {
            return devicemapID;
        }

        public long getDeviceID() {
            return deviceID;
        }

        public long getDomainID() {
            return domainID;
        }

        public DeviceStatus getStatus() {
            return status;
        }

        public int getBadPasscodeRequestsSinceLastSuccess() {
            return badPasscodeRequestsSinceLastSuccess;
        }

        public int getOfflineLogins() {
            return offlineLogins;
        }

        public Date getExpiration() {
            return expiration;
        }

        public Date getCreation() {
            return creation;
        }

        public UserReportData getUserReportData() {
            return userReportData;
        }

        public void setUserReportData(UserReportData userReportData) {
            this.userReportData = userReportData;
        }
    }

    private static class DomainReportData {
        private long domainID;
        private String domainCode;
        private String domainName;
        private String deviceDomainName;
        /**
         * These three start empty, so a holder from the user report, which never calls the
         * setters, still returns non-null collections; the domain report replaces all three.
         */
        HashMap<String,List<UserReportData>> tokens = new HashMap<>();
        List<UserReportData> userReportData = new ArrayList<>();
        List<DeviceReportData> deviceReportData = new ArrayList<>();

        private DomainReportData(long domainID, String domainCode, String domainName, String deviceDomainName) {
            this.domainID = domainID;
            this.domainCode = domainCode;
            this.domainName = domainName;
            this.deviceDomainName = deviceDomainName;
        }

        public long getDomainID() {
            return domainID;
        }

        public String getDomainCode() {
            return domainCode;
        }

        public String getDomainName() {
            return domainName;
        }

        public String getDeviceDomainName() {
            return deviceDomainName;
        }

        public HashMap<String,List<UserReportData>> getTokens() {
            return tokens;
        }

        /**
         * Keeps the given map itself, so later changes made through the caller's reference show up
         * here as well.
         */
        public void setTokens(HashMap<String,List<UserReportData>> tokens) {
            this.tokens = tokens;
        }

        public List<UserReportData> getUserReportData() {
            return userReportData;
        }

        public void setUserReportData(List<UserReportData> userReportData) {
            this.userReportData = userReportData;
        }

        public List<DeviceReportData> getDeviceReportData() {
            return deviceReportData;
        }

        public void setDeviceReportData(List<DeviceReportData> deviceReportData) {
            this.deviceReportData = deviceReportData;
        }
    }
}
