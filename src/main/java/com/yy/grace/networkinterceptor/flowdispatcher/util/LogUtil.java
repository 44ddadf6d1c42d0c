/*
 * Each method checks a single volatile switch, then forwards to whatever ILog Grace holds at that
 * moment, so a log installed later through Grace.setILog is used with no rewiring here.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.util;

import com.yy.grace.Grace;

/**
 * Passes lines to Grace's log while logging is on; it is off by default.
 */
public class LogUtil {
    /**
     * volatile, so a switch flipped on one thread is seen by call and callback threads without
     * locking.
     */
    private static volatile boolean sLogEnable = false;

    public static boolean isLogEnable() {
        return sLogEnable;
    }

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (sLogEnable) {
            Grace.getILog().d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sLogEnable) {
            Grace.getILog().i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sLogEnable) {
            Grace.getILog().e(tag, msg);
        }
    }
}
