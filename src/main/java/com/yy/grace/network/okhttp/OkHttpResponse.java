/*
 * Adapter answering code, headers and body bytes from one OkHttp Response; the executor argument
 * is not kept.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Response;

/**
 * Answers from the OkHttp response of one call.
 */
public class OkHttpResponse extends AbstractResponse {
    private final Response response;

    public OkHttpResponse(Response response, Executor executor) {
        this.response = response;
    }

    @Override
    public int code() {
        return response.code();
    }

    @Override
    public String header(String name) {
        return response.header(name);
    }

    @Override
    public byte[] body() throws IOException {
        // bytes() reads the whole body and closes it, so a second call fails; after
        // NetCall.disconnect closed the response, the tests expect IllegalStateException here.
        return response.body().bytes();
    }
}
