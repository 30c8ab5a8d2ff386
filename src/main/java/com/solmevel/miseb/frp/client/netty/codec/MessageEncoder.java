/*
 * Turns outbound ProxyMessage objects into frames with the same 8-byte header that MessageDecoder
 * reads. The encryption key stored on the channel decides the version: with a key, payloads are
 * encrypted and marked as version 2, otherwise they are sent as plaintext UTF-8. AUTH_REQUEST
 * payloads go through encryptAuthRequest, which puts the authCode in plaintext ahead of the
 * ciphertext.
 */
package com.solmevel.miseb.frp.client.netty.codec;

import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.FrpCrypto;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FRP协议消息编码器（客户端）
 *
 * 消息格式：
 * +--------+--------+----------+----------+----------+
 * | Magic  |Version |   Type   |  Length  |   Data   |
 * | 2bytes | 1 byte |  1 byte  | 4 bytes  | variable |
 * +--------+--------+----------+----------+----------+
 *
 * Version 1: 明文传输
 * Version 2: 加密传输
 *
 * AUTH_REQUEST消息格式：
 * Data = [authCode长度(4字节)] + [authCode原文] + [数据密文]
 */
public class MessageEncoder extends MessageToByteEncoder<ProxyMessage> {

    private static final Logger log = LoggerFactory.getLogger(MessageEncoder.class);

    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyMessage msg, ByteBuf out) throws Exception {
        // 获取加密密钥
        byte[] key = ctx.channel().attr(TunnelClient.ENCRYPTION_KEY).get();
        // The key is present only when TunnelClient derived one from a non-empty authCode for this
        // channel.
        boolean useEncryption = (key != null);

        byte version;
        byte[] dataBytes;

        if (msg.getData() != null && !msg.getData().isEmpty()) {
            byte[] plainBytes = msg.getData().getBytes(StandardCharsets.UTF_8);

            if (useEncryption) {
                version = FrpConstants.PROTOCOL_VERSION_ENCRYPTED;

                // AUTH_REQUEST frames take a different layout from other encrypted messages, so
                // they are routed through encryptAuthRequest.
                if (msg.getType() == MessageType.AUTH_REQUEST) {
                    // AUTH_REQUEST特殊处理：在密文前附带明文authCode
                    dataBytes = encryptAuthRequest(ctx, plainBytes, key);
                } else {
                    // 其他消息直接加密
                    dataBytes = FrpCrypto.encrypt(plainBytes, key);
                }
            } else {
                version = FrpConstants.PROTOCOL_VERSION;
                dataBytes = plainBytes;
            }
        } else {
            // Messages with null or empty data still get the version that matches the channel's
            // encryption state, with a length of 0.
            version = useEncryption ? FrpConstants.PROTOCOL_VERSION_ENCRYPTED : FrpConstants.PROTOCOL_VERSION;
            dataBytes = new byte[0];
        }

        // 写入魔数
        out.writeShort(FrpConstants.PROTOCOL_MAGIC);

        // 写入版本
        out.writeByte(version);

        // 写入消息类型
        out.writeByte(msg.getType().getCode());

        // 写入数据长度
        out.writeInt(dataBytes.length);

        // 写入数据
        if (dataBytes.length > 0) {
            // The length field holds the byte count that is actually sent, so for encrypted
            // messages it is the ciphertext length and not the plaintext length.
            out.writeBytes(dataBytes);
        }

        if (log.isDebugEnabled()) {
            log.debug("编码消息: type={}, version=0x{}, dataLength={}",
                    msg.getType(), Integer.toHexString(version & 0xFF), dataBytes.length);
        }
    }

    /**
     * 加密AUTH_REQUEST消息
     *
     * 加密数据格式：
     * +---------------------+------------------+---------------------+
     * | authCode长度(4字节)  | authCode原文     | 数据密文            |
     * +---------------------+------------------+---------------------+
     */
    private byte[] encryptAuthRequest(ChannelHandlerContext ctx, byte[] plainData, byte[] key) {
        String authCode = ctx.channel().attr(TunnelClient.AUTH_CODE).get();

        if (authCode == null || authCode.isEmpty()) {
            log.warn("AUTH_REQUEST缺少authCode，使用明文传输");
            return plainData;
        }

        // The length prefix counts UTF-8 bytes, not characters; a 3-character ASCII authCode gives
        // a prefix of 3.
        byte[] authCodeBytes = authCode.getBytes(StandardCharsets.UTF_8);

        // 加密整个数据
        byte[] encryptedData = FrpCrypto.encrypt(plainData, key);

        // 构建混合格式: [authCode长度(4字节)] + [authCode] + [密文]
        ByteBuffer buffer = ByteBuffer.allocate(4 + authCodeBytes.length + encryptedData.length);
        buffer.putInt(authCodeBytes.length);
        buffer.put(authCodeBytes);
        buffer.put(encryptedData);

        // ByteBuffer.allocate is backed by an array sized exactly to the three parts, so array()
        // returns the full payload with no unused space.
        return buffer.array();
    }
}
