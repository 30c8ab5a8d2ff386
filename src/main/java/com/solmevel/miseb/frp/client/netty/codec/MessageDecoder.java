/*
 * Turns the inbound byte stream from the server into ProxyMessage objects, one frame at a time. It
 * checks the 8-byte header (magic, version, type, length) and closes the channel on any invalid
 * field. It waits without consuming bytes until the whole payload has arrived. It decrypts
 * version-2 payloads with the key that TunnelClient stored on the channel, and it rejects
 * plaintext frames once that key exists.
 */
package com.solmevel.miseb.frp.client.netty.codec;

import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.FrpCrypto;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FRP协议消息解码器（客户端）
 *
 * 消息格式：
 * +--------+--------+----------+----------+----------+
 * | Magic  |Version |   Type   |  Length  |   Data   |
 * | 2bytes | 1 byte |  1 byte  | 4 bytes  | variable |
 * +--------+--------+----------+----------+----------+
 *
 * Version 1: 明文传输
 * Version 2: 加密传输
 */
public class MessageDecoder extends ByteToMessageDecoder {

    private static final Logger log = LoggerFactory.getLogger(MessageDecoder.class);

    /**
     * The frame header is 2 + 1 + 1 + 4 = 8 bytes; a frame with a 5-byte payload needs 13 readable
     * bytes.
     */
    private static final int HEADER_LENGTH = 8; // magic(2) + version(1) + type(1) + length(4)

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // 检查最小长度
        if (in.readableBytes() < HEADER_LENGTH) {
            return;
        }

        // 标记当前位置
        in.markReaderIndex();

        // 读取魔数
        short magic = in.readShort();
        // After a bad magic, version, type or length the channel is closed and nothing is emitted,
        // since the stream can no longer be framed.
        if (magic != FrpConstants.PROTOCOL_MAGIC) {
            log.error("无效的协议魔数: 0x{}", Integer.toHexString(magic & 0xFFFF));
            ctx.close();
            return;
        }

        // 读取版本
        byte version = in.readByte();
        if (version != FrpConstants.PROTOCOL_VERSION && version != FrpConstants.PROTOCOL_VERSION_ENCRYPTED) {
            log.error("不支持的协议版本: 0x{}", Integer.toHexString(version & 0xFF));
            ctx.close();
            return;
        }
        // When the channel has an encryption key, only encrypted frames are accepted, so a
        // plaintext frame ends the connection.
        if (version == FrpConstants.PROTOCOL_VERSION && ctx.channel().attr(TunnelClient.ENCRYPTION_KEY).get() != null) {
            log.error("加密连接收到明文消息，已拒绝");
            ctx.close();
            return;
        }

        // 读取消息类型
        int typeCode = in.readByte() & 0xFF;
        MessageType type = MessageType.fromCode(typeCode);
        if (type == null) {
            log.error("未知的消息类型: 0x{}", Integer.toHexString(typeCode));
            ctx.close();
            return;
        }

        // 读取数据长度
        int length = in.readInt();
        // A negative length or one above MAX_FRAME_LENGTH is treated as corrupt, which keeps a bad
        // header from requesting a huge buffer.
        if (length < 0 || length > FrpConstants.MAX_FRAME_LENGTH) {
            log.error("无效的数据长度: {}", length);
            ctx.close();
            return;
        }

        // 检查数据是否完整
        if (in.readableBytes() < length) {
            // 数据不完整，重置读取位置等待更多数据
            in.resetReaderIndex();
            // For example, if 10 bytes arrive for a 5-byte payload, 2 remain after the header, so
            // the index returns to the mark and the header is read again when more data comes.
            return;
        }

        // 读取数据
        String data = "";
        // A zero-length frame yields a message whose data is the empty string and never null.
        if (length > 0) {
            byte[] dataBytes = new byte[length];
            in.readBytes(dataBytes);

            if (version == FrpConstants.PROTOCOL_VERSION_ENCRYPTED) {
                data = decryptData(ctx, dataBytes);
                // A null result means decryptData has already closed the channel, so no message is
                // emitted.
                if (data == null) {
                    return;
                }
            } else {
                data = new String(dataBytes, StandardCharsets.UTF_8);
            }
        }

        // 构建消息对象
        ProxyMessage message = new ProxyMessage();
        message.setMagic(magic);
        message.setVersion(version);
        message.setType(type);
        message.setData(data);

        out.add(message);

        if (log.isDebugEnabled()) {
            log.debug("解码消息: type={}, version=0x{}, dataLength={}",
                    type, Integer.toHexString(version & 0xFF), length);
        }
    }

    /**
     * 解密数据
     */
    private String decryptData(ChannelHandlerContext ctx, byte[] encryptedData) {
        try {
            byte[] key = ctx.channel().attr(TunnelClient.ENCRYPTION_KEY).get();
            if (key == null) {
                log.error("无法解密响应，缺少加密密钥");
                ctx.close();
                return null;
            }
            // Both a SecurityException and any other decryption failure close the channel and
            // return null to decode.
            return FrpCrypto.decryptToString(encryptedData, key);
        } catch (SecurityException e) {
            log.error("解密失败（数据可能被篡改）: {}", e.getMessage());
            ctx.close();
            return null;
        } catch (Exception e) {
            log.error("解密异常: {}", e.getMessage());
            ctx.close();
            return null;
        }
    }
}
