/*
 * Copies url, headers, method and body of a core Request into an okhttp3.Request and attaches the
 * request's BizTag as a tag keyed by BizTag.class, where OkHttpStat can read it back.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Request;
import com.yy.grace.metric.BizTag;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Turns the core's request into an OkHttp request; the BizTag rides along for OkHttpStat.
 */
public class OkHttpRequestTrans {

    public static <T> okhttp3.Request requestTrans(Request<T> request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            // header() replaces any earlier value, matching the one-value-per-name map of the core
            // request.
            builder.header(header.getKey(), header.getValue());
        }
        RequestBody body = null;
        // Only exact "GET" and "HEAD" go without a body; every other method gets one, empty when
        // none was set, e.g. a POST with a null body sends zero bytes instead of being rejected by
        // OkHttp for lacking a body.
        if (!"GET".equals(request.method()) && !"HEAD".equals(request.method())) {
            // A null content type gives a body with no media type.
            MediaType contentType = request.contentType() == null ? null : MediaType.parse(request.contentType());
            body = RequestBody.create(contentType, request.body() == null ? new byte[0] : request.body());
        }
        return builder.method(request.method(), body)
                .tag(BizTag.class, request.bizTag())
                .build();
    }
}
