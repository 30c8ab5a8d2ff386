/*
 * Tests MessageEncoder and MessageDecoder on an EmbeddedChannel. Channels without a key exchange
 * version 1 plaintext frames. Channels with the ENCRYPTION_KEY and AUTH_CODE attributes exchange
 * version 2 frames, and an auth request shows the auth code in clear before the ciphertext.
 * Decoding must wait for partial frames. Tampered frames, a wrong magic, an unknown type or a
 * frame whose version does not match the key state must close the channel.
 */
package com.solmevel.miseb.frp.client.netty.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.FrpCrypto;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MessageCodecTest {

    /**
     * Derived the same way as the channel's key, so the test can decrypt what the encoder wrote.
     */
    private static final byte[] KEY = FrpCrypto.deriveKey("code");

    private static EmbeddedChannel channel(boolean keyed) {
        // One channel handles both directions, so encoded output can be fed straight back in as
        // input.
        EmbeddedChannel ch = new EmbeddedChannel(new MessageDecoder(), new MessageEncoder());
        if (keyed) {
            ch.attr(TunnelClient.ENCRYPTION_KEY).set(KEY);
            ch.attr(TunnelClient.AUTH_CODE).set("code");
        }
        return ch;
    }

    @Test
    void plainFrameIsVersion1AndDecodesOnceComplete() {
        EmbeddedChannel ch = channel(false);
        ch.writeOutbound(ProxyMessage.dataTransfer("{\"a\":1}"));
        ByteBuf frame = ch.readOutbound();
        // Header layout shown by these checks: the magic as a short at offset 0, the version at 2
        // and the type at 3.
        assertEquals(FrpConstants.PROTOCOL_MAGIC, frame.getShort(0));
        assertEquals(1, frame.getByte(2));
        assertEquals(MessageType.DATA_TRANSFER.getCode(), frame.getByte(3));

        // Only the first 10 bytes go in, so the decoder must buffer and emit nothing.
        // readRetainedSlice advances the frame's reader index, so the next write sends exactly the
        // rest.
        ch.writeInbound(frame.readRetainedSlice(10));
        assertNull(ch.readInbound());
        ch.writeInbound(frame);
        ProxyMessage msg = ch.readInbound();
        assertEquals(MessageType.DATA_TRANSFER, msg.getType());
        assertEquals("{\"a\":1}", msg.getData());
    }

    @Test
    void keyedChannelEncryptsAndAuthRequestCarriesAuthCodeInClear() {
        EmbeddedChannel ch = channel(true);
        ch.writeOutbound(ProxyMessage.authRequest("{\"x\":2}"));
        ByteBuf auth = ch.readOutbound();
        assertEquals(2, auth.getByte(2));
        // The int at offset 8 is 4, the length of "code"; bytes 12–15 hold the code, and the
        // ciphertext starts at 16.
        assertEquals(4, auth.getInt(8));
        assertEquals("code", auth.toString(12, 4, StandardCharsets.UTF_8));
        byte[] cipher = ByteBufUtil.getBytes(auth, 16, auth.readableBytes() - 16);
        assertEquals("{\"x\":2}", FrpCrypto.decryptToString(cipher, KEY));

        ch.writeOutbound(ProxyMessage.of(MessageType.CONFIG_UPDATE, "{\"y\":3}"));
        ByteBuf frame = ch.readOutbound();
        assertEquals(2, frame.getByte(2));
        // The JSON must not appear anywhere in the raw frame.
        assertFalse(frame.toString(StandardCharsets.UTF_8).contains("{\"y\":3}"));
        // The same keyed channel decodes its own frame back to the original text.
        ch.writeInbound(frame);
        assertEquals("{\"y\":3}", ((ProxyMessage) ch.readInbound()).getData());
    }

    @Test
    void badFramesCloseTheChannel() {
        EmbeddedChannel keyed = channel(true);
        keyed.writeOutbound(ProxyMessage.of(MessageType.ERROR, "boom"));
        ByteBuf tampered = keyed.readOutbound();
        int last = tampered.writerIndex() - 1;
        // Flipping the low bit of the last byte changes the GCM tag, so the tag check fails.
        tampered.setByte(last, tampered.getByte(last) ^ 1);
        assertClosedBy(tampered, true);

        EmbeddedChannel plain = channel(false);
        plain.writeOutbound(ProxyMessage.heartbeat());
        ByteBuf frame = plain.readOutbound();
        // Wrong magic.
        assertClosedBy(frame.copy().setShort(0, 0x1234), false);
        // 0x7F is not a known type code, so fromCode returns null.
        assertClosedBy(frame.copy().setByte(3, 0x7F), false);
        // A frame marked version 2, read by a channel that has no key.
        assertClosedBy(frame.copy().setByte(2, 2).setInt(4, 1).writeByte(0), false);
        // Once a key is set, a plaintext frame is refused
        plain.writeOutbound(ProxyMessage.of(MessageType.ERROR, "boom"));
        // A version 1 frame sent into a keyed channel.
        assertClosedBy(plain.readOutbound(), true);
    }

    /**
     * Each case gets a new channel, so one closed channel cannot hide the result of the next case.
     */
    private static void assertClosedBy(ByteBuf frame, boolean keyed) {
        EmbeddedChannel ch = channel(keyed);
        ch.writeInbound(frame);
        assertNull(ch.readInbound());
        assertFalse(ch.isOpen());
    }
}
