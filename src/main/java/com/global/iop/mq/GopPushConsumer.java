/*
 * Pulls message batches from a gateway over HTTP, hands them to a registered listener, and
 * acknowledges each batch as succeeded or failed. Callers construct it, then call subscribe and
 * registerMessageListener, then call start. start validates the settings, launches worker threads
 * and blocks until they all exit. Each worker loops pull, consume, ack: after a successful batch
 * it pulls again at once, while failed consumption, gateway errors and other codes pause one
 * second first. The workers share the volatile stop flag, which is set when any of them receives
 * the shutdown code, and they share one executor that sends every request under the gateway's pull
 * path.
 */
package com.global.iop.mq;

import com.alibaba.fastjson.JSON;
import com.global.iop.api.GopExecutor;
import com.global.iop.api.IopRequest;
import com.global.iop.api.IopResponse;
import com.global.iop.util.ApiException;
import com.global.iop.util.IopLogger;
import com.global.iop.util.RequestContext;
import com.global.iop.util.StringUtils;
import com.global.iop.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class GopPushConsumer {

    /**
     * Gateway code for a successful pull or ack; the local failure codes that pull builds never
     * match it.
     */
    private static final String GW_SUCCESS = "0";
    /**
     * Gateway code that ends consumption for every worker thread, not just the one that received
     * it.
     */
    private static final String GW_SHUTDOWN = "PullShutdown";

    private static final String GW_ACTION_KEY = "action";
    private static final String GW_ACTION_PULL = "pull";
    private static final String GW_ACTION_ACK = "ack";

    private static final String GW_ACTION_ACK_RESULT_KEY = "ack_result";
    private static final String GW_ACTION_ACK_SUCCESS = "true";
    private static final String GW_ACTION_ACK_FAIL = "false";

    private static final String GW_MSG_PULL_BATCH_NO_KEY = "batch_no";
    private static final String GW_MSG_PULL_BATCH_SIZE_KEY = "batch_size";

    /**
     * paramsCheck clamps both batch size and thread count to 1..32; the defaults apply only
     * through the shorter constructors.
     */
    private static final int DEFAULT_BATCH_SIZE = 20;
    private static final int MIN_BATCH_SIZE = 1;
    private static final int MAX_BATCH_SIZE = 32;

    /**
     * Pause in milliseconds after any loop iteration that did not end in a successful ack.
     */
    private static final int DEFAULT_SLEEP_TIME = 1000;

    private static final int DEFAULT_CONSUMER_THREAD_SIZE = 10;
    private static final int MIN_CONSUMER_THREAD_SIZE = 1;
    private static final int MAX_CONSUMER_THREAD_SIZE = 32;

    private String gatewayUrl;
    private String appKey;
    private String appSecret;
    private String topic;
    private String tags;

    private MessageListener messageListener;

    /**
     * Shared by all worker threads; each constructor builds it from the gateway URL and
     * credentials.
     */
    private GopMqExecutor executor;

    /**
     * 单次拉取消息数量
     */
    private int batchSize;

    /**
     * 消息消费线程数量
     * 每个线程内循环拉取并消费消息
     */
    private int consumerThreadSize;

    /**
     * Makes repeat calls to start return at once; nothing resets it, so one instance starts only
     * once.
     */
    private boolean running = false;

    /**
     * Volatile because one worker writes it and every worker reads it in its loop condition; only
     * the shutdown code sets it.
     */
    private volatile boolean stop = false;

    /**
     * Sizes are stored as given; out-of-range values are corrected only when start runs
     * paramsCheck.
     */
    public GopPushConsumer(final String gatewayUrl, final String appKey, final String appSecret, final int batchSize,
            final int consumerThreadSize) {
        this.gatewayUrl = gatewayUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.batchSize = batchSize;
        this.consumerThreadSize = consumerThreadSize;
        executor = new GopMqExecutor(this.gatewayUrl, this.appKey, this.appSecret);
    }

    public GopPushConsumer(final String gatewayUrl, final String appKey, final String appSecret, final int batchSize) {
        this.gatewayUrl = gatewayUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.batchSize = batchSize;
        this.consumerThreadSize = DEFAULT_CONSUMER_THREAD_SIZE;
        executor = new GopMqExecutor(this.gatewayUrl, this.appKey, this.appSecret);
    }

    public GopPushConsumer(final String gatewayUrl, final String appKey, final String appSecret) {
        this.gatewayUrl = gatewayUrl;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.batchSize = DEFAULT_BATCH_SIZE;
        this.consumerThreadSize = DEFAULT_CONSUMER_THREAD_SIZE;
        executor = new GopMqExecutor(this.gatewayUrl, this.appKey, this.appSecret);
    }

    /**
     * 订阅消息
     *
     * @param topic 主题
     * @param tags  标签
     */
    public final void subscribe(final String topic, final String tags) {
        // Topic and tags form the API name /topic/tags used by both pull and ack; both must be
        // non-null before start.
        this.topic = topic;
        this.tags = tags;
    }

    /**
     * 注册消息监听
     *
     * @param messageListener 消息监听
     */
    public final void registerMessageListener(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Blocks the caller until every worker thread exits, which happens only after some worker
     * receives the shutdown code.
     */
    public final void start() {
        if (running) {
            return;
        }
        running = true;

        // 参数校验
        paramsCheck();

        // 拉取消息、消费消息操作放在任务线程内执行
        List<Thread> threads = new ArrayList<>(consumerThreadSize);
        for (int i = 0; i < consumerThreadSize; i++) {
            // Each worker runs its own pull, consume, ack loop; the workers coordinate only
            // through the stop flag.
            Thread t = new Thread(() -> {
                while (!stop) {
                    // 从网关拉取消息
                    PullResult pullResult = pull();
                    String code = pullResult.getCode();
                    if (GW_SUCCESS.equals(code)) {
                        // 拉取消息成功,消费消息
                        ConsumeStatus consumeStatus = null;
                        // A listener exception leaves consumeStatus null, so the batch is acked as
                        // failed and the thread keeps running.
                        try {
                            consumeStatus = consume(pullResult);
                        } catch (Throwable e) {
                            // Inside a lambda, this is the consumer instance, so the log names the
                            // consumer's class.
                            IopLogger.write(appKey, this.getClass().getSimpleName(), String.format("/%s/%s", topic, tags),
                                    gatewayUrl, null, 0L,
                                    String.format("consume exception:%s", e.getMessage()));
                        }
                        // 处理消费结果,成功时立即拉取下一批
                        if (ConsumeStatus.CONSUME_SUCCESS.equals(consumeStatus)) {
                            ack(pullResult, GW_ACTION_ACK_SUCCESS);
                            continue;
                        } else {
                            // After a failed ack the code is still the success code, so control
                            // falls past the shutdown check into the one-second sleep.
                            ack(pullResult, GW_ACTION_ACK_FAIL);
                        }
                    }
                    // Any other code, such as the local EXECUTE_EXCEPTION or NO_RESPONSE, skips
                    // consumption and only sleeps before the next pull.
                    if (GW_SHUTDOWN.equals(code)) {
                        // 服务返回消息消费终止
                        stop = true;
                        IopLogger.write(appKey, this.getClass().getSimpleName(), String.format("/%s/%s", topic, tags),
                                gatewayUrl, null, 0L, String.format("pull shutdown:%s", code));
                    }

                    // 休眠
                    try {
                        // An interrupt only cuts the pause short; the loop keeps running until
                        // stop is set.
                        Thread.sleep(DEFAULT_SLEEP_TIME);
                    } catch (Throwable e) {

                    }
                }
            });
            t.start();
            threads.add(t);
        }

        // Joining is what makes start block; it returns once every worker has seen stop and left
        // its loop.
        threads.forEach(t -> {
            try {
                t.join();
            } catch (Throwable e) {

            }
        });
    }

    /**
     * start calls this before it creates threads, so the loop uses the clamped count. Null values
     * throw IllegalArgumentException, but empty strings pass. Clamping example: batchSize 0
     * becomes 1, 50 becomes 32; consumerThreadSize -3 becomes 1.
     */
    private void paramsCheck() {
        if (gatewayUrl == null) {
            throw new IllegalArgumentException("gatewayUrl is required");
        }
        if (appKey == null) {
            throw new IllegalArgumentException("appKey is required");
        }
        if (appSecret == null) {
            throw new IllegalArgumentException("appSecret is required");
        }
        if (topic == null) {
            throw new IllegalArgumentException("topic is required");
        }
        if (tags == null) {
            throw new IllegalArgumentException("tags is required");
        }
        if (messageListener == null) {
            throw new IllegalArgumentException("messageListener is required");
        }

        if (batchSize < MIN_BATCH_SIZE) {
            batchSize = MIN_BATCH_SIZE;
        }

        if (batchSize > MAX_BATCH_SIZE) {
            batchSize = MAX_BATCH_SIZE;
        }

        if (consumerThreadSize < MIN_CONSUMER_THREAD_SIZE) {
            consumerThreadSize = MIN_CONSUMER_THREAD_SIZE;
        }

        if (consumerThreadSize > MAX_CONSUMER_THREAD_SIZE) {
            consumerThreadSize = MAX_CONSUMER_THREAD_SIZE;
        }
    }

    /**
     * 从网关拉取消息
     *
     * @return 拉取结果
     */
    private PullResult pull() {
        // Every failure path below returns a PullResult with a local code that is neither the
        // success code nor the shutdown code, so the worker sleeps and retries.
        long startTime = System.currentTimeMillis();
        // Example: topic orders with tags paid gives the API name /orders/paid, which the executor
        // places under the pull path.
        IopRequest iopRequest = new IopRequest(String.format("/%s/%s", topic, tags));
        iopRequest.setHttpMethod("GET");
        iopRequest.addApiParameter(GW_ACTION_KEY, GW_ACTION_PULL);
        // batchSize has already been clamped to 1..32 by paramsCheck.
        iopRequest.addApiParameter(GW_MSG_PULL_BATCH_SIZE_KEY, String.valueOf(batchSize));

        IopResponse iopResponse;
        try {
            iopResponse = executor.doExecute(iopRequest, null);
        } catch (Throwable e) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime,
                    String.format("pull doExecute exception:%s", e.getMessage()));
            return new PullResult("EXECUTE_EXCEPTION", e.getMessage());
        }

        if (iopResponse == null) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime, "pull doExecute noResp");
            return new PullResult("NO_RESPONSE");
        }

        String gopResponseBody = iopResponse.getGopResponseBody();
        if (StringUtils.isEmpty(gopResponseBody)) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime, "pull doExecute emptyBody");
            return new PullResult("RESPONSE_BODY_NULL");
        }

        PullResult pullResult;
        try {
            // fastjson maps the body onto PullResult, so the body's field names decide which
            // values are filled.
            pullResult = JSON.parseObject(gopResponseBody, PullResult.class);
        } catch (Throwable e) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime,
                    String.format("parseObject exception:%s", e.getMessage()));
            return new PullResult("BODY_PARSE_EXCEPTION", e.getMessage());
        }

        // If the body has no code or message, the error code and message from the gateway response
        // fill them, so the worker can still recognise success or shutdown.
        if (pullResult.getCode() == null) {
            pullResult.setCode(iopResponse.getGopErrorCode());
        }
        if (pullResult.getMessage() == null) {
            pullResult.setMessage(iopResponse.getGopErrorMessage());
        }

        return pullResult;
    }

    /**
     * 消费消息
     *
     * @param pullResult 拉取结果
     * @return 消费结果
     */
    private ConsumeStatus consume(final PullResult pullResult) {
        // Copies each pulled entry into a Message with the same id, keys, timestamp, body and user
        // properties, in pull order; the listener sees only these messages and the request id.
        String requestId = pullResult.getRequestId();
        // 数据转换
        List<PullMsgResult> pullMsgResultList = pullResult.getPullMsgResultList();
        // If the list is absent, this throws; start catches the exception and acks the batch as
        // failed.
        List<Message> messageList = new ArrayList<>(pullMsgResultList.size());
        pullMsgResultList.forEach(pullMsgResult -> {
            Message message = new Message();
            message.setMsgId(pullMsgResult.getMsgId());
            message.setKeys(pullMsgResult.getKeys());
            message.setBornTimestamp(pullMsgResult.getBornTimestamp());
            message.setBody(pullMsgResult.getBody());
            message.setUserProperty(pullMsgResult.getUserProperty());
            messageList.add(message);
        });

        ConsumeContext context = new ConsumeContext();
        context.setRequestId(requestId);

        return messageListener.consumeMessage(messageList, context);
    }

    /**
     * 向网关确认消息消费结果
     *
     * @param pullResult 拉取结果
     * @param ackResult  消费结果
     */
    private void ack(final PullResult pullResult, final String ackResult) {
        // The batch number from the pull tells the gateway which batch the result applies to;
        // ackResult is the string true or false.
        long startTime = System.currentTimeMillis();
        IopRequest iopRequest = new IopRequest(String.format("/%s/%s", topic, tags));
        iopRequest.addApiParameter(GW_ACTION_KEY, GW_ACTION_ACK);
        iopRequest.addApiParameter(GW_MSG_PULL_BATCH_NO_KEY, String.valueOf(pullResult.getBatchNo()));
        iopRequest.addApiParameter(GW_ACTION_ACK_RESULT_KEY, ackResult);

        IopResponse iopResponse;
        try {
            // Failures here are only logged; the batch is not acked again and the worker goes on
            // to its next step.
            iopResponse = executor.doExecute(iopRequest, null);
        } catch (Throwable e) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime,
                    String.format("ack doExecute exception:%s", e.getMessage()));
            return;
        }

        if (iopResponse == null) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime, "ack response null");
            return;
        }

        // Any code other than 0 is logged as a failed ack, and nothing else reacts to it.
        if (!GW_SUCCESS.equals(iopResponse.getGopErrorCode())) {
            IopLogger.write(appKey, this.getClass().getSimpleName(), iopRequest.getApiName(), gatewayUrl,
                    iopRequest.getApiParams(), System.currentTimeMillis() - startTime,
                    String.format("ack response fail,code:%s", iopResponse.getGopErrorCode()));
            return;
        }
    }

    /**
     * Sends every request to the pull path under the gateway URL instead of the parent executor's
     * URL.
     */
    static class GopMqExecutor extends GopExecutor {

        public GopMqExecutor(String serverUrl, String appKey, String appSecret) {
            super(serverUrl, appKey, appSecret);
        }

        /**
         * Re-declaring this protected method in this package lets GopPushConsumer call it; it adds
         * no behaviour of its own.
         */
        @Override
        protected IopResponse doExecute(IopRequest request, String userAccessToken) throws ApiException {
            return super.doExecute(request, userAccessToken);
        }

        @Override
        protected String getUrl(IopRequest request, RequestContext requestContext) {
            // The API name, for example /orders/paid, is joined by WebUtils.buildRestUrl onto the
            // gateway URL plus /pull.
            return WebUtils.buildRestUrl(this.serverUrl + "/pull", request.getApiName());
        }
    }
}
