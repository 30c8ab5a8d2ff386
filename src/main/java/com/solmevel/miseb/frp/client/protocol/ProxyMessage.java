/*
 * In-memory form of one protocol frame: the magic and version header fields, a message type and a
 * JSON text body.
 */
package com.solmevel.miseb.frp.client.protocol;

import lombok.Data;

/**
 * 协议消息，data为JSON文本（加密由编解码器处理）
 */
@Data
public class ProxyMessage {
    private short magic;
    private byte version;
    private MessageType type;
    private String data;

    /**
     * Every factory below goes through here, so they all stamp PROTOCOL_MAGIC and PROTOCOL_VERSION
     * and differ only in type and body.
     */
    public static ProxyMessage of(MessageType type, String data) {
        ProxyMessage message = new ProxyMessage();
        message.setMagic(FrpConstants.PROTOCOL_MAGIC);
        message.setVersion(FrpConstants.PROTOCOL_VERSION);
        message.setType(type);
        message.setData(data);
        return message;
    }

    public static ProxyMessage authRequest(String json) {
        return of(MessageType.AUTH_REQUEST, json);
    }

    public static ProxyMessage proxyRegister(String json) {
        return of(MessageType.PROXY_REGISTER, json);
    }

    public static ProxyMessage dataChannelReady(String json) {
        return of(MessageType.DATA_CHANNEL_READY, json);
    }

    public static ProxyMessage dataTransfer(String json) {
        return of(MessageType.DATA_TRANSFER, json);
    }

    /**
     * Heartbeat and disconnect carry an empty string, not null, so the body is present but has no
     * content.
     */
    public static ProxyMessage heartbeat() {
        return of(MessageType.HEARTBEAT, "");
    }

    public static ProxyMessage disconnect() {
        return of(MessageType.DISCONNECT, "");
    }
}
