package com.global.iop.mq;

import java.util.Map;

/**
 * One message as the listener gets it.
 */
public class Message {

    private String msgId;
    private String keys;
    private Long bornTimestamp;
    private String body;
    private Map<String, String> userProperty;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(final String msgId) {
        this.msgId = msgId;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(final String keys) {
        this.keys = keys;
    }

    public Long getBornTimestamp() {
        return bornTimestamp;
    }

    public void setBornTimestamp(final Long bornTimestamp) {
        this.bornTimestamp = bornTimestamp;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }

    public Map<String, String> getUserProperty() {
        return userProperty;
    }

    public void setUserProperty(final Map<String, String> userProperty) {
        this.userProperty = userProperty;
    }
}
