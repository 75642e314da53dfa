/*
 * Lists the four request protocols: two domain-based, one domain-pool, one REST.
 */
package com.global.iop.domain;

public enum Protocol {
    /**
     * 拓扑协议，域名
     */
    TOP,
    /**
     * 网关协议，域名
     */
    GOP,
    /**
     * 网关协议，域名池
     */
    GOP_POOL,
    /**
     * rest协议
     */
    REST_VND_2
}
