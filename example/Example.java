/*
 * Example: calls one API, then consumes the messages of one topic and tags, from the gateway or from
 * stubs/Gateway.java.
 *
 * Run (see README.md): java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java
 *     <gatewayUrl> <appKey> <appSecret>
 */

import com.global.iop.api.GopExecutor;
import com.global.iop.api.IopClient;
import com.global.iop.api.IopRequest;
import com.global.iop.mq.ConsumeStatus;
import com.global.iop.mq.GopPushConsumer;

public class Example {

    public static void main(String[] args) throws Exception {
        IopClient client = new GopExecutor(args[0], args[1], args[2]);
        IopRequest request = new IopRequest("/product/get");
        request.addApiParameter("item_id", "1001");
        request.addApiParameter("language", "en");
        System.out.println("answer: " + client.execute(request, "demoToken").getGopResponseBody());

        GopPushConsumer consumer = new GopPushConsumer(args[0], args[1], args[2]);
        consumer.subscribe("orders", "created");
        consumer.registerMessageListener((messageList, context) -> {
            messageList.forEach(message -> System.out.println(
                    "message " + message.getMsgId() + ": " + message.getBody()));
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        // Returns once the gateway answers PullShutdown.
        consumer.start();
        System.out.println("consumer stopped");
    }
}
