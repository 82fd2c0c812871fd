/*
 * Serves the passcode step of an OpenID login: a GET looks up the pending request parameters
 * stored under the key query value in a shared map and renders an HTML form, and the POST of that
 * form checks the passcode for the stored request's openid.identity. Each check is recorded in a
 * PostgreSQL table through a lazily created c3p0 pool. A success then removes the map entry and
 * redirects to openid.return_to with a positive assertion, while a failure redirects back to the
 * form with status=failed. The properties and the map are static and come from servlet context
 * attributes that OpenIDInit publishes, so that servlet must be initialised first.
 */
package com.belnovia.openid;

import com.mchange.v2.c3p0.DataSources;
import com.belnovia.client.wClient;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

/**
 * WiKID OpenID login to confirm user identity
 */
public class OPUserLogin extends HttpServlet {

    /**
     * Shared configuration taken from the context on first init; it must hold the server address,
     * a numeric port, the certificate files and passwords read in init, and the domain code used
     * in doPost.
     */
    private static Properties openIDProperties;
    /**
     * Pending OpenID requests keyed by the random key OpenIDInit generates; an entry stays until a
     * successful passcode check removes it.
     */
    private static Map<String, ParameterList> dataMap;
    private wClient wc;
    /**
     * Connection pool shared by all instances, created on first use under the class lock in
     * getConnection.
     */
    private static DataSource pooled;

