package com.global.iop.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.global.iop.domain.Protocol;
import com.global.iop.util.ApiException;
import com.global.iop.util.RequestContext;
import com.global.iop.util.StringUtils;
import com.global.iop.util.WebUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs each request with the app secret and sends it to the gateway.
 */
public class GopExecutor implements IopClient {

    private static final String SIGN_METHOD = "sha256";
    private static final String HMAC_SHA256 = "HmacSHA256";

    protected String serverUrl;
    protected String appKey;
    protected String appSecret;

    public GopExecutor(String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    public IopResponse execute(IopRequest request) throws ApiException {
        return execute(request, null, Protocol.GOP);
    }

    @Override
    public IopResponse execute(IopRequest request, String accessToken) throws ApiException {
        return execute(request, accessToken, Protocol.GOP);
    }

    @Override
    public IopResponse execute(IopRequest request, Protocol protocol) throws ApiException {
        return execute(request, null, protocol);
    }

    /**
     * GOP_POOL reads serverUrl as a comma-separated pool of domains and calls the first that can be
     * reached; every other protocol calls the one domain in serverUrl.
     */
    @Override
    public IopResponse execute(IopRequest request, String accessToken, Protocol protocol) throws ApiException {
        String[] domains = protocol == Protocol.GOP_POOL ? serverUrl.split(",") : new String[] {serverUrl};
        ApiException unreachable = null;
        for (String domain : domains) {
            try {
                return invoke(request, accessToken, new RequestContext(domain.trim()));
            } catch (ApiException e) {
                unreachable = e;
            }
        }
        throw unreachable;
    }

    protected IopResponse doExecute(IopRequest request, String userAccessToken) throws ApiException {
        return execute(request, userAccessToken, Protocol.GOP);
    }

    /**
     * The api name appended to the call's domain.
     */
    protected String getUrl(IopRequest request, RequestContext requestContext) {
        return WebUtils.buildRestUrl(requestContext.getServerUrl(), request.getApiName());
    }

    private IopResponse invoke(IopRequest request, String accessToken, RequestContext requestContext)
            throws ApiException {
        Map<String, String> params = new TreeMap<>(request.getApiParams());
        params.put("app_key", appKey);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("sign_method", SIGN_METHOD);
        if (!StringUtils.isEmpty(accessToken)) {
            params.put("access_token", accessToken);
        }
        String body;
        try {
            params.put("sign", sign(request.getApiName(), params));
            body = WebUtils.doRequest(getUrl(request, requestContext), request.getHttpMethod(), params);
        } catch (IOException | GeneralSecurityException e) {
            throw new ApiException(e);
        }
        JSONObject answer = JSON.parseObject(body);
        return new IopResponse(body, answer.getString("code"), answer.getString("message"));
    }

    /**
     * HMAC-SHA256 of the api name followed by each key and value in key order, as upper-case hex.
     */
    private String sign(String apiName, Map<String, String> sortedParams) throws GeneralSecurityException {
        StringBuilder data = new StringBuilder(apiName);
        sortedParams.forEach((key, value) -> data.append(key).append(value));
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
