/*
 * Measures the wall-clock milliseconds from creation until each call to complete.
 */
package com.belnovia.server;

import java.util.Date;

public class Timer {
    private long begin;
    private Timer() { begin = (new Date()).getTime(); }
    public static Timer getTimer() { return new Timer(); }
    /**
     * Can be called repeatedly; each call measures from the same starting time.
     */
    public long complete() { return (new Date()).getTime() - begin; }
}
