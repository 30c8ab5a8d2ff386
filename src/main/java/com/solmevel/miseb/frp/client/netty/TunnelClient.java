/*
 * Manages the control connection to the tunnel server: it opens it, watches it, reconnects after a
 * failure or close, and closes it on request. doConnect builds a fresh Netty event loop group and
 * pipeline. For each connection it derives an encryption key from the configured authCode and
 * stores it on the channel, where MessageEncoder and MessageDecoder read it. Both the
 * failed-connect path and the connection-close path shut the group down and call scheduleReconnect
 * while shouldReconnect is set. scheduleReconnect waits on its own thread with a growing delay and
 * then calls doConnect again. disconnect and cancelConnect clear shouldReconnect first so that no
 * new attempt starts.
 */
package com.solmevel.miseb.frp.client.netty;

import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ProxyConfig;
import com.solmevel.miseb.frp.client.netty.codec.MessageDecoder;
import com.solmevel.miseb.frp.client.netty.codec.MessageEncoder;
import com.solmevel.miseb.frp.client.netty.handler.TunnelClientHandler;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.FrpCrypto;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelClient {

    private static final Logger log = LoggerFactory.getLogger(TunnelClient.class);

    /**
     * Channel属性Key - 加密密钥
     */
    public static final AttributeKey<byte[]> ENCRYPTION_KEY = AttributeKey.valueOf("encryptionKey");

    /**
     * Channel属性Key - authCode
     */
    public static final AttributeKey<String> AUTH_CODE = AttributeKey.valueOf("authCode");

    private final ClientConfig clientConfig;
    private final List<ProxyConfig> proxyConfigs;
    private final ConnectionListener listener;

    /**
     * Replaced by each doConnect call, because every failure or close shuts the current group down
     * through shutdown.
     */
    private EventLoopGroup workerGroup;
    /**
     * Assigned only when a connect succeeds and never set back to null, so callers also check
     * isActive before using it.
     */
    private Channel controlChannel;
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Cleared only by disconnect and cancelConnect, and set again by connect; it is checked before
     * scheduling and once per second while waiting.
     */
    private final AtomicBoolean shouldReconnect = new AtomicBoolean(true);
    private final AtomicBoolean isReconnecting = new AtomicBoolean(false);
    /**
     * Counts consecutive reconnect attempts; it is reset to 0 on a successful connect and picks
     * the delay from RECONNECT_INTERVALS.
     */
    private final AtomicInteger reconnectTimes = new AtomicInteger(0);

    // 重连线程
    private volatile Thread reconnectThread;

    // 会话ID
    private String sessionId;

    public TunnelClient(ClientConfig clientConfig, List<ProxyConfig> proxyConfigs, ConnectionListener listener) {
        this.clientConfig = clientConfig;
        this.proxyConfigs = proxyConfigs;
        this.listener = listener;
    }

    /**
     * 连接到服务端
     */
    public void connect() {
        if (connected.get()) {
            log.warn("已经连接到服务端");
            return;
        }

        // Lets a client that was disconnected or cancelled before start reconnecting again after
        // this call.
        shouldReconnect.set(true);
        doConnect();
    }

    /**
     * 执行连接
     */
    private void doConnect() {
        workerGroup = new NioEventLoopGroup();

        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(workerGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            // 连接建立时，根据authCode派生密钥
                            String authCode = clientConfig.getAuthCode();
                            // With no authCode neither attribute is set, so the encoder writes the
                            // plaintext protocol version and the decoder accepts plaintext frames.
                            if (authCode != null && !authCode.isEmpty()) {
                                byte[] key = FrpCrypto.deriveKey(authCode);
                                ch.attr(ENCRYPTION_KEY).set(key);
                                ch.attr(AUTH_CODE).set(authCode);
                            }

                            // Handlers are added in order, with TunnelClientHandler last, so it
                            // receives decoded ProxyMessage objects and its outbound writes pass
                            // through MessageEncoder.
                            ChannelPipeline pipeline = ch.pipeline();

                            // 空闲检测 (30秒无写操作时触发)
                            pipeline.addLast(new IdleStateHandler(0, FrpConstants.HEARTBEAT_INTERVAL, 0, TimeUnit.SECONDS));

                            // FRP协议编解码器
                            pipeline.addLast(new MessageDecoder());
                            pipeline.addLast(new MessageEncoder());

                            // 主处理器
                            pipeline.addLast(new TunnelClientHandler(TunnelClient.this, clientConfig, proxyConfigs, listener));
                        }
                    });

            String host = clientConfig.getServerHost();
            int port = clientConfig.getServerPort();

            listener.onLog("正在连接服务端 " + host + ":" + port + " ...");

            // The connect is asynchronous; success or failure is handled in the listener below, so
            // this method returns before the outcome is known.
            ChannelFuture future = bootstrap.connect(host, port);

            future.addListener((ChannelFutureListener) f -> {
                if (f.isSuccess()) {
                    controlChannel = f.channel();
                    connected.set(true);
                    reconnectTimes.set(0);

                    listener.onLog("连接成功，正在认证...");

                    // 监听连接关闭
                    controlChannel.closeFuture().addListener(closeFuture -> {
                        // Runs once when this channel closes: it clears the connection state,
                        // frees the event loop group, and reconnects unless disconnect cleared
                        // shouldReconnect first.
                        connected.set(false);
                        sessionId = null;
                        listener.onDisconnected();
                        listener.onLog("连接已断开");

                        // 关闭资源
                        shutdown();

                        // 尝试重连
                        if (shouldReconnect.get()) {
                            scheduleReconnect();
                        }
                    });
                } else {
                    // Unlike the close path, a failed connect reports onConnectFailed and not
                    // onDisconnected, then follows the same shutdown-and-retry steps.
                    listener.onLog("连接失败: " + f.cause().getMessage());
                    listener.onConnectFailed(f.cause().getMessage());

                    // 关闭资源
                    shutdown();

                    // 尝试重连
                    if (shouldReconnect.get()) {
                        scheduleReconnect();
                    }
                }
            });

        } catch (Exception e) {
            // Catches exceptions thrown while building the bootstrap or starting the connect,
            // before any future listener exists.
            log.error("连接服务端异常", e);
            listener.onLog("连接异常: " + e.getMessage());
            listener.onConnectFailed(e.getMessage());

            shutdown();

            if (shouldReconnect.get()) {
                scheduleReconnect();
            }
        }
    }

    /**
     * 重连间隔时间（秒），重连次数超出数组长度后固定使用最后一项
     */
    private static final int[] RECONNECT_INTERVALS = {5, 10, 30, 60, 300};

    /**
     * 调度重连
     */
    private void scheduleReconnect() {
        int times = reconnectTimes.incrementAndGet();

        // A limit of zero or less disables the cap, so attempts go on indefinitely.
        if (FrpConstants.MAX_RECONNECT_TIMES > 0 && times > FrpConstants.MAX_RECONNECT_TIMES) {
            listener.onLog("重连次数已达上限，停止重连");
            isReconnecting.set(false);
            return;
        }

        // 计算重连间隔
        int intervalIndex = Math.min(times - 1, RECONNECT_INTERVALS.length - 1);
        // The index is min(times - 1, 4). Attempt 1 waits 5 s, attempt 3 waits 30 s, and attempt 7
        // gives min(6, 4) = 4, so it waits 300 s.
        int interval = RECONNECT_INTERVALS[intervalIndex];

        // Delays of 60 s or more are shown in whole minutes, so 300 shows as "5分钟" and 30 shows as
        // "30秒".
        String intervalText = interval >= 60 ? (interval / 60) + "分钟" : interval + "秒";
        listener.onLog(String.format("将在 %s 后进行第 %d 次重连...", intervalText, times));

        isReconnecting.set(true);

        // 使用线程进行重连，支持中断
        reconnectThread = new Thread(() -> {
            try {
                // 分割等待时间，以便能及时响应取消
                for (int remaining = interval; remaining > 0; remaining--) {
                    if (!shouldReconnect.get()) {
                        isReconnecting.set(false);
                        listener.onLog("重连已取消");
                        return;
                    }
                    // The listener gets a countdown, for example remaining = 5, 4, 3, 2, 1 for a
                    // 5-second delay.
                    listener.onReconnecting(times, remaining);
                    Thread.sleep(1000);
                }

                // Checked again because disconnect or a manual connect may have happened during
                // the wait; doConnect then runs on this reconnect thread.
                if (shouldReconnect.get() && !connected.get()) {
                    isReconnecting.set(false);
                    doConnect();
                }
            } catch (InterruptedException e) {
                // An interrupt from disconnect or cancelConnect ends the wait without connecting;
                // the interrupt flag is restored on this thread.
                Thread.currentThread().interrupt();
                isReconnecting.set(false);
            }
        });
        reconnectThread.setName("FRP-Reconnect-" + times);
        reconnectThread.start();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Cleared before the channel is closed so that the close listener does not schedule
        // another reconnect.
        shouldReconnect.set(false);
        isReconnecting.set(false);

        // 中断重连线程
        if (reconnectThread != null && reconnectThread.isAlive()) {
            reconnectThread.interrupt();
        }

        if (controlChannel != null && controlChannel.isActive()) {
            // 发送断开连接消息
            controlChannel.writeAndFlush(ProxyMessage.disconnect());
            // The close is requested only after the disconnect message has been written and
            // flushed.
            controlChannel.close();
        }

        // shutdown can also run from the close listener; both calls end with connected false and
        // no session ID.
        shutdown();
    }

    /**
     * 取消启动（中断连接和重连）
     */
    public void cancelConnect() {
        // Unlike disconnect, no disconnect message is sent; it stops any pending retry and reports
        // onDisconnected itself.
        shouldReconnect.set(false);
        isReconnecting.set(false);

        // 中断重连线程
        if (reconnectThread != null && reconnectThread.isAlive()) {
            reconnectThread.interrupt();
        }

        shutdown();
        listener.onLog("连接已取消");
        listener.onDisconnected();
    }

    /**
     * 是否正在重连
     */
    public boolean isReconnecting() {
        return isReconnecting.get();
    }

    /**
     * 关闭资源
     */
    private void shutdown() {
        if (workerGroup != null && !workerGroup.isShutdown()) {
            // A quiet period of 0 lets the group begin terminating at once, with up to 5 seconds
            // allowed for it to finish.
            workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
        }
        connected.set(false);
        sessionId = null;
    }

    /**
     * 发送消息
     */
    public void sendMessage(ProxyMessage message) {
        // Messages are dropped without error when there is no active control channel.
        if (controlChannel != null && controlChannel.isActive()) {
            controlChannel.writeAndFlush(message);
        }
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        // The flag alone can be stale, so the channel must also be active.
        return connected.get() && controlChannel != null && controlChannel.isActive();
    }

    /**
     * 是否已认证
     */
    public boolean isAuthenticated() {
        // The session ID is cleared on every close and shutdown, so authentication lasts for one
        // connection only.
        return sessionId != null;
    }

    /**
     * 设置会话ID
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 获取会话ID
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * 获取客户端配置
     */
    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * 获取代理配置列表
     */
    public List<ProxyConfig> getProxyConfigs() {
        return proxyConfigs;
    }
}
