/*
 * Client side of a tunnel's control channel. When the channel becomes active it sends a JSON
 * authentication request. A successful auth response stores the session id, notifies the listener
 * and sends one registration per enabled proxy. Registration acks are matched to proxies by name
 * or by send order, through the pendingProxies queue. Each new-connection notice opens its own
 * DataChannelClient. Idle events send heartbeats, and failed auth, failed registration or any
 * channel exception closes the channel.
 */
package com.solmevel.miseb.frp.client.netty.handler;

import com.alibaba.fastjson.JSON;
import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ProxyConfig;
import com.solmevel.miseb.frp.client.netty.ConnectionListener;
import com.solmevel.miseb.frp.client.netty.DataChannelClient;
import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.protocol.AuthRequest;
import com.solmevel.miseb.frp.client.protocol.AuthResponse;
import com.solmevel.miseb.frp.client.protocol.DataTransfer;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.NewConnection;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;
import com.solmevel.miseb.frp.client.protocol.ProxyRegister;
import com.solmevel.miseb.frp.client.protocol.ProxyRegisterAck;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelClientHandler extends SimpleChannelInboundHandler<ProxyMessage> {
    private static final Logger log = LoggerFactory.getLogger(TunnelClientHandler.class);
    
    private final TunnelClient tunnelClient;
    private final ClientConfig clientConfig;
    private final List<ProxyConfig> proxyConfigs;
    private final ConnectionListener listener;
    /**
     * Keyed by proxy name and holding the same objects as proxyConfigs, so remote ports written
     * here are also seen through the list; with duplicate names the last config in the list wins.
     */
    private final Map<String, ProxyConfig> proxyConfigMap = new HashMap<>();
    /**
     * Names are queued in the order their registrations are sent; an ack without a name is matched
     * to the head, which assumes acks come back in that same order.
     */
    private final Queue<String> pendingProxies = new LinkedList<>(); // 待注册的代理队列
    
    public TunnelClientHandler(TunnelClient tunnelClient, ClientConfig clientConfig, 
                             List<ProxyConfig> proxyConfigs, ConnectionListener listener) {
        this.tunnelClient = tunnelClient;
        this.clientConfig = clientConfig;
        this.proxyConfigs = proxyConfigs;
        this.listener = listener;
        
        // 构建代理配置映射
        for (ProxyConfig config : proxyConfigs) {
            proxyConfigMap.put(config.getProxyName(), config);
        }
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // 连接建立后发送认证请求
        AuthRequest authRequest = new AuthRequest();
        authRequest.setAuthCode(clientConfig.getAuthCode());
        authRequest.setClientId(clientConfig.getClientId()); // 使用配置中的客户端ID
        authRequest.setClientVersion(FrpConstants.CLIENT_VERSION);
        authRequest.setOsType(System.getProperty("os.name"));
        authRequest.setTimestamp(System.currentTimeMillis()); // 添加时间戳
        
        ctx.writeAndFlush(ProxyMessage.authRequest(JSON.toJSONString(authRequest)));
        listener.onLog("已发送认证请求");
    }
    
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ProxyMessage msg) {
        // HEARTBEAT_ACK and TRAFFIC_REPORT are only logged; every other known type goes to its own
        // handler.
        switch (msg.getType()) {
            case HEARTBEAT_ACK:
                // 心跳响应
                log.debug("收到心跳确认");
                break;
                
            case AUTH_RESPONSE:
                // 处理认证响应
                handleAuthResponse(ctx, msg);
                break;
                
            case PROXY_REGISTER_ACK:
                // 处理代理注册响应
                handleProxyRegisterAck(ctx, msg);
                break;
                
            case NEW_CONNECTION:
                // 处理新连接通知
                handleNewConnection(ctx, msg);
                break;
                
            case CONNECTION_CLOSE:
                // 处理连接关闭通知
                handleConnectionClose(ctx, msg);
                break;
                
            case DATA_TRANSFER:
                // 处理数据传输（通过控制通道）
                handleDataTransfer(ctx, msg);
                break;
                
            case TRAFFIC_REPORT:
                // 流量统计确认
                log.debug("收到流量统计确认");
                break;

            case CONFIG_UPDATE:
                // 服务端主动推送的配置更新通知
                handleConfigUpdate(ctx, msg);
                break;

            case ERROR:
                // 服务端返回的错误消息
                handleError(ctx, msg);
                break;

            default:
                log.warn("未知消息类型: {}", msg.getType());
        }
    }
    
    /**
     * The session id is stored before the listener callbacks run, and registration starts only
     * after onConnected. A failed auth closes the channel, and channelInactive does not reconnect.
     */
    private void handleAuthResponse(ChannelHandlerContext ctx, ProxyMessage msg) {
        AuthResponse response = JSON.parseObject(msg.getData(), AuthResponse.class);
        
        if (response.isSuccess()) {
            tunnelClient.setSessionId(response.getSessionId());
            listener.onLog("认证成功，会话ID: " + response.getSessionId());
            listener.onAuthenticated(response.getSessionId(), response.getAllocatedPorts());
            
            // 通知连接已建立
            listener.onConnected();
            
            // 注册所有代理
            registerProxies(ctx, response.getAllocatedPorts());
        } else {
            listener.onLog("认证失败: " + response.getMessage());
            listener.onAuthFailed(response.getMessage());
            ctx.close();
        }
    }
    
    private void registerProxies(ChannelHandlerContext ctx, List<Integer> allocatedPorts) {
        // 清理待注册队列
        pendingProxies.clear();
        
        // portIndex advances only when an allocated port is used. For example, configs A(0),
        // B(8080) and C(0) with allocated [6001, 6002] give A 6001, B 8080 and C 6002. Disabled
        // configs use no port.
        int portIndex = 0;
        for (ProxyConfig config : proxyConfigs) {
            if (!config.isEnabled()) {
                continue;
            }
            
            ProxyRegister register = new ProxyRegister();
            register.setProxyName(config.getProxyName());
            register.setProxyType(config.getProxyType());
            register.setLocalIp(config.getLocalIp());
            register.setLocalPort(config.getLocalPort());
            
            // 如果配置中已指定端口，使用指定的端口
            if (config.getRemotePort() > 0) {
                register.setRemotePort(config.getRemotePort());
            } else if (allocatedPorts != null && portIndex < allocatedPorts.size()) {
                register.setRemotePort(allocatedPorts.get(portIndex++));
            }
            
            // 将代理名称加入待注册队列，用于匹配响应
            pendingProxies.offer(config.getProxyName());
            
            ctx.writeAndFlush(ProxyMessage.proxyRegister(JSON.toJSONString(register)));
            listener.onLog("正在注册代理: " + config.getProxyName() + " -> " + config.getLocalIp() + ":" + config.getLocalPort());
        }
    }
    
    private void handleProxyRegisterAck(ChannelHandlerContext ctx, ProxyMessage msg) {
        ProxyRegisterAck ack = JSON.parseObject(msg.getData(), ProxyRegisterAck.class);

        // 优先使用 ack 中的 proxyName，若为空则从队列取
        String proxyName = ack.getProxyName();
        // A named ack removes the first matching name wherever it sits in the queue. With queue
        // [A, B], an ack for B leaves [A], and the next unnamed ack resolves to A.
        if (proxyName != null && !proxyName.isEmpty()) {
            pendingProxies.remove(proxyName);
        } else {
            proxyName = pendingProxies.poll();
        }
        if (proxyName == null) {
            // This placeholder is reached when the ack has no name and the queue is empty. It is
            // then used in log text and listener calls, but it matches no config.
            proxyName = "未知代理";
        }

        if (ack.isSuccess()) {
            listener.onLog(String.format("代理注册成功: %s -> 远程端口 %d",
                    proxyName, ack.getRemotePort()));
            listener.onProxyRegistered(proxyName, ack.getRemotePort());

            // 更新代理配置的远程端口
            ProxyConfig config = proxyConfigMap.get(proxyName);
            if (config != null) {
                // Because the port is written into the shared config, a later registerProxies call
                // sends it as a fixed port, since getRemotePort() is then greater than 0.
                config.setRemotePort(ack.getRemotePort());
            }
        } else {
            // 代理注册失败时主动断开连接
            listener.onLog("代理注册失败: " + proxyName + " - " + ack.getMessage());
            listener.onProxyRegisterFailed(proxyName, ack.getMessage());
            listener.onLog("由于代理注册失败，断开连接");
            // A single failed proxy closes the whole control channel, which also drops proxies
            // that were already registered.
            ctx.close();
        }
    }
    
    private void handleNewConnection(ChannelHandlerContext ctx, ProxyMessage msg) {
        NewConnection newConn = JSON.parseObject(msg.getData(), NewConnection.class);
        
        log.info("收到新连接通知: connectionId={}, proxyName={}, remoteAddr={}",
                newConn.getConnectionId(), newConn.getProxyName(), newConn.getRemoteAddr());
        listener.onLog("新连接: " + newConn.getRemoteAddr() + " -> " + newConn.getProxyName());
        
        // 获取代理配置
        ProxyConfig proxyConfig = proxyConfigMap.get(newConn.getProxyName());
        // An unknown proxy name is ignored and nothing is sent back to the server.
        if (proxyConfig == null) {
            log.warn("未找到代理配置: {}", newConn.getProxyName());
            return;
        }
        
        // 创建数据通道（独立的连接用于数据传输）
        DataChannelClient dataChannel = new DataChannelClient(
            clientConfig, 
            newConn.getConnectionId(), 
            proxyConfig,
            listener
        );
        
        dataChannel.connect();
    }
    
    private void handleConnectionClose(ChannelHandlerContext ctx, ProxyMessage msg) {
        // 只记录日志
        String connectionId = JSON.parseObject(msg.getData()).getString("connectionId");
        log.debug("连接关闭通知: connectionId={}", connectionId);
    }
    
    private void handleDataTransfer(ChannelHandlerContext ctx, ProxyMessage msg) {
        // 只记录日志
        DataTransfer transfer = JSON.parseObject(msg.getData(), DataTransfer.class);
        log.debug("收到数据传输（通过控制通道）: connectionId={}", transfer.getConnectionId());
    }
    
    private void handleConfigUpdate(ChannelHandlerContext ctx, ProxyMessage msg) {
        // 服务端主动推送配置更新，客户端接收后记录日志
        log.info("收到配置更新通知");
        listener.onLog("收到服务端配置更新通知");
    }

    private void handleError(ChannelHandlerContext ctx, ProxyMessage msg) {
        // 客户端接收服务端错误消息并记录
        String errorMessage = msg.getData();
        log.error("收到服务端错误消息: {}", errorMessage);
        listener.onLog("服务端错误: " + errorMessage);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Any IdleStateEvent sends a heartbeat, whichever idle state it reports. Other events go
        // on down the pipeline.
        if (evt instanceof IdleStateEvent) {
            // 发送心跳
            ctx.writeAndFlush(ProxyMessage.heartbeat());
            log.debug("发送心跳");
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
    
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.info("与服务端的连接断开");
        // 不在这里重连
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("通道异常", cause);
        listener.onLog("连接异常: " + cause.getMessage());
        // Closing fires channelInactive, which only logs the disconnect.
        ctx.close();
    }
}
