package com.global.iop.api;

/**
 * The gateway's raw answer, with its "code" and "message".
 */
public class IopResponse {

    private final String gopResponseBody;
    private final String gopErrorCode;
    private final String gopErrorMessage;

    public IopResponse(final String gopResponseBody, final String gopErrorCode, final String gopErrorMessage) {
        this.gopResponseBody = gopResponseBody;
        this.gopErrorCode = gopErrorCode;
        this.gopErrorMessage = gopErrorMessage;
    }

    public String getGopResponseBody() {
        return gopResponseBody;
    }

    public String getGopErrorCode() {
        return gopErrorCode;
    }

    public String getGopErrorMessage() {
        return gopErrorMessage;
    }
}
