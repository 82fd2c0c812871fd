/*
 * Writes each event's toString to the log at warn level; close has nothing to release.
 */
package com.belnovia.server;

import com.belnovia.data.WiKIDEvent;

import org.apache.log4j.Logger;

/**
 * Reports events to the log.
 */
public class WiKIDEventReporter {
    static Logger logger = Logger.getLogger(WiKIDEventReporter.class);

    public void report(WiKIDEvent event) {
        logger.warn(event);
    }

    public void close() {
    }
}
