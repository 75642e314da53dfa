package com.global.iop.util;

/**
 * Thrown when a gateway call can't be made or answered.
 */
public class ApiException extends Exception {

    public ApiException(final Throwable cause) {
        super(cause);
    }
}
