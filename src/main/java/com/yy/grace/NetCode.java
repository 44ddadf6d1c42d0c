package com.yy.grace;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Codes reported for failed calls in place of an HTTP code; all are negative, so none is a valid
 * HTTP code.
 */
public class NetCode {
    public static final int TIMEOUT = -1001;
    public static final int UNKNOWN_HOST = -1002;
    public static final int CONNECT_REFUSED = -1003;
    public static final int SSL_ERROR = -1004;
    public static final int IO_ERROR = -1005;

    /**
     * Subclasses map like their parent, so SSLHandshakeException gives SSL_ERROR. Any other
     * IOException, and null, gives IO_ERROR.
     */
    public static int getErrorCodeByExc(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return TIMEOUT;
        }
        if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        }
        if (e instanceof ConnectException) {
            return CONNECT_REFUSED;
        }
        if (e instanceof SSLException) {
            return SSL_ERROR;
        }
        return IO_ERROR;
    }
}
