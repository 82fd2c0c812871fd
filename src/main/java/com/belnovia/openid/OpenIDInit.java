/*
 * Acts as the OpenID provider endpoint: init loads the configuration properties, points the shared
 * ServerManager at the configured endpoint URL, and publishes the manager, the properties and the
 * pending-request map as servlet context attributes that OPUserLogin reads. Requests are
 * dispatched on openid.mode: associate and check_authentication are answered by openid4java in
 * key-value form, checkid_setup and checkid_immediate are stored in the map under a random key and
 * redirected to the passcode form, and anything else gets an HTML discovery page naming the
 * provider endpoints. GETs for the root or for static-looking files are redirected to the signup
 * site instead.
 */
package com.belnovia.openid;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.openid4java.message.Message;
import org.openid4java.message.ParameterList;
import org.openid4java.server.ServerManager;

/**
 * Main WiKID OpenID.
 * On initialization, loads the OpenID properties file.
 * Provides necessary responses to Relying parties regarding the current OpenID's information.
 */
public class OpenIDInit extends HttpServlet {

    /**
     * Static, so the first configuration loaded is kept for the life of the class across repeated
     * init calls.
     */
    private static Properties openIDProperties;
    // thread-safe map of pending requests
    private final static Map dataMap = new ConcurrentHashMap();

    /**
     * Create a server manager and store in context
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);

        if (openIDProperties == null) {
            // An openidconfig init parameter overrides the default file under WEB-INF in the
            // webapp's real path.
            String ctxConfig = servletConfig.getInitParameter("openidconfig");
            File oIDConfigFile;

            if (ctxConfig != null) {
                oIDConfigFile = new File(ctxConfig);
            } else {
                oIDConfigFile = new File(servletConfig.getServletContext().getRealPath("/") + "/WEB-INF/WiKID-OpenID.properties");
            }
            // An unreadable file or a read error falls back to built-in defaults, so
            // openIDProperties is never null after this block.
            if (oIDConfigFile.canRead()) {
                try (FileReader reader = new FileReader(oIDConfigFile)) {
                    openIDProperties = new Properties();
                    openIDProperties.load(reader);
                } catch (IOException e) {
                    configDefaults(oIDConfigFile);
                }
            } else {
                configDefaults(oIDConfigFile);
            }
            System.out.println("WiKID OpenID configured with: " + openIDProperties.stringPropertyNames());
        }
        // The endpoint URL must be set before getServerManagerInstance, which throws when it is
        // null; a properties file without openidendpointurl therefore makes init fail.
        OpenIDFacade.setOPEndpointUrl(openIDProperties.getProperty("openidendpointurl"));
        ServerManager manager = OpenIDFacade.getServerManagerInstance();
        //store the newly created server
        servletConfig.getServletContext().setAttribute("OpenIDServerManager", manager);
        servletConfig.getServletContext().setAttribute("OpenIDProperties", openIDProperties);
        servletConfig.getServletContext().setAttribute("OpenIDDataMap", dataMap);
    }

    /**
     * A fallback that will allow for the openid service to work if the config file is missing.
     * @param oIDConfigFile the attempted property file
     */
    private void configDefaults(File oIDConfigFile) {
        System.err.print("Cant read from " + oIDConfigFile.getAbsolutePath());
        System.err.print("Using default openid values");
        // Sets only the endpoint, provider, base URI and signup keys.
        openIDProperties = new Properties();
        openIDProperties.setProperty("openidendpointurl", OpenIDConstant.DEF_OPENIDENDPOINTURL);
        openIDProperties.setProperty("openid2provider", OpenIDConstant.DEF_OPENIDENDPOINTURL);
        openIDProperties.setProperty("openidbaseuri", "http://localhost/");
        openIDProperties.setProperty("signupcontext", "http://localhost/openid");
    }

