/*
 * Command-line demo that drives the OkHttp network the way a host app would. It routes Grace's log
 * to standard output and turns LogUtil on, then for each URL argument warms a connection to its
 * host, runs a blocking GET and then an asynchronous GET on the same NetCall. The executor runs
 * every task on the calling thread, in order, and a latch holds the loop until each asynchronous
 * GET has reported back.
 */
package com.yy.grace.example;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;

/**
 * Does the host's part for each URL given: pre-connection of its host, one synchronous GET and
 * one asynchronous GET through the OkHttp network.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        Grace.setILog(new Grace.ILog() {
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
        });
        // Without this, LogUtil drops every line even though an ILog is set.
        LogUtil.setLogEnable(true);
        Executor executor = Runnable::run;
        NetworkOkHttp network = NetworkOkHttp.network();
        for (String url : args) {
            // HttpUrl.get throws IllegalArgumentException for a malformed or non-http(s) argument,
            // which ends the program.
            HttpUrl httpUrl = HttpUrl.get(url);
            network.preConnectionStreams(1, Collections.singletonList(new NetworkConverter.Factory.HostNetWorkMap(
                    httpUrl.host() + ":" + httpUrl.port(), Collections.singletonList(network))), executor);
            // The cast is unchecked because networkConverter returns a wildcard-typed converter.
            @SuppressWarnings("unchecked")
            NetCall<String> call = (NetCall<String>) network.networkConverter(network)
                    .convert(network, new RequestTags(), executor);
            // No method is set, so this is a GET with the default timeouts.
            Request<String> request = new Request.Builder<String>().url(url).build();
            try {
                AbstractResponse response = call.executeRequest(request);
                // body() reads the whole body and closes it, so the length is read only once.
                System.out.println("sync GET " + url + ": code " + response.code() + ", " + response.body().length + " bytes");
            } catch (IOException e) {
                System.out.println("sync GET " + url + " failed: " + e);
            }
            // One latch per URL, counted down on either callback, including when reading the body
            // fails.
            CountDownLatch done = new CountDownLatch(1);
            call.executeRequest(request, new NetCall.OnAbstractResponseCallback() {
                @Override
                public void onAbstractResponse(AbstractResponse response) {
                    try {
                        System.out.println("async GET " + url + ": code " + response.code() + ", " + response.body().length + " bytes");
                    } catch (IOException e) {
                        System.out.println("async GET " + url + " failed: " + e);
                    }
                    done.countDown();
                }

                @Override
                public void onFail(IOException e) {
                    System.out.println("async GET " + url + " failed: " + e);
                    done.countDown();
                }
            });
            // Waits with no time limit, so a callback that is never invoked would stop the loop
            // here.
            done.await();
        }
        // OkHttp's dispatcher threads would keep the JVM up for a minute after the last call.
        System.exit(0);
    }
}
