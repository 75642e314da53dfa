package com.global.iop.util;

/**
 * What getUrl needs of one call: the domain that it goes to.
 */
public class RequestContext {

    private final String serverUrl;

    public RequestContext(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
