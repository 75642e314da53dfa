package com.global.iop.mq;

import com.global.iop.GatewayProcess;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.global.iop.GatewayProcess.APP_KEY;
import static com.global.iop.GatewayProcess.APP_SECRET;
import static org.junit.Assert.assertEquals;

public class GopPushConsumerTest {

    @Test(timeout = 60000)
    public void consumesEveryQueuedMessageAndReturnsAfterPullShutdown() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess("one", "two", "three")) {
            List<String> bodies = Collections.synchronizedList(new ArrayList<>());
            GopPushConsumer consumer = new GopPushConsumer(gateway.getUrl(), APP_KEY, APP_SECRET, 2);
            consumer.subscribe("orders", "created");
            consumer.registerMessageListener((messageList, context) -> {
                messageList.forEach(message -> bodies.add(message.getBody()));
                return ConsumeStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            Collections.sort(bodies);
            assertEquals(Arrays.asList("one", "three", "two"), bodies);
        }
    }

    @Test(timeout = 60000)
    public void failedBatchIsAckedFalseAndComesAgain() throws Exception {
        try (GatewayProcess gateway = new GatewayProcess("only")) {
            List<String> msgIds = Collections.synchronizedList(new ArrayList<>());
            GopPushConsumer consumer = new GopPushConsumer(gateway.getUrl(), APP_KEY, APP_SECRET);
            consumer.subscribe("orders", "created");
            consumer.registerMessageListener((messageList, context) -> {
                messageList.forEach(message -> msgIds.add(message.getMsgId()));
                if (msgIds.size() == 1) {
                    return ConsumeStatus.RECONSUME_LATER;
                }
                if (msgIds.size() == 2) {
                    throw new IllegalStateException("listener failed");
                }
                return ConsumeStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            assertEquals(Arrays.asList("msg-1", "msg-1", "msg-1"), msgIds);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void startWithoutTopicThrows() {
        GopPushConsumer consumer = new GopPushConsumer("http://localhost", APP_KEY, APP_SECRET);
        consumer.registerMessageListener((messageList, context) -> ConsumeStatus.CONSUME_SUCCESS);
        consumer.start();
    }
}
