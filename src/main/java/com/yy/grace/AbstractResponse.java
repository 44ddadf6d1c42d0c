package com.yy.grace;

import java.io.IOException;

/**
 * A response as a network backend answers it.
 */
public abstract class AbstractResponse {

    /**
     * Status of the final response, after any redirects the backend followed.
     */
    public abstract int code();

    public abstract String header(String name);

    /**
     * Reads the whole body and closes it.
     */
    public abstract byte[] body() throws IOException;
}
