package com.global.iop.mq;

/**
 * One message as a pull answer carries it; its fields are those of Message.
 */
public class PullMsgResult extends Message {
}
