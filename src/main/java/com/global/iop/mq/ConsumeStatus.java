/*
 * The listener's verdict on a batch; only CONSUME_SUCCESS makes the consumer acknowledge the batch
 * as successful.
 */
package com.global.iop.mq;

public enum ConsumeStatus {
    /**
     * 数据消费成功
     */
    CONSUME_SUCCESS,

    /**
     * 数据消费失败
     */
    RECONSUME_LATER
}
