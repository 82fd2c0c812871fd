/*
 * Serves passcode requests posted by devices. doPost reads the whole body, notes whether the lck
 * parameter marks a locked token, hands both to DeviceTransactionExec with the key list loaded in
 * init, and writes back whatever bytes it returns. Timers around the read, the reply and the whole
 * request add their complete() results to the StatsCounter totals.
 */
package com.belnovia.server;

import com.belnovia.util.keyList;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Handles online passcode requests: reads the encrypted PIN request from the
 * body and replies with the passcode (or a one byte refusal).
 */
public class GetPasscode4AES extends HttpServlet {
	static Logger logger = Logger.getLogger(GetPasscode4AES.class);
    private keyList keys;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        //Configure the Log4J logger
        PropertyConfigurator.configure("/etc/WiKID/log4j.properties");
        try {
            keys = new keyList("wikidadmin", "");
        }catch (SQLException sqle) {
        	sqle.printStackTrace();
        }catch (ClassNotFoundException cnfe) {
        	cnfe.printStackTrace();
        }
    }

    public void doPost(
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Timer doPostTimer = Timer.getTimer();
        logger.debug("Received passcode request.");
        byte[] txData = new byte[0];

        Timer inputStreamTimer = Timer.getTimer();
        try {
            int contentLen = request.getContentLength();
            DataInputStream dis = new DataInputStream(request.getInputStream());
            // Content-Length is -1 when it is unknown, which makes this allocation throw and
            // leaves txData as the empty array that is still processed.
            txData = new byte[contentLen];
            dis.readFully(txData);
        } catch (Exception e) {
            logger.error("IO error reading passcode request", e);
        }
        StatsCounter.inputStream += inputStreamTimer.complete();

        //lck = lockToken
        final boolean lockedToken = request.getParameter("lck")!=null && request.getParameter("lck").equals("1");

        // lockedToken is true only when lck is exactly "1".
        DeviceTransactionExec dte = new DeviceTransactionExec(this.keys, true, lockedToken);
        byte[] reply = dte.processPasscodeRequest(txData, request);

        Timer passcodeTXTimer = Timer.getTimer();
        // The bytes from processPasscodeRequest go out unchanged, whether they hold a passcode or
        // a refusal.
        sendReply(response, reply);
        StatsCounter.passcodeTX += passcodeTXTimer.complete();

        StatsCounter.doPost += doPostTimer.complete();
    }

    private void sendReply(HttpServletResponse response, byte[] reply){
        try{
            logger.debug("Sending reply to client...");
            // Length, type and no-store caching are set before the body is written, since headers
            // can no longer change once the response is committed.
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
