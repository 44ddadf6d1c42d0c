package com.yy.grace;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Turns a network tag into a call that runs requests on that network.
 */
public interface NetworkConverter<T, N extends NetworkConverter.Network> {

    NetCall<T> convert(N network, RequestTags requestTags, Executor executor);

    interface Network {
        String name();
    }

    interface Factory {
        /**
         * Null when this factory does not serve the given network.
         */
        NetworkConverter<?, Network> networkConverter(Network network);

        /**
         * Some entries start nothing and hand nothing to the executor: null, a null or empty host,
         * or one listing no network this factory serves.
         */
        void preConnectionStreams(int numStreams, List<HostNetWorkMap> hostNetWorkMaps, Executor executor);

        /**
         * A host to warm up, with the networks that may serve it.
         */
        class HostNetWorkMap {
            /**
             * The host carries its port, as "localhost:8443".
             */
            public String host;
            public List<Network> networkList;

            public HostNetWorkMap(String host, List<Network> networkList) {
                this.host = host;
                this.networkList = networkList;
            }
        }
    }
}
