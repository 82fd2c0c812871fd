/*
 * Runs registration with its data carried in a "Payload" HTTP header instead of the body, in both
 * directions. doPost turns the header back into bytes with a MIME Base64 decoder and hands them to
 * process(). process() loads the domain keys through a pooled connection and dispatches on "a": 0
 * sends the device configuration, 1 sets the PIN, and anything else rejects the request.
 * sendReply() Base64-encodes the reply into the response's Payload header and sends an empty body.
 */
package com.belnovia.server;

import com.belnovia.client.TokenClientType;
import com.belnovia.crypto.wEncKeys;
import com.belnovia.crypto.wEncKeysFactory;
import com.belnovia.db.PooledConnectionManager;
import com.belnovia.util.B64;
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

public class InitDevice5AES extends HttpServlet {
	static Logger logger = Logger.getLogger(InitDevice5AES.class);
	Properties wikidCodeProperties = null;
	/**
	 * Built once in init() and shared by every request's DeviceTransactionExec.
	 */
	private keyList keys;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		//Configure the Log4J logger
		PropertyConfigurator.configure("/etc/WiKID/log4j.properties");
		// A failure building the key list becomes a ServletException, so the servlet fails to
		// initialize.
		try {
			this.keys = new keyList("wikidadmin","");
		}
		catch (SQLException sqle) {
			throw new ServletException(sqle);
		}
		catch (ClassNotFoundException cnfe) {
			throw new ServletException(cnfe);
		}
	}

	public void destroy() {
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException {
		String data = request.getHeader("Payload");
		// '@' marks line breaks, since a raw line break can't appear in an HTTP header value. They
		// are turned back into newlines before decoding, and the MIME decoder accepts Base64 split
		// by line separators.
		data = data.replace('@','\n');
		logger.debug("encoded data length:" + data.length());
		byte[] txData = Base64.getMimeDecoder().decode(data);
		logger.debug("un-encoded data length:" + txData.length);
		process(txData,request,response);
	}

	private void process(byte[] txData,HttpServletRequest request,HttpServletResponse response) {
		try {
			int requestAction = -1;
			// D and CT default to -1 when absent; a non-numeric value throws, the outer catch logs
			// it, and no reply is sent.
			long deviceID = request.getParameter("D")==null?-1L:Long.parseLong(request.getParameter("D"));
			String domainCode = request.getParameter("S");
			String embedded_id = request.getParameter("EID");
			int id_cryptotype = (null==request.getParameter("CT"))?-1:Integer.parseInt(request.getParameter("CT"));

			try {
				// A missing or bad "a" keeps -1, which reaches the "Invalid Request" branch.
				requestAction = Integer.parseInt(request.getParameter("a"));
				logger.debug("Determined requested action: "+requestAction);
			}
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				logger.error("IO error during registration -- recieved action: "+request.getParameter("a"),nfe);
			}

			boolean lockedToken = (request.getParameter("lck")!=null)&&(request.getParameter("lck").equals("1"));
			Connection con = null;
			try {
				con = PooledConnectionManager.getConnection();
				logger.debug("Acquired database connection from the pool.");

				// The one-element array is an out parameter that carries the key factory back
				// beside the domain keys.
				wEncKeysFactory[] wkeyfactoryOut = new wEncKeysFactory[1];
				wEncKeys domKeys = ServletCrypto.getDomKeyAndFactory(request,con,wkeyfactoryOut);
				wEncKeysFactory wkeyfactory = wkeyfactoryOut[0];
				logger.debug("Successfully loaded domain keys for transaction.");

				long clientType = TokenClientType.resolveTypeFromUA(request.getHeader("User-Agent"));

				byte[] reply = null;
				DeviceTransactionExec dte = new DeviceTransactionExec(this.keys,true,lockedToken);
				switch (requestAction) {
					case 0:
						logger.debug("Sending device config ...");
						reply = dte.sendDeviceConfig(domainCode,txData,con,wkeyfactory,domKeys,id_cryptotype,clientType);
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
						sendReply(response,"Invalid Request".getBytes());
				}
			}
			catch (SQLException e) {
				// Only SQLException is handled here. Other failures pass through finally, which
				// still returns the connection to the pool, and reach the outer catch.
				if (requestAction == 0) {
					logger.error("DB Error in Registration Phase 1", e);
				}
				else {
					logger.error("DB Error in Registration Phase 2", e);
				}
			}
			finally {
				PooledConnectionManager.closeConnection(con);
			}
		}
		catch (Exception e) {
			logger.error(e,e);
		}
	}

	private void sendReply(HttpServletResponse response,byte[] reply) {
		try {
			logger.debug("Sending reply to client...");
			response.setContentType("image/vnd.wap.wbmp");
			response.setHeader("Cache-Control","must-revalidate, no-store");
			logger.debug("un-encoded data length:" + reply.length);
			// The reply is Base64-encoded and its line breaks are turned into '@', so it fits in
			// one header value and mirrors the request decoding in doPost.
			String payload = B64.encodeBytes(reply);
			payload = payload.replace('\n','@');
			logger.debug("encoded data length:" + payload.length());
			response.setHeader("Payload",payload);
			// Content-Length 0 tells the client the body is empty; the reply travels only in the
			// header.
			response.setContentLength(0);
			response.flushBuffer();
			logger.debug("Completed sending reply.");
		}
		catch (IOException e) {
			logger.error(e,e);
		}
	}
}
