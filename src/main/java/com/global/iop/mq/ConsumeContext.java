package com.global.iop.mq;

/**
 * 消费上下文
 */
public class ConsumeContext {

    /**
     * 拉取请求的requestId
     */
    private String requestId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }
}
