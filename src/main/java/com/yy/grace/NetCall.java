package com.yy.grace;

import java.io.IOException;

/**
 * One network call of a request, as a network backend runs it.
 */
public interface NetCall<T> {

    AbstractResponse executeRequest(Request<T> request) throws IOException;

    void executeRequest(Request<T> request, OnAbstractResponseCallback onAbstractResponseCallback);

    /**
     * Cancelling a call in flight fails it with an IOException, and its metric reports
     * finishedReason 2.
     */
    void cancel();

    /**
     * Closes the last response, if any.
     */
    void disconnect();

    interface OnAbstractResponseCallback {
        void onAbstractResponse(AbstractResponse response);

        void onFail(IOException e);
    }
}
