/*
 * Maps each protocol message kind to the one-byte type code carried in a frame header, and looks
 * codes up again.
 */
package com.solmevel.miseb.frp.client.protocol;

/**
 * 消息类型（协议头中的1字节类型码）
 */
public enum MessageType {
    AUTH_REQUEST(0x01),        // 认证请求
    AUTH_RESPONSE(0x02),       // 认证响应
    PROXY_REGISTER(0x03),      // 代理注册
    PROXY_REGISTER_ACK(0x04),  // 代理注册响应
    NEW_CONNECTION(0x05),      // 新连接通知
    DATA_CHANNEL_READY(0x06),  // 数据通道就绪
    DATA_TRANSFER(0x07),       // 数据传输
    CONNECTION_CLOSE(0x08),    // 连接关闭
    HEARTBEAT(0x09),           // 心跳
    HEARTBEAT_ACK(0x0A),       // 心跳响应
    TRAFFIC_REPORT(0x0B),      // 流量统计
    CONFIG_UPDATE(0x0C),       // 配置更新
    ERROR(0x0D),               // 错误
    DISCONNECT(0x0E);          // 断开连接

    /**
     * Stored as a signed byte; every code here is at most 0x0E, so the sign never matters when
     * storing.
     */
    private final byte code;

    MessageType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * 根据类型码查找消息类型，未知类型码返回null
     */
    public static MessageType fromCode(int code) {
        for (MessageType type : values()) {
            // Masking with 0xFF lets an unsigned wire value from 0 to 255 match, e.g. 10 matches
            // HEARTBEAT_ACK.
            if ((type.code & 0xFF) == code) {
                return type;
            }
        }
        // Callers must handle null, e.g. for 0x7F.
        return null;
    }
}
