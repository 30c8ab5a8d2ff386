/*
 * Drives TunnelClientHandler directly with ProxyMessage objects on an EmbeddedChannel, with no
 * codec in between. The tests check the auth request sent on activation, the order of
 * registrations and port assignment after login, matching of acks, auth failure, a heartbeat when
 * the writer is idle, and logging of server notices. The proxy list holds a, a disabled "off",
 * "fixed" with remote port 9000, and b.
 */
package com.solmevel.miseb.frp.client.netty.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ProxyConfig;
import com.solmevel.miseb.frp.client.netty.RecordingListener;
import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.protocol.AuthRequest;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;
import com.solmevel.miseb.frp.client.protocol.ProxyRegister;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TunnelClientHandlerTest {

    private final RecordingListener listener = new RecordingListener();
    private final ClientConfig config = new ClientConfig();
    private final List<ProxyConfig> proxies = new ArrayList<>();
    private TunnelClient client;
    private EmbeddedChannel channel;

    @BeforeEach
    void setUp() {
        config.setAuthCode("code");
        proxies.add(new ProxyConfig("a", 8001));
        proxies.add(new ProxyConfig("off", 8002));
        proxies.get(1).setEnabled(false);
        proxies.add(new ProxyConfig("fixed", 8003));
        // A fixed remote port; the other enabled proxies take ports from allocatedPorts.
        proxies.get(2).setRemotePort(9000);
        proxies.add(new ProxyConfig("b", 8004));
        client = new TunnelClient(config, proxies, listener);
        // EmbeddedChannel activates the channel as it is built, so the handler has already queued
        // AUTH_REQUEST; each test reads that message first with sent().
        channel = new EmbeddedChannel(new TunnelClientHandler(client, config, proxies, listener));
    }

    private ProxyMessage sent() {
        // Returns null once no outbound message is left.
        return channel.readOutbound();
    }

    private void receive(MessageType type, String data) {
        channel.writeInbound(ProxyMessage.of(type, data));
    }

    @Test
    void activeChannelSendsAuthRequest() {
        ProxyMessage msg = sent();
        assertEquals(MessageType.AUTH_REQUEST, msg.getType());
        AuthRequest request = JSON.parseObject(msg.getData(), AuthRequest.class);
        assertEquals("code", request.getAuthCode());
        assertEquals(config.getClientId(), request.getClientId());
        assertEquals("1.0.0", request.getClientVersion());
    }

    @Test
    void authSuccessRegistersEnabledProxiesAndAcksAreMatched() {
        sent();
        receive(MessageType.AUTH_RESPONSE, "{\"success\":true,\"sessionId\":\"s1\",\"allocatedPorts\":[7001,7002]}");
        assertEquals("s1", client.getSessionId());
        assertTrue(listener.events.contains("connected"));

        List<String> registered = new ArrayList<>();
        // Drains every queued registration until readOutbound returns null.
        for (ProxyMessage msg; (msg = sent()) != null; ) {
            ProxyRegister register = JSON.parseObject(msg.getData(), ProxyRegister.class);
            registered.add(register.getProxyName() + ":" + register.getRemotePort());
        }
        // Allocated ports go, in list order, to enabled proxies without a fixed port: a gets 7001
        // and b gets 7002. "off" is skipped and "fixed" keeps 9000.
        assertEquals(List.of("a:7001", "fixed:9000", "b:7002"), registered);

        // Acks may arrive out of order; this one names b.
        receive(MessageType.PROXY_REGISTER_ACK, "{\"success\":true,\"proxyName\":\"b\",\"remotePort\":7002}");
        // This ack carries no proxyName, yet it still reaches a, whose remote port 7001 it
        // carries.
        receive(MessageType.PROXY_REGISTER_ACK, "{\"success\":true,\"remotePort\":7001}");
        assertTrue(listener.events.containsAll(List.of("registered:b:7002", "registered:a:7001")));
        // The assigned port is written back into the shared ProxyConfig.
        assertEquals(7001, proxies.get(0).getRemotePort());
        assertTrue(channel.isOpen());

        // A failed ack with no name and no port is put down to "fixed", the only proxy still
        // pending, and it closes the channel.
        receive(MessageType.PROXY_REGISTER_ACK, "{\"success\":false,\"message\":\"busy\"}");
        assertTrue(listener.events.contains("registerFailed:fixed"));
        assertFalse(channel.isOpen());
    }

    @Test
    void authFailureClosesChannel() {
        sent();
        receive(MessageType.AUTH_RESPONSE, "{\"success\":false,\"message\":\"bad code\"}");
        assertTrue(listener.events.contains("authFailed:bad code"));
        // A failed login leaves no session id on the client.
        assertNull(client.getSessionId());
        assertFalse(channel.isOpen());
    }

    @Test
    void idleSendsHeartbeatAndServerNoticesReachTheLog() {
        sent();
        // Simulates the writer-idle event that an IdleStateHandler would fire.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
        assertEquals(MessageType.HEARTBEAT, sent().getType());

        // Both notices must reach onLog with exactly these texts: an empty config update and an
        // error whose message is "boom".
        receive(MessageType.CONFIG_UPDATE, "");
        receive(MessageType.ERROR, "boom");
        assertTrue(listener.events.containsAll(List.of("log:收到服务端配置更新通知", "log:服务端错误: boom")));
    }
}
