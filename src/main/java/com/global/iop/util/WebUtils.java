package com.global.iop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP helpers on the JDK's HttpURLConnection.
 */
public class WebUtils {

    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Joins base and apiName with exactly one "/" between them.
     */
    public static String buildRestUrl(final String base, final String apiName) {
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return apiName.startsWith("/") ? root + apiName : root + "/" + apiName;
    }

    /**
     * GET sends the parameters in the query string, any other method as a form body.
     *
     * @return the answer's body
     */
    public static String doRequest(final String url, final String httpMethod, final Map<String, String> params)
            throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), CHARSET_UTF8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), CHARSET_UTF8));
        }
        boolean get = "GET".equals(httpMethod);
        HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + query : url).openConnection();
        conn.setRequestMethod(httpMethod);
        if (!get) {
            conn.setDoOutput(true);
            conn.setRequestProperty(Header.CONTENT_TYPE, "application/x-www-form-urlencoded;charset=" + CHARSET_UTF8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(query.toString().getBytes(CHARSET_UTF8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString(CHARSET_UTF8);
        }
    }
}
