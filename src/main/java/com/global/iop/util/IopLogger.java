package com.global.iop.util;

import java.util.Map;

/**
 * Writes one line a call to standard error.
 */
public class IopLogger {

    public static void write(final String appKey, final String name, final String apiName, final String url,
            final Map<String, String> params, final long latency, final String message) {
        System.err.println(String.format("%s|%s|%s|%s|%s|%dms|%s", appKey, name, apiName, url, params,
                latency, message));
    }
}
