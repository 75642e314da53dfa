package com.global.iop.api;

import java.util.HashMap;
import java.util.Map;

/**
 * One API call: its name, HTTP method (POST unless set) and api parameters.
 */
public class IopRequest {

    private final String apiName;

    private String httpMethod = "POST";

    private final Map<String, String> apiParams = new HashMap<>();

    public IopRequest(final String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public Map<String, String> getApiParams() {
        return apiParams;
    }

    public void addApiParameter(final String key, final String value) {
        apiParams.put(key, value);
    }
}
