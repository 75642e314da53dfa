package com.global.iop.mq;

import java.util.List;

/**
 * A pull answer: its code and message, and when the code is "0" the batch of messages.
 */
public class PullResult {

    private String code;
    private String message;
    private String requestId;
    private Long batchNo;
    private List<PullMsgResult> pullMsgResultList;

    /**
     * For JSON.parseObject.
     */
    public PullResult() {
    }

    public PullResult(final String code) {
        this.code = code;
    }

    public PullResult(final String code, final String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(final String requestId) {
        this.requestId = requestId;
    }

    public Long getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(final Long batchNo) {
        this.batchNo = batchNo;
    }

    public List<PullMsgResult> getPullMsgResultList() {
        return pullMsgResultList;
    }

    public void setPullMsgResultList(final List<PullMsgResult> pullMsgResultList) {
        this.pullMsgResultList = pullMsgResultList;
    }
}
