package com.belnovia.data;

import java.util.Date;

/**
 * Something that happened to a user (type 2: device disabled after bad PIN attempts).
 */
public class WiKIDEvent {
    private final int type;
    private final String user;
    private final Date date;

    public WiKIDEvent(int type, String user, Date date) {
        this.type = type;
        this.user = user;
        this.date = date;
    }

    /**
     * This text is what WiKIDEventReporter logs; the date uses Date.toString.
     */
    public String toString() {
        return "WiKIDEvent type=" + type + " user=" + user + " date=" + date;
    }
}
