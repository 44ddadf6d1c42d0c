package com.yy.grace.metric;

/**
 * The metric of one finished, failed or cancelled call.
 */
public interface NetStatMetrics {

    AbstractBizTag getBizTag();

    String getUrl();

    /**
     * The HTTP status on success. On failure it is a negative NetCode, as -1001 for a timeout.
     */
    int getCode();

    String getMethod();

    long getReceivedByteCount();

    String getProtocol();

    long getTotalTimeMs();

    /**
     * True when the call made follow-up requests, such as redirects.
     */
    boolean isRetry();

    String getRemoteIp();

    boolean getSocketReused();

    String getContentEncoding();

    /**
     * 0 finished, 1 failed, 2 cancelled.
     */
    int getFinishedReason();

    Exception getException();
}
