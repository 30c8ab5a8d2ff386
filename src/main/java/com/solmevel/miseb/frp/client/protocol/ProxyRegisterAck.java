package com.solmevel.miseb.frp.client.protocol;

import lombok.Data;

/**
 * JSON payload of a PROXY_REGISTER_ACK message.
 */
@Data
public class ProxyRegisterAck {
    private boolean success;
    /**
     * May be absent; the handler still matches the ack to a pending proxy.
     */
    private String proxyName; // 代理名称
    private int remotePort; // 远程端口
    private String message;
}
