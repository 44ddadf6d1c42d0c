/*
 * Runs one Grace request on OkHttp, either synchronously or through OkHttp's async dispatcher, and
 * wraps the result in an OkHttpResponse. All stacks share one static base client, built from
 * ClientProvider's client with a fixed connection pool, an OkHttpStat listener per call, and a DNS
 * lookup that falls back to the system resolver. Each request derives from that base a client with
 * its own timeouts, and the stack keeps the latest Call for cancel() and the latest Response for
 * disconnect().
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.security.Security;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

public class OkhttpStack<T> implements NetCall<T> {

    static final OkHttpClient okHttpClient;
    private NetworkConverter.Network network;
    private final RequestTags requestTags;
    private Executor executor;
    private Call call;
    private Response rawResponse;

    static {
        // With TLS 1.3 enabled, Conscrypt is inserted at position 1 so it is preferred over the
        // platform providers.
        if (Grace.enableTlsV1_3()) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
        okHttpClient = ClientProvider.getOnClientProvider().okhttpClient().newBuilder()
                .connectionPool(new ConnectionPool(10, 5, TimeUnit.MINUTES))
                .eventListenerFactory(call -> new OkHttpStat(call, true))
                .dns(hostname -> {
                    List<InetAddress> list = Grace.getDns().lookup(hostname);
                    // Grace's resolver is tried first; a null or empty result falls back to the
                    // system resolver.
                    if (list == null || list.size() <= 0) {
                        list = Dns.SYSTEM.lookup(hostname);
                    }
                    return list;
                })
                .build();
    }

    public OkhttpStack(NetworkConverter.Network network, RequestTags requestTags, Executor executor) {
        this.network = network;
        this.requestTags = requestTags;
        this.executor = executor;
    }

    @Override
    public AbstractResponse executeRequest(Request<T> request) throws IOException {
        buildCall(request);
        rawResponse = call.execute();
        return new OkHttpResponse(rawResponse, executor);
    }

    private void buildCall(Request<T> request) {
        // Removes the provider again when TLS 1.3 is off but Conscrypt is still registered; a
        // failure here is only printed.
        if (!Grace.enableTlsV1_3() && Security.getProvider(Conscrypt.newProvider().getName()) != null) {
            try {
                Security.removeProvider(Conscrypt.newProvider().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // newBuilder shares the base client's pool, dispatcher, DNS and listener factory, so only
        // the timeouts differ per request; they are in milliseconds, and 0 means no timeout in
        // OkHttp.
        call = okHttpClient.newBuilder()
                .connectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.readTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.writeTimeout(), TimeUnit.MILLISECONDS)
                .build()
                .newCall(OkHttpRequestTrans.requestTrans(request));
    }

    @Override
    public void executeRequest(Request<T> request,
                               OnAbstractResponseCallback onAbstractResponseCallback) {
        buildCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onAbstractResponseCallback != null) {
                    onAbstractResponseCallback.onFail(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Kept so that disconnect() can close it; these callbacks run on OkHttp's
                // dispatcher threads.
                rawResponse = response;
                if (onAbstractResponseCallback != null) {
                    onAbstractResponseCallback.onAbstractResponse(new OkHttpResponse(rawResponse, executor));
                }

            }
        });
    }

    @Override
    public void cancel() {
        // Does nothing until a request has built a call.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void disconnect() {
        Utils.closeQuietly(rawResponse);
    }
}