    /** 
     * @see javax.servlet.GenericServlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {

        // obtain reference to site-wide properties file used for configuration
        // note this is a singleton, instantiated via OpenIDInit
        if (openIDProperties == null) {
            // The null checks make later init calls reuse the references the first instance took
            // from the context.
            openIDProperties = (Properties)servletConfig.getServletContext().getAttribute("OpenIDProperties");
        }

        // obtain reference to site-wide inmemory map used for holding state
        // note this is a singleton, instantiated via OpenIDInit
        if (dataMap == null) {
            dataMap = (Map<String, ParameterList>) servletConfig.getServletContext().getAttribute("OpenIDDataMap");
        }

        // Built once per servlet instance; Integer.parseInt throws NumberFormatException if
        // wikid_server_port is absent or not numeric, which aborts init.
        wc = new wClient(openIDProperties.getProperty("wikid_server_ip"),
                Integer.parseInt(openIDProperties.getProperty("wikid_server_port")),
                openIDProperties.getProperty("wclient_cert_p12_file"),
                openIDProperties.getProperty("wclient_cert_pass"),
                openIDProperties.getProperty("cacertstore_file"),
                openIDProperties.getProperty("cacertstore_pass"));
    }

    /**
     * Shows the passcode form for the pending OpenID request.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

                String datakey = request.getParameter(OpenIDConstant.KEY);
                // A missing key parameter is treated the same as an unknown or already consumed
                // key and answered with 400.
                ParameterList oIDRequestParams = datakey == null ? null : dataMap.get(datakey);
                if (oIDRequestParams == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown or expired login key");
                    return;
                }
                // Only the exact value failed shows the error banner; any other status value is
                // ignored.
                boolean afterFailed = request.getParameter(OpenIDConstant.STATUS) != null && request.getParameter(OpenIDConstant.STATUS).equals(OpenIDConstant.FAILED);
                // The key is URL-encoded for the hidden field and decoded again in doPost; the
                // identity shown comes from the stored request, not from this request's
                // parameters.
                String form = getForm(URLEncoder.encode(datakey, "UTF-8"),
                oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_IDENTITY), afterFailed);
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_OK);
                // getBytes uses the platform default charset, and no charset is named in the
                // content type.
                response.getOutputStream().write(form.getBytes());

    }

    /**
     * Checks the submitted passcode and either asserts the identity or shows the form again.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Reverses the URL encoding applied to the hidden key field when the form was built.
        String datakey = URLDecoder.decode(request.getParameter(OpenIDConstant.KEY), "UTF-8");
        ParameterList oIDRequestParams = dataMap.get(datakey);
        if (oIDRequestParams == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown or expired login key");
            return;
        }
        // The identity to check comes from the stored request, not from anything the form submits.
        String userID = oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_IDENTITY);

        String passcode = request.getParameter("passcode");

        String wikidDomain = openIDProperties.getProperty("op_wikid_domain_code");

        // The boolean answer decides the whole outcome; it is logged before either branch so
        // failed attempts are recorded too.
        boolean result = wc.CheckCredentials(userID, passcode, wikidDomain);
        logRequest(oIDRequestParams, wikidDomain, result);
        if (result) {
            // Removing the entry before redirecting stops the same key from producing a second
            // assertion, while a failed attempt leaves it in place so the user may retry.
            dataMap.remove(datakey);
            sendPositiveAssertion(oIDRequestParams, response,
                    oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_IDENTITY),
                    oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_CLAIMED_ID));
        } else {
            // Sends the user back to doGet with the same key and the failed status, which makes
            // the form show its error banner.
            response.sendRedirect("./login?" + OpenIDConstant.KEY + "=" + datakey + "&" + OpenIDConstant.STATUS + "=" + OpenIDConstant.FAILED);
        }

    }

    /**
     * Records one attempt: finds the user row by claimed id and domain code, then inserts realm,
     * user id, return_to, the current epoch milliseconds and the result; an unknown claimed id is
     * only printed. Any SQLException is rethrown unchecked with just its message, which ends
     * doPost before any redirect.
     */
    private void logRequest(ParameterList oIDRequestParams, String wikidDomain, boolean result) {

        Connection con = null;
        try {
            con = getConnection("openid");


            PreparedStatement query = con.prepareStatement("select id_users from users where openid=? and domain_code=?");
            query.setString(1, oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_CLAIMED_ID));
            query.setString(2, wikidDomain);
            ResultSet rs = query.executeQuery();
            // Only the first matching row is used if several rows share the claimed id and domain
            // code.
            if (!rs.next()) {
                System.out.println("Recieved a request for OpenID: " + oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_CLAIMED_ID) + " which does not exist in the 'openid' database.");
            } else {
                long id_users = rs.getLong("id_users");

                PreparedStatement p = con.prepareStatement("insert into openid_consumers (openid_realm,id_users,openid_return_to,local_timestamp,result) values (?,?,?,?,?)");
                p.setString(1, oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_REALM));
                p.setLong(2, id_users);
                String returnTo = oIDRequestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_RETURN_TO);
                // For example a 300-character return_to is stored as its first 254 characters.
                if (returnTo.length() > 255) {
                    System.out.println("Return to was " + returnTo.length() + " long:\n" + returnTo);
                    returnTo = returnTo.substring(0, 254);//truncate to fit the column
                }
                p.setString(3, returnTo);
                // Stored as milliseconds since the epoch.
                p.setLong(4, new Date().getTime());
                p.setBoolean(5, result);
                p.execute();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            // Returns the connection to the pool on every path; an error while closing is ignored.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ignored) {
                }
            }
        }

    }

    /**
     * open a pooled connection
     * @param database name of the local postgres database
     * @return a connection from the pool
     * @throws SQLException
     */
    private Connection getConnection(String database) throws SQLException {
        // The class lock lets only one thread create the pool when several first requests arrive
        // together.
        synchronized (OPUserLogin.class) {
            if (pooled == null) {
                // Only the first call builds the pool, so every later call gets connections to the
                // first database name, whatever name it passes.
                DataSource unpooled = DataSources.unpooledDataSource("jdbc:postgresql://localhost/" + database, "postgres", "");
                pooled = DataSources.pooledDataSource(unpooled);
            }
        }
        return pooled.getConnection();
    }

    /**
     * Escapes characters that have a meaning in HTML.
     */
    private static String escapeHtml(String text) {
        // Null passes through, and StringBuffer.append then writes the text null.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; for example a<b becomes a&lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * @param dataKey data key to use for submission form
     * @param openId openID identifier of login
     * @param afterFailed the user already failed authentication
     * @return A login form
     */
    private String getForm(String dataKey, String openId, boolean afterFailed) {
        // Builds the whole page as one string; the key goes into a single-quoted value attribute
        // and the identity is HTML-escaped before insertion.
        StringBuffer sb = new StringBuffer("<html>");
        sb.append("<head><title>WiKID OpenID Login</title>");
        sb.append("    <style type=\"text/css\">");
        sb.append("        /* unvisited link */");
        sb.append("        a:link {");
        sb.append("            text-decoration: none;");
        sb.append("            font-family: arial, sans-serif;");
        sb.append("            color: #aa0000\n");
        sb.append("        }");
        sb.append("        /* visited link */");
        sb.append("        a:visited {");
        sb.append("            text-decoration: none;");
        sb.append("            font-family: arial, sans-serif;");
        sb.append("            color: #aa0000\n");
        sb.append("        }");
        sb.append("        /* mouse over link */");
        sb.append("        a:hover {");
        sb.append("            text-decoration: none;");
        sb.append("            font-family: arial, sans-serif;");
        sb.append("            border:thin outset #aa0000;");
        sb.append("            color: #000000\n");
        sb.append("        }");
        sb.append("        /* selected link */");
        sb.append("        a:active {");
        sb.append("            text-decoration: none;");
        sb.append("            font-family: arial, sans-serif;");
        sb.append("            color: #aa0000\n");
        sb.append("        }");
        sb.append("        p {");
        sb.append("            font-family: arial, sans-serif;            ");
        sb.append("        }");
        sb.append("        .a2:hover {");
        sb.append("            border:0 none #ffffff;");
        sb.append("        }");
        sb.append("    </style>");
        sb.append("</head>");
        sb.append("<body>");
        sb.append("<center><a class=\"a2\" href='http://www.vendor.example/'><img class=\"a2\" src='/openid/images/logo.gif'");
        sb.append("                                                    alt=\"WiKID Systems Logo\" border=\"0\"/></a>");
        // The banner appears only when doGet saw status=failed.
        if (afterFailed) {
            sb.append("<p><font style=\"border:thin dotted #ff0000;font-family:arial,sans-serif;color:#ff0000\">Authentication Attempt Failed</font></p>");
        }
        // Posts to /login with the hidden key and the passcode field, which doPost reads by those
        // names.
        sb.append("    <form action='/login' method=post><input type=hidden name=key value='");
        sb.append(dataKey);
        sb.append("'>");
        sb.append("        <p>Authenticating:");
        sb.append("            <b><font style=\"border:thin solid #aa0000;padding:2px 3px 2px 2px;font-family: arial, sans-serif;\">");
        sb.append(escapeHtml(openId));
        sb.append("</font></b>");
        sb.append("        </p>");
        sb.append("        <p>");
        sb.append("            Passcode:<input name='passcode' type=\"password\">");
        sb.append("        <p/>");
        sb.append("        <p>");
        sb.append("            <input type=submit name=Login value=Login>");
        sb.append("        </p>");
        sb.append("    </form>");
        sb.append("    <table cellspacing=25 cellpadding=0>");
        sb.append("        <tr>");
        sb.append("            <td><a href='/openid/'><b>Sign Up!</b></a></td>            ");
        sb.append("            <td><a href='http://www.vendor.example/openid/overview'>Overview</a></td>");
        sb.append("            <td><a href='http://www.vendor.example/openid/FAQ'>FAQ</a></td>");
        sb.append("            <td><a href='http://www.vendor.example/'>About WiKID Systems</a></td>");
        sb.append("            <td><a href='http://openid.net/'>About OpenID</a></td>");
        sb.append("        </tr>");
        sb.append("    </table>");
        sb.append("</center>");
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * sendPositiveAssertion
     * authenticate user
     * @param requestParams the original OpenID request parameters
     * @param httpServletResponse response used to redirect back to the relying party
     * @param userSelectedId the asserted identity
     * @param userSelectedClaimedId the asserted claimed identifier
     */
    private void sendPositiveAssertion(ParameterList requestParams, HttpServletResponse httpServletResponse,
            String userSelectedId, String userSelectedClaimedId)
            throws IOException {
        // Throws RuntimeException if OpenIDInit has not yet set the endpoint URL on the shared
        // manager.
        ServerManager manager = OpenIDFacade.getServerManagerInstance();
        Boolean authenticatedAndApproved = true;
        // openid4java builds the positive response from the original request parameters; true
        // marks the user as authenticated and approved.
        Message response = manager.authResponse(requestParams, userSelectedId, userSelectedClaimedId, authenticatedAndApproved);
        String responseText = response.wwwFormEncoding();

        String concat = requestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_RETURN_TO).indexOf('?') == -1 ? "?" : "&";
        String url = requestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_RETURN_TO) + concat + responseText;
        System.out.println("Redirecting to: " + url);
        httpServletResponse.sendRedirect(url);
    }
}
