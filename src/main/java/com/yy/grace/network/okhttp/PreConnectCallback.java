/*
 * Receives the outcome of one PreConnectRunnable: the url on success, or the thrown exception.
 */
package com.yy.grace.network.okhttp;

import org.jetbrains.annotations.NotNull;

public interface PreConnectCallback {

    void connectCompleted(@NotNull String url);

    void connectFailed(@NotNull Throwable t);
}
