package com.solmevel.miseb.frp.client.protocol;

import java.util.List;

import lombok.Data;

/**
 * JSON payload of an AUTH_RESPONSE message.
 */
@Data
public class AuthResponse {
    private boolean success;
    private String sessionId; // 会话ID
    /**
     * Handed out in order to enabled proxies that have no fixed remote port.
     */
    private List<Integer> allocatedPorts; // 分配的远程端口
    private String message;
}
