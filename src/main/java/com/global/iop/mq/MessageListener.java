package com.global.iop.mq;

import java.util.List;

/**
 * Every consumer thread calls the same listener, so calls can run concurrently.
 */
public interface MessageListener {

    /**
     * 具体的消息消费逻辑
     * 在GopPushConsumer的registerMessageListener方法中注册
     * 在GopPushConsumer的start方法中调用
     *
     * @param messageList 消息列表
     * @param context     消费上下文
     * @return 消费结果
     */
    ConsumeStatus consumeMessage(List<Message> messageList, ConsumeContext context);
}
