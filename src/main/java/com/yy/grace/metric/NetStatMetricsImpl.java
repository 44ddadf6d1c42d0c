/*
 * Immutable record of one call's metric: fixed fields come from the constructor, while received
 * bytes, protocol, total time, redirects, remote ip and reuse are looked up in a copied params map
 * under fixed lower-case keys. A key that is absent, or a number key holding a non-number, reads
 * as 0, false or null instead of throwing. toString prints every field and the sorted params;
 * NetworkStatImpl logs that string, and the tests search it for substrings such as "reuse=true" or
 * "code=307, finishedReason=0, method=POST".
 */
package com.yy.grace.metric;

import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the values a call's listener gathered; the timing, address and reuse values are read from
 * the params map under the listener's keys.
 */
public class NetStatMetricsImpl implements NetStatMetrics {
    private final Map<String, Object> params;
    private final AbstractBizTag bizTag;
    private final int code;
    private final int finishedReason;
    private final Exception exception;
    private final String method;
    private final String url;
    private final String contentEncoding;
    private final String serviceName;
    private final String methodName;
    private final String tlsVersion;

    public NetStatMetricsImpl(Map<String, Object> params, AbstractBizTag bizTag, int code, int finishedReason,
                              Exception exception, String method, String url, String contentEncoding,
                              String serviceName, String methodName, String tlsVersion) {
        // The TreeMap copy detaches this record from later changes to the caller's map and makes
        // toString print keys sorted, e.g. {protocol=h2, receivedbytecount=5, ...}; a null params
        // map throws NullPointerException here.
        this.params = new TreeMap<>(params);
        this.bizTag = bizTag;
        this.code = code;
        this.finishedReason = finishedReason;
        this.exception = exception;
        this.method = method;
        this.url = url;
        this.contentEncoding = contentEncoding;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.tlsVersion = tlsVersion;
    }

    /**
     * Any Number is widened through longValue, e.g. Integer 5 gives 5L; an absent key or a
     * non-number value gives 0.
     */
    private long longParam(String key) {
        Object value = params.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public AbstractBizTag getBizTag() {
        return bizTag;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public long getReceivedByteCount() {
        return longParam("receivedbytecount");
    }

    @Override
    public String getProtocol() {
        return (String) params.get("protocol");
    }

    @Override
    public long getTotalTimeMs() {
        // Total time is whatever number sits under "reqend"; 0 when absent.
        return longParam("reqend");
    }

    @Override
    public boolean isRetry() {
        // A call counts as a retry once at least one redirect was recorded; 0 or absent gives
        // false.
        return longParam("redirects") > 0;
    }

    @Override
    public String getRemoteIp() {
        return (String) params.get("remoteip");
    }

    @Override
    public boolean getSocketReused() {
        // Comparing with Boolean.TRUE makes an absent or non-Boolean value read as false instead
        // of throwing.
        return Boolean.TRUE.equals(params.get("reuse"));
    }

    @Override
    public String getContentEncoding() {
        return contentEncoding;
    }

    @Override
    public int getFinishedReason() {
        return finishedReason;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        // Field order is relied on: the tests look for "code=..., finishedReason=..., method=..."
        // as one contiguous substring, so reordering these lines would make them fail.
        return "NetStatMetrics{code=" + code
                + ", finishedReason=" + finishedReason
                + ", method=" + method
                + ", url=" + url
                + ", serviceName=" + serviceName
                + ", methodName=" + methodName
                + ", tlsVersion=" + tlsVersion
                + ", contentEncoding=" + contentEncoding
                + ", bizTag=" + bizTag
                + ", exception=" + exception
                + ", params=" + params + "}";
    }
}
