package com.yy.grace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * What the app hands in to the network backends: its log, its resolver and the TLS 1.3 choice.
 * Each may be set at any time; OkhttpStack reads the TLS 1.3 choice on every request.
 */
public class Grace {

    public interface ILog {
        void d(String tag, String msg);

        void i(String tag, String msg);

        void e(String tag, String msg);
    }

    public interface IDns {
        /**
         * Null or an empty list lets the caller fall back to the system resolver.
         */
        List<InetAddress> lookup(String hostname) throws UnknownHostException;
    }

    /**
     * The default log prints each line to standard output, as "D/tag: msg", with the level letter
     * first.
     */
    private static volatile ILog sLog = new ILog() {
        @Override
        public void d(String tag, String msg) {
            System.out.println("D/" + tag + ": " + msg);
        }

        @Override
        public void i(String tag, String msg) {
            System.out.println("I/" + tag + ": " + msg);
        }

        @Override
        public void e(String tag, String msg) {
            System.out.println("E/" + tag + ": " + msg);
        }
    };
    /**
     * The default resolver answers null for every host, so callers fall back to the system
     * resolver.
     */
    private static volatile IDns sDns = hostname -> null;
    /**
     * These fields are volatile, so a value set on one thread is seen by request threads without a
     * lock.
     */
    private static volatile boolean sEnableTlsV1_3 = false;

    public static ILog getILog() {
        return sLog;
    }

    public static void setILog(ILog log) {
        sLog = log;
    }

    public static IDns getDns() {
        return sDns;
    }

    public static void setDns(IDns dns) {
        sDns = dns;
    }

    public static boolean enableTlsV1_3() {
        return sEnableTlsV1_3;
    }

    public static void setEnableTlsV1_3(boolean enable) {
        sEnableTlsV1_3 = enable;
    }
}
