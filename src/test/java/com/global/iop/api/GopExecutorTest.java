package com.global.iop.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.global.iop.GatewayProcess;
import com.global.iop.domain.Protocol;
import com.global.iop.util.ApiException;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import static com.global.iop.GatewayProcess.APP_KEY;
import static com.global.iop.GatewayProcess.APP_SECRET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public class GopExecutorTest {

    private static IopRequest productGet() {
        IopRequest request = new IopRequest("/product/get");
        request.addApiParameter("item_id", "1001");
        request.addApiParameter("language", "en");
        return request;
    }

    @Test
    public void executeWithAccessTokenSendsTheApiParameters() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess()) {
            IopClient client = new GopExecutor(gateway.getUrl(), APP_KEY, APP_SECRET);
            IopResponse response = client.execute(productGet(), "token-1");
            assertEquals("0", response.getGopErrorCode());
            JSONObject echo = JSON.parseObject(response.getGopResponseBody());
            assertEquals("/product/get", echo.getString("path"));
            assertEquals("token-1", echo.getString("access_token"));
            Map<String, Object> params = new HashMap<>();
            params.put("item_id", "1001");
            params.put("language", "en");
            assertEquals(params, echo.getJSONObject("params").getInnerMap());
        }
    }

    @Test
    public void wrongAppSecretGetsTheGatewaysErrorCode() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess()) {
            IopResponse response = new GopExecutor(gateway.getUrl(), APP_KEY, "wrong-secret").execute(productGet());
            assertNotNull(response.getGopErrorCode());
            assertNotEquals("0", response.getGopErrorCode());
            assertNotNull(response.getGopErrorMessage());
        }
    }

    @Test
    public void gopPoolGoesOnPastAnUnreachableDomain() throws Exception {
        String unreachable;
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort();
        }
        try (GatewayProcess gateway = new GatewayProcess()) {
            IopClient pool = new GopExecutor(unreachable + "," + gateway.getUrl(), APP_KEY, APP_SECRET);
            assertEquals("0", pool.execute(productGet(), Protocol.GOP_POOL).getGopErrorCode());
        }
        try {
            new GopExecutor(unreachable, APP_KEY, APP_SECRET).execute(productGet(), Protocol.GOP_POOL);
            fail("no domain of the pool can be reached");
        } catch (ApiException expected) {
        }
    }
}
