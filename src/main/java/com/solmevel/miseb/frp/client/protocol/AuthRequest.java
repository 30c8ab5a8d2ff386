package com.solmevel.miseb.frp.client.protocol;

import lombok.Data;

/**
 * JSON payload of an AUTH_REQUEST message.
 */
@Data
public class AuthRequest {
    /**
     * The server checks this code; a mismatch ends in an AUTH_RESPONSE with success false.
     */
    private String authCode; // 授权码
    private String clientId; // 客户端ID
    private String clientVersion; // 客户端版本
    private String osType; // 操作系统
    private long timestamp; // 时间戳
}
