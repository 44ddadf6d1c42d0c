/*
 * Immutable request value assembled by the nested Builder, which starts from GET, no body and a 10
 * 000 ms read timeout; build() copies the builder's fields into a Request. Headers are copied into
 * a new insertion-ordered map and wrapped as unmodifiable, so later header() calls on the same
 * builder do not reach a Request already built. The body array is passed by reference, not copied.
 * Connect and write timeouts cannot be set and always return the builder's default.
 */
package com.yy.grace;

import com.yy.grace.metric.BizTag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request as the core hands it to a network backend; T is the type the core converts the
 * response to. Timeouts are in ms.
 */
public class Request<T> {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String contentType;
    private final byte[] body;
    private final BizTag bizTag;
    private final int readTimeout;

    private Request(Builder<T> builder) {
        url = builder.url;
        method = builder.method;
        // The copy lets one builder build several requests that share no mutable map, and
        // LinkedHashMap keeps headers in the order they were added.
        headers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headers));
        contentType = builder.contentType;
        body = builder.body;
        bizTag = builder.bizTag;
        readTimeout = builder.readTimeout;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public String contentType() {
        return contentType;
    }

    public byte[] body() {
        return body;
    }

    public BizTag bizTag() {
        return bizTag;
    }

    /**
     * Always DEFAULT_TIMEOUT, 10 000 ms; only the read timeout follows the builder.
     */
    public int connectTimeout() {
        return Builder.DEFAULT_TIMEOUT;
    }

    public int readTimeout() {
        return readTimeout;
    }

    public int writeTimeout() {
        return Builder.DEFAULT_TIMEOUT;
    }

    public static class Builder<T> {
        static final int DEFAULT_TIMEOUT = 10_000;
        private String url;
        /**
         * No url is required here, so a builder built without url() yields a Request whose url()
         * is null.
         */
        private String method = "GET";
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String contentType;
        private byte[] body;
        private BizTag bizTag;
        private int readTimeout = DEFAULT_TIMEOUT;

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        /**
         * The body and its content type are left out for GET and HEAD.
         */
        public Builder<T> method(String method, String contentType, byte[] body) {
            // Stored as given; OkHttpRequestTrans matches it case-sensitively against "GET" and
            // "HEAD".
            this.method = method;
            this.contentType = contentType;
            this.body = body;
            return this;
        }

        public Builder<T> header(String name, String value) {
            // put replaces an earlier value for the same name, so each name keeps one value; names
            // differing only in case stay separate entries.
            headers.put(name, value);
            return this;
        }

        public Builder<T> bizTag(BizTag bizTag) {
            this.bizTag = bizTag;
            return this;
        }

        /**
         * Milliseconds, with no range check; zero or a negative value is passed on unchanged.
         */
        public Builder<T> readTimeout(int readTimeoutMs) {
            this.readTimeout = readTimeoutMs;
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
