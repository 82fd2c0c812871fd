/*
 * Servlet for the lookup steps around pre-registration, with its data carried as in PreRegister:
 * Base64 in a Payload header, with '@' for line breaks. process reads the domain code, cryptotype
 * and action, then loads the domain keys via ServletCrypto on a pooled connection. It resolves the
 * client type from the User-Agent and sends action 0 to DeviceTransactionExec.sendPublicKey and
 * action 1 to getPreRegDomain. Any other or unparseable action gets an 'Invalid Request' reply,
 * and the connection returns to the pool in a finally block.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.keyList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import java.util.Base64;
import com.belnovia.util.B64;

public class PreRegisterLookup extends HttpServlet {
    static Logger logger;
    Properties wikidCodeProperties = null;
    private keyList keys;

    static
    {
        /* initialize the logging system */
       logger = Logger.getLogger(PreRegisterLookup.class);
    }

    /**
     * @see javax.servlet.Servlet#init(ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        // configureAndWatch also starts log4j's watcher, which reloads the file when it changes,
        // unlike PreRegister's one-time configure.
        PropertyConfigurator.configureAndWatch("/etc/WiKID/log4j.properties");

        try
        {
          // Built once here and shared by the DeviceTransactionExec of every request; a failure
          // makes init throw ServletException.
          keys = new keyList("wikidadmin","");
        }
        catch (SQLException sqle) { throw new ServletException(sqle); }
        catch (ClassNotFoundException cnfe) { throw new ServletException(cnfe); }
    }

    /**
     * @see javax.servlet.Servlet#destroy()
     */
    public void destroy() { }


    public void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws IOException, ServletException {

        String data = request.getHeader("Payload");
        // Reverses sendReply's '@' substitution before MIME decoding; a missing Payload header
        // makes data null, and this line throws.
        data = data.replace('@', '\n');
        logger.debug("encoded data length:" + data.length());
        byte txData[] = Base64.getMimeDecoder().decode(data);
        logger.debug("un-encoded data length:" + txData.length);
        process(txData, request, response);
        return;

    }

    private void process( byte[] txData, HttpServletRequest request, HttpServletResponse response ) {

        try {
        
            int requestAction = -1;
            Connection con = null;

            // A non-numeric D throws here, and the request ends in the outer catch with only a log
            // entry and no reply.
            long deviceID = (request.getParameter("D") == null)?-1:Long.parseLong(request.getParameter("D"));
            String domainCode = request.getParameter("S");

            @SuppressWarnings(value="unused")
            String embedded_id = request.getParameter("EID");
            
            //need to pass the cryptotype into getDomKeyAndFactory because that's where the pub/priv keys are seeded based on the domain
            int id_cryptotype = null == request.getParameter("CT") ? -1 : Integer.parseInt(request.getParameter("CT"));
            
            try
            {
              // A missing or non-numeric 'a' leaves requestAction at -1, so the default branch
              // answers 'Invalid Request'.
              requestAction = Integer.parseInt(request.getParameter("a"));
              logger.debug("Determined requested action: " + requestAction);
            }
            catch (NumberFormatException nfe)
            {
              nfe.printStackTrace();
              logger.error("IO error during registration -- recieved action: " + request.getParameter("a"),nfe);
            }

            boolean lockedToken = request.getParameter("lck") != null && request.getParameter("lck").equals("1");
            
            try {
                con = PooledConnectionManager.getConnection();
                logger.debug( "Acquired database connection from the pool." );

                // One-element out parameter that getDomKeyAndFactory fills with the factory
                // matching the returned keys.
                wEncKeysFactory wkeyfactoryOut[] = new wEncKeysFactory[1];

                wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request, con,
                    wkeyfactoryOut);
                wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
                    
                logger.debug( "Successfully loaded domain keys for transaction." );                
                // Unlike PreRegister, the resolved client type is kept and passed to both
                // handlers.
                long idClientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));
                DeviceTransactionExec dte = new DeviceTransactionExec(keys, true, lockedToken);

                byte[] reply;
                switch (requestAction) {
                    case 0:
                        logger.debug( "Sending device public key ..." );                            
                        reply = dte.sendPublicKey(domainCode, txData, con, wkeyfactory, domKeys, id_cryptotype, idClientType); 
                        sendReply(response,reply);                            
                        logger.debug( "Done sending device public key." );
                        break;
                    case 1:
                        logger.debug( "Beginning pre-reg domain lookup ..." );
                        // getPreRegDomain also receives the response object, and its returned
                        // bytes are still sent through sendReply afterwards.
                        reply = dte.getPreRegDomain(request, txData, con, wkeyfactory, domKeys, id_cryptotype, idClientType, response);
                        sendReply(response,reply);
                        logger.debug( "Done with pre-reg domain lookup." );
                        break;
                    default:
                        logger.debug("invalid action request: " + requestAction);
                        sendReply(response,"Invalid Request".getBytes());
                }

            } catch ( SQLException e ) {
                // Action 0 is logged as phase 1, and anything else, including the lookup action 1,
                // as phase 2.
                if( requestAction == 0 )
                    logger.error( "DB Error in Registration Phase 1", e );
                else
                    logger.error( "DB Error in Registration Phase 2", e );
            } finally {
                // Runs on every path, so the pooled connection is returned even when a handler
                // throws.
                PooledConnectionManager.closeConnection( con );
            } // end finally
        } catch (Exception e) { logger.error(e,e); }

    }

    private void sendReply( HttpServletResponse response, byte[] reply )
    {
        try {
            logger.debug("Sending reply to client...");
            response.setContentType("image/vnd.wap.wbmp");
            response.setHeader("Cache-Control","must-revalidate, no-store");
            logger.debug("un-encoded data length:" + reply.length);
            String payload = B64.encodeBytes(reply);
            // Each line break from the encoder becomes '@' so the value stays a single header
            // line; doPost undoes this.
            payload = payload.replace('\n', '@');
            logger.debug("encoded data length:" + payload.length());
            response.setHeader("Payload",payload);
            // The data travels only in the header, so the body is empty, and flushBuffer commits
            // the headers.
            response.setContentLength(0);
            response.flushBuffer();
            logger.debug("Completed sending reply.");
        } catch (IOException e) { logger.error(e,e); }
    }

}