    /**
     * @see HttpServlet#doHead(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doHead(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws ServletException, IOException {
        super.doHead(httpServletRequest, httpServletResponse);
    }

    /**
     * <p>get for signup</p>
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
            throws ServletException, IOException {

        String signupContxt = openIDProperties.getProperty("signupcontext");
        String URI = httpServletRequest.getRequestURI();
        // The root and paths ending in .gif, .jpg, .png, .jsf or .html go to the signup site, for
        // example /logo.gif becomes the signupcontext value followed by /logo.gif; every other GET
        // is handled as an OpenID message.
        if (URI.equals("/")
                || URI.endsWith(".gif")
                || URI.endsWith(".jpg")
                || URI.endsWith(".png")
                || URI.endsWith(".jsf")
                || URI.endsWith(".html")) {
            httpServletResponse.sendRedirect(signupContxt + URI);
        } else {
            doPost(httpServletRequest, httpServletResponse);
        }
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        request.getSession(true);
        // Wraps all request parameters, so query-string and form values are handled alike.
        ParameterList requestParams = new ParameterList(request.getParameterMap());
        final String mode;
        if (requestParams.hasParameter(OpenIDConstant.HEADER_OPENID_MODE)) {
            mode = requestParams.getParameterValue(OpenIDConstant.HEADER_OPENID_MODE);
        } else {
            mode = null;
        }
        System.err.println("@@MODE: " + mode);
        System.err.println("@@Input parameters\n" + requestParams);
        System.err.println("@@Input headers\n" + listHeaders(request));

        // equals is called on the constant, so a missing mode (null) falls through to the
        // discovery reply.
        if (OpenIDConstant.ASSOCIATE.equals(mode)) {
            ServerManager manager = OpenIDFacade.getServerManagerInstance();
            Message responseMessage = manager.associationResponse(requestParams);
            System.out.println("\n\n=========Assoc=========");
            sendProcessReply(response, responseMessage.keyValueFormEncoding());
        } else if (OpenIDConstant.CHECKID_SETUP.equals(mode) || OpenIDConstant.CHECKID_IMMEDIATE.equals(mode)) {

            System.out.println("\n\n=========Request=========\n" + requestParams);
            // A fresh random key per request; the stored parameters are the only state carried
            // from here to OPUserLogin.
            String dataKey = getDataKey();
            dataMap.put(dataKey, requestParams);
            // Relative redirect to the login servlet, which looks the key up again in the same
            // map.
            response.sendRedirect("./login?" + OpenIDConstant.KEY + "=" + URLEncoder.encode(dataKey, "UTF-8"));
        } else if (OpenIDConstant.CHECK_AUTHENTICATION.equals(mode)) {
            ServerManager manager = OpenIDFacade.getServerManagerInstance();
            // Answers a relying party's direct request to confirm an assertion it received.
            Message responseMessage = manager.verify(requestParams);
            System.out.println("\n\n=========Reply=========");
            sendProcessReply(response, responseMessage.keyValueFormEncoding());
        } else {
            // Discovery reply when no known mode is present: an HTML page whose link elements name
            // the openid.server and openid2.provider URLs.
            String reply = createInitResponse(
                    openIDProperties.getProperty("openidendpointurl"),
                    openIDProperties.getProperty("openid2provider"));
            System.out.println("\n\n=========Init=========\n");
            sendProcessReply(response, reply);
        }
    }

    /**
     * Lists the request headers for logging.
     * @param request the incoming request
     * @return one "name:value" line per header
     */
    private String listHeaders(HttpServletRequest request) {
        StringBuffer sb = new StringBuffer();
        Enumeration e = request.getHeaderNames();

        while (e.hasMoreElements()) {
            String o = (String) e.nextElement();
            // Each header adds one name:value line; only the first value of a repeated header is
            // read.
            sb.append(o).append(":").append(request.getHeader(o)).append("\n");
        }

        return sb.toString();
    }

    /**
     * @return a new key to store datamap entries
     */
    private String getDataKey() {
        SecureRandom sr = new SecureRandom();
        // nextLong gives a signed 64-bit value, so keys are decimal strings such as 123 or -456.
        return Long.toString(sr.nextLong());
    }

    /**
     * Helper method for sending a response in response to a request
     * @param response The servlet response which would be the response to a normal request
     * @param reply The String which would be the reply.
     * @throws IOException
     */
    private void sendProcessReply(HttpServletResponse response, String reply)
            throws IOException {
        response.setStatus(HttpServletResponse.SC_OK);
        System.out.println(reply);
        // Length and body both come from getBytes in the platform default charset, so the declared
        // length matches the bytes written.
        response.setContentLength(reply.getBytes().length);
        // Date should have to be RFC 1123 compliant
        response.setDateHeader("Date", new Date().getTime());
        response.setHeader("Vary", "Accept-Encoding,User-Agent");
        response.setHeader("Connection", "close");
        response.setContentType("text/html");
        OutputStream os = response.getOutputStream();
        os.write(reply.getBytes());
        // Closing the stream ends the response, and the Connection: close header tells the client
        // not to reuse the socket.
        os.close();
    }

    /**
     * @param oIDServerURI value of the openid.server link
     * @param oID2ProviderURI value of the openid2.provider link
     * @return a response for a discovery request
     */
    private String createInitResponse(String oIDServerURI, String oID2ProviderURI) {

        Document doc = new Document();
        // Declares an XHTML 1.1 doctype; XMLOutputter's default format also writes an XML
        // declaration first.
        doc.setDocType(new DocType("HTML", "-//W3C//DTD XHTML 1.1//EN", "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd"));

        Element rootElem = new Element("HTML");
        doc.setRootElement(rootElem);
        Element headElem = new Element("HEAD");
        rootElem.addContent(headElem);

        Element linkElem = new Element("LINK");
        linkElem.setAttribute("REL", "openid.server");
        linkElem.setAttribute("HREF", oIDServerURI);
        headElem.addContent(linkElem);

        // The variable is reused for the second link; both links sit in HEAD in this order.
        linkElem = new Element("LINK");
        linkElem.setAttribute("REL", "openid2.provider");
        linkElem.setAttribute("HREF", oID2ProviderURI);
        headElem.addContent(linkElem);
        XMLOutputter outputter = new XMLOutputter();
        return outputter.outputString(doc);
    }
}
