/*
 * Holds the process-wide source of base OkHttpClient instances, lazily defaulting to one that
 * builds a plain client on every call. OkhttpStack asks it only once, in its static initializer,
 * so a provider set after that no longer changes the shared client.
 */
package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

/**
 * 把获取OkhttpClient的接口抽象出来，用于统一管理；
 */

public class ClientProvider {

    public interface OnClientProvider {

        /**
         * 获取OkhttpClient <br>
         * 实现类可以在其中实现一些扩展功能；
         */
        OkHttpClient okhttpClient();
    }

    public static volatile OnClientProvider sOnClientProvider;

    /**
     * Double-checked lazy default; the volatile field lets the unlocked first read see a fully
     * published provider.
     */
    static OnClientProvider getOnClientProvider(){
        if (sOnClientProvider == null){
            synchronized (ClientProvider.class){
                if (sOnClientProvider == null){
                    sOnClientProvider = () -> new OkHttpClient();
                }
            }
        }
        return sOnClientProvider;
    }

    /**
     * 自定义OkhttpClient的提供者；<br>
     * 通过该接口，可以实现抽象OkhttpClient，统一进行扩展；<br>
     *
     * 如：<br>
     * 可以实现共享连接池，同时扩展自定义功能；
     */
    public static void setOnClientProvider(@NotNull OnClientProvider clientProvider) {
        synchronized (ClientProvider.class) {
            sOnClientProvider = clientProvider;
        }
    }
}
