/*
 * Plugs OkHttp into the Grace network layer through a singleton that is both the network marker
 * and the factory for its converter. A request routed to this network becomes an OkhttpStack.
 * Hosts listed for pre-connection are warmed up on the caller's executor, using the shared client
 * that OkhttpStack builds.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.RequestTags;
import com.yy.grace.networkinterceptor.flowdispatcher.util.StringUtils;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public class NetworkOkHttp implements NetworkConverter.Factory, NetworkConverter.Network {

    private final static NetworkOkHttp sNetworkOkHttp = new NetworkOkHttp();

    private NetworkOkHttp() {
    }

    @Override
    public String name() {
        return "okhttp";
    }

    public static NetworkOkHttp network() {
        // Always the same instance.
        return sNetworkOkHttp;
    }


    @Override
    public NetworkConverter<?, NetworkConverter.Network> networkConverter(NetworkConverter.Network network) {
        // Answers only for this network; null tells the caller that some other factory must handle
        // it.
        if (network instanceof NetworkOkHttp) {
            return new NetworkConver<>();

        }
        return null;
    }


    @Override
    public void preConnectionStreams(final int numStreams, List<HostNetWorkMap> hostNetWorkMaps, Executor executor) {

        if (hostNetWorkMaps == null || hostNetWorkMaps.size() == 0) {
            return;
        }
        for (HostNetWorkMap hostNetWorkMap : hostNetWorkMaps) {
            // Skips null entries, empty hosts and hosts whose network list has no NetworkOkHttp.
            if (hostNetWorkMap != null && StringUtils.isNotEmpty(hostNetWorkMap.host)) {
                if (containOkHttpNetwork(hostNetWorkMap.networkList)) {
                    String host;
                    if (hostNetWorkMap.host.startsWith("https://")) {
                        host = hostNetWorkMap.host;
                    } else {
                        host = "https://" + hostNetWorkMap.host;
                    }
                    // Reading OkhttpStack.okHttpClient here runs OkhttpStack's static initializer
                    // if it has not run yet; both callbacks only log.
                    executor.execute(new PreConnectRunnable(OkhttpStack.okHttpClient, host, new PreConnectCallback() {
                        @Override
                        public void connectCompleted(@NotNull String url) {
                            Grace.getILog().i("PreConnection", "PreConnection success!!!!");
                        }

                        @Override
                        public void connectFailed(@NotNull Throwable t) {
                            Grace.getILog().i("PreConnection", "PreConnection connectFailed!!!!");
                        }
                    }));

                }

            }


        }


    }


    /**
     * Linear scan that returns true at the first NetworkOkHttp, and false for a null list or when
     * nothing matches.
     */
    public static boolean containOkHttpNetwork(List<NetworkConverter.Network> networkList) {
        if (networkList == null) {
            return false;
        }
        for (NetworkConverter.Network network : networkList) {
            if (network instanceof NetworkOkHttp) {
                return true;
            }


        }
        return false;

    }


    public static class NetworkConver<T> implements NetworkConverter<T, NetworkConverter.Network> {

        @Override
        public NetCall<T> convert(NetworkConverter.Network network, RequestTags requestTags, Executor executor) {
            // Makes a fresh stack for each conversion, so each NetCall owns its own Call and
            // response.
            return new OkhttpStack<>(network, requestTags, executor);
        }
    }


}
