/*
 * Test helpers shared by the OkHttp tests. trustingClient makes a self-signed localhost
 * certificate, returns a client builder that trusts it and leaves the matching server side in
 * serverCertificates for MockWebServer.useHttps. recordLog points Grace's log into the static LOG
 * list, from which metrics picks the NetworkStat lines; newCall converts a fresh network into a
 * NetCall running on the caller's thread; enqueue turns the asynchronous callback into a
 * CompletableFuture. Because LOG and serverCertificates are static, a test must call recordLog
 * before asserting on log lines and trustingClient before using serverCertificates.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.networkinterceptor.flowdispatcher.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Joins the backend as the core does, and records what reaches Grace's log.
 */
final class Calls {
    /**
     * CopyOnWriteArrayList because OkHttp dispatcher and callback threads append while the test
     * thread reads and clears.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Replaced on each trustingClient call; certificates from a later call are not trusted by a
     * client built earlier.
     */
    static HandshakeCertificates serverCertificates;

    /** A client that trusts a new certificate for localhost, which serverCertificates then serves. */
    static OkHttpClient.Builder trustingClient() {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        HandshakeCertificates clientCertificates = new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build();
        return new OkHttpClient.Builder()
                .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager());
    }

    static void recordLog() {
        Grace.setILog(new Grace.ILog() {
            @Override
            public void d(String tag, String msg) {
                LOG.add(tag + ": " + msg);
            }

            @Override
            public void i(String tag, String msg) {
                LOG.add(tag + ": " + msg);
            }

            @Override
            public void e(String tag, String msg) {
                LOG.add(tag + ": " + msg);
            }
        });
        // Logging is switched on only after the recorder is installed, and LOG is cleared last, so
        // lines from earlier tests cannot reach this test's assertions.
        LogUtil.setLogEnable(true);
        LOG.clear();
    }

    /** The metric lines that NetworkStatImpl wrote. */
    static List<String> metrics() {
        // NetworkStatImpl logs under the tag "NetworkStat" and the recorder writes "tag: msg",
        // hence this prefix.
        return LOG.stream().filter(line -> line.startsWith("NetworkStat: ")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static NetCall<String> newCall() {
        NetworkOkHttp network = NetworkOkHttp.network();
        // Runnable::run makes anything handed to the executor run on the calling thread.
        return (NetCall<String>) network.networkConverter(network).convert(network, new RequestTags(), Runnable::run);
    }

    /** Runs an asynchronous request; completes with the response, or exceptionally with the failure. */
    static CompletableFuture<AbstractResponse> enqueue(NetCall<String> call, Request<String> request) {
        CompletableFuture<AbstractResponse> result = new CompletableFuture<>();
        call.executeRequest(request, new NetCall.OnAbstractResponseCallback() {
            @Override
            public void onAbstractResponse(AbstractResponse response) {
                try {
                    // The body is read, and so closed, before completing, so a failure while
                    // reading it completes the future exceptionally; users of the future should
                    // read only the code and headers.
                    response.body();
                    result.complete(response);
                } catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }

            @Override
            public void onFail(IOException e) {
                result.completeExceptionally(e);
            }
        });
        return result;
    }
}
