/*
 * Serves device registration over GET or POST, with GET passed straight to doPost. doPost reads
 * the whole body, takes a pooled connection, loads the domain keys and key factory, and dispatches
 * on parameter "a": 0 returns the device configuration, 1 sets the device PIN, and anything else
 * gets "Invalid Request". The DeviceTransactionExec is built with both flags false, and a client
 * type that can't be resolved from the User-Agent is replaced by a fixed default. Replies go out
 * as the raw body through sendReply(), which sends a single 0xFF byte when there is no reply.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wCryptoException;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.keyList;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Handles device registration: sends the device config (action 0)
 * and sets the device PIN (action 1).
 */
public class InitDevice4S extends HttpServlet {
	static Logger logger = Logger.getLogger(InitDevice4S.class);
    Properties wikidCodeProperties = null;
    /**
     * Created once in init() and shared by every request's DeviceTransactionExec.
     */
    private keyList keys;



    public void init(ServletConfig config) throws ServletException {
        super.init(config);  
        // A failure building the key list becomes a ServletException, so the servlet fails to
        // initialize.
        try {
            keys = new keyList("wikidadmin", "");
        }catch (SQLException sqle) {
        	throw new ServletException(sqle);
        }catch (ClassNotFoundException cnfe) {
        	throw new ServletException(cnfe);
        }
    }

    public void destroy() {
    }

    public void doGet(
            HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {

        // GET and POST run the same code; parameters come from the query string either way, and
        // any body is read the same way.
        doPost(request,response);
    }

    public void doPost(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        logger.debug("Received client connection.");
        ServletInputStream is = null;
        DataInputStream dis = null;
        byte[] txData = new byte[0];

        int requestAction = -1; 

        try {
            // A missing or non-numeric "a" leaves -1, which selects the phase 2 error messages and
            // falls to the "Invalid Request" branch.
            requestAction = Integer.parseInt(request.getParameter("a"));
            logger.debug("Determined requested action.");
        }catch (NumberFormatException nfe) {
            logger.error("IO error during registration phase 1 -- recieved action: "+request.getParameter("a"), nfe); 
        }


        try {
            logger.debug("Preparing to read from client connection.");
            int contentLen = request.getContentLength();
            // A positive Content-Length is read with one readFully; zero or -1 (length unknown) is
            // read byte by byte until the end of the stream.
            if (contentLen > 0){
                is = request.getInputStream();
                dis = new DataInputStream(is);
                txData = new byte[contentLen];

                logger.debug("Reading BULK ( "+contentLen+" bytes)...");
                //Read in one go
                dis.readFully(txData);
                logger.debug("Bulk:: Got "+contentLen+" bytes of POST data");

            }else{
                //Read byte by byte until connection is closed
                //Probably not the most efficient method, but 
                //completes the task
                is = request.getInputStream();
                dis = new DataInputStream(is);	

                // available() is only logged; the loop below does not rely on it.
                logger.debug("bytes available: "+is.available());
                try{
                    // Each byte reallocates and copies the whole buffer, so n bytes cost about
                    // n²/2 copies: 2,000 bytes means about 2 million. A debug line is also logged
                    // per byte. EOFException is the normal exit.
                    while(true){
                        //Grow the buffer by one byte
                        byte[] temp = new byte[txData.length + 1];
                        System.arraycopy(txData, 0, temp, 0, txData.length);
                        temp[txData.length] = dis.readByte();
                        txData = temp;
                        logger.debug("Reading POST data...");
                    }
                }catch (EOFException eof){
                    logger.debug("Byte:: Got "+txData.length+" bytes of POST data");
                }catch (Exception ex) {
                    if (requestAction == 0){
                        logger.error("IO error during registration phase 1 -- recieved action: "+request.getParameter("a"), ex);
                    }else{
                        logger.error("IO error during registration phase 2 -- recieved action: "+request.getParameter("a"), ex);
                    }
                    logger.error(ex.getMessage() , ex);
                }
            }
        } catch (Exception e) { 
            // Action 0 is labelled phase 1; any other value, including -1, is labelled phase 2.
            if (requestAction == 0){
                logger.error("IO error during registration phase 1 -- recieved action: "+request.getParameter("a"), e);
            }else{
                logger.error("IO error during registration phase 2 -- recieved action: "+request.getParameter("a"), e);
            }
            logger.error(e.getMessage() , e);
        }


        Connection con = null;
        // An absent D gives -1, and only action 1 uses this value.
        long deviceID = request.getParameter("D") == null ? -1 : Long.parseLong( request.getParameter("D") );

        String domainCode = request.getParameter("S");
        
        String embedded_id = request.getParameter("EID");
        
        try{
        	con = PooledConnectionManager.getConnection();
			// The one-element array is an out parameter, so the static helper can return the
			// factory along with the domain keys.
			wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
        	wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con, wkeyfactoryOut); 
        	wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
			long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));
			// A result of 0 from resolveTypeFromUA means no match, so the fixed default replaces
			// it; any other value is kept as resolved.
			if (clientType==0L) //no type resolved from the User-Agent
				clientType = 2032L;		//fall back to the default client type
            int id_cryptotype =  (null==request.getParameter("CT"))?-1:Integer.parseInt(request.getParameter("CT"));
                byte[] reply = null;
                // Both flags are false here, and this servlet reads no lck parameter.
                DeviceTransactionExec dte = new DeviceTransactionExec(this.keys, false, false);

                //Send the reply back to the client
                switch(requestAction){
                case 0:
                    logger.debug("Sending device config ...");
                    reply = dte.sendDeviceConfig(domainCode, txData, con,wkeyfactory,domKeys,id_cryptotype,clientType);
                    sendReply(response, reply);
                    logger.debug("Done sending device config.");
                    break;
                case 1:
                    logger.debug("Beginning device PIN ...");
                    reply = dte.setDevicePIN(deviceID,domainCode,txData,con,wkeyfactory,domKeys,embedded_id);
                    sendReply(response, reply);
                    logger.debug("Done with device PIN.");
                break;
                default:
                    logger.debug("invalid action request: "+requestAction);
                    sendReply(response, "Invalid Request".getBytes());
                break;
                }



        } catch (java.sql.SQLException e) {

            // SQL errors are logged by phase, and the method returns without writing a reply.
            if (requestAction == 0)
                logger.error( "DB Error in Registration Phase 1", e );
            else 
                logger.error( "DB Error in Registration Phase 2", e );
            e.printStackTrace();
            return;

        } catch (wCryptoException wce) {
            // Crypto failures are logged and end the request with no reply. Only these two
            // exception types are handled here; any other exception leaves doPost.
            logger.error( wce, wce );
            return;
        } finally {
				// Returns the connection to the pool on every exit path; con is still null if
				// getConnection threw.
				PooledConnectionManager.closeConnection(con);
		}
    }
    /**
     * Because a null reply becomes one byte, reply.length below always works and the body is never
     * empty. The length header is set before the write, and an IOException is only logged.
     */
    private void sendReply(HttpServletResponse response, byte[] reply){
	    // send a single 0xFF byte when there is no reply
	    if (null==reply)
	    	reply = new byte[]{(byte)0xFF};
        try{
            logger.debug("Sending reply to client...");
            response.setContentLength(reply.length);
            response.setContentType("image/vnd.wap.wbmp");
            response.setHeader("Cache-Control", "must-revalidate, no-store");
            OutputStream out = response.getOutputStream();
            out.write(reply);
            out.flush();
            response.flushBuffer();
            logger.debug("Completed sending reply. ("+reply.length+" bytes)");

        }catch (java.io.IOException e) {
            logger.error(e, e);
        }
    }

}
