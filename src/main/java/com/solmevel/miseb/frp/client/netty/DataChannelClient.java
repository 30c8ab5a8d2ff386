/*
 * Bridges one forwarded connection: it opens a data channel to the server, announces it with the
 * connection id, then opens a TCP connection to the local service and relays bytes both ways.
 * Bytes from the server arrive as DATA_TRANSFER messages whose payload is decoded and written raw
 * to the local socket, and raw bytes from the local socket are wrapped into DATA_TRANSFER messages
 * for the server. Both channels share one event loop group owned by this instance; a close, a
 * failure, or a CONNECTION_CLOSE from the server ends in shutdown, which closes both channels and
 * the group. Each relayed chunk is reported to the listener as a traffic delta.
 */
package com.solmevel.miseb.frp.client.netty;

import com.alibaba.fastjson.JSON;
import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ProxyConfig;
import com.solmevel.miseb.frp.client.netty.codec.MessageDecoder;
import com.solmevel.miseb.frp.client.netty.codec.MessageEncoder;
import com.solmevel.miseb.frp.client.protocol.DataChannelReady;
import com.solmevel.miseb.frp.client.protocol.DataTransfer;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据通道客户端 - 负责单个连接的数据转发
 * 
 */
public class DataChannelClient {
    
    private static final Logger log = LoggerFactory.getLogger(DataChannelClient.class);
    
    private final ClientConfig clientConfig;
    private final String connectionId;
    private final ProxyConfig proxyConfig;
    private final ConnectionListener listener;
    
    /**
     * Created by connect and shared by the server and local bootstraps, so shutting it down stops
     * the I/O threads of both connections.
     */
    private EventLoopGroup workerGroup;
    /**
     * Both channels are set only inside connect callbacks and stay null until their connection
     * succeeds, which is why every use is null-checked.
     */
    private Channel serverChannel;
    private Channel localChannel;
    
    // 流量统计
    private final AtomicLong inBytes = new AtomicLong(0);
    /**
     * Running totals of relayed bytes: inBytes counts server-to-local traffic, outBytes
     * local-to-server.
     */
    private final AtomicLong outBytes = new AtomicLong(0);
    
    public DataChannelClient(ClientConfig clientConfig, String connectionId, 
                             ProxyConfig proxyConfig, ConnectionListener listener) {
        this.clientConfig = clientConfig;
        this.connectionId = connectionId;
        this.proxyConfig = proxyConfig;
        this.listener = listener;
    }
    
    /**
     * 连接服务端和本地服务
     */
    public void connect() {
        // Two threads serve both sockets of this instance; a new group is made per forwarded
        // connection, so each one holds its own threads until shutdown.
        workerGroup = new NioEventLoopGroup(2);
        
        // 第一步：连接服务端
        connectToServer();
    }
    
    /**
     * 连接服务端数据通道
     */
    private void connectToServer() {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap
            .group(workerGroup)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.AUTO_READ, false)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ChannelPipeline pipeline = ch.pipeline();
                    // 数据通道只需编解码器和数据处理器，不加心跳处理
                    pipeline.addLast(new MessageDecoder());
                    pipeline.addLast(new MessageEncoder());
                    // Inbound bytes are framed by the decoder into ProxyMessage objects for
                    // ServerDataHandler, and outbound ProxyMessage writes pass through the
                    // encoder.
                    pipeline.addLast(new ServerDataHandler());
                }
            });
        
        // Order matters. The server channel is connected and announces itself with connectionId
        // before the local connection is opened. It reads nothing until the local connection is up,
        // so no data from the server is lost.
        bootstrap.connect(clientConfig.getServerHost(), clientConfig.getServerPort())
            .addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    serverChannel = future.channel();
                    log.debug("数据通道连接服务端成功: connectionId={}", connectionId);
                    
                    // 发送数据通道就绪消息（包含连接ID用于服务端关联）
                    DataChannelReady ready = new DataChannelReady(connectionId, null, proxyConfig.getProxyName());
                    // Sent before the local connection is tried, so the server learns which
                    // connection this channel carries even if the local side fails afterwards.
                    serverChannel.writeAndFlush(ProxyMessage.dataChannelReady(JSON.toJSONString(ready)));
                    
                    // 第二步：连接本地服务
                    connectToLocal();
                } else {
                    log.error("数据通道连接服务端失败: connectionId={}", connectionId, future.cause());
                    // No local connection exists yet, so shutdown here only releases the event
                    // loop group.
                    shutdown();
                }
            });
    }
    
    /**
     * 连接本地服务
     */
    private void connectToLocal() {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap
            .group(workerGroup)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .option(ChannelOption.TCP_NODELAY, true)
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    // 直接转发原始字节，不需要解码
                    ch.pipeline().addLast(new LocalDataHandler());
                }
            });
        
        bootstrap.connect(proxyConfig.getLocalIp(), proxyConfig.getLocalPort())
            .addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    localChannel = future.channel();
                    serverChannel.config().setAutoRead(true);
                    log.debug("连接本地服务成功: {}:{}", 
                             proxyConfig.getLocalIp(), proxyConfig.getLocalPort());
                } else {
                    log.error("连接本地服务失败: {}:{}", 
                             proxyConfig.getLocalIp(), proxyConfig.getLocalPort(), future.cause());
                    // 通知服务端连接失败
                    if (serverChannel != null && serverChannel.isActive()) {
                        // The close payload is built by hand as {"connectionId":"<id>"} so the
                        // server knows which connection to drop.
                        String closeData = "{\"connectionId\":\"" + connectionId + "\"}";
                        serverChannel.writeAndFlush(ProxyMessage.of(MessageType.CONNECTION_CLOSE, closeData));
                    }
                    shutdown();
                }
            });
    }
    
    /**
     * 关闭连接
     */
    public void shutdown() {
        // Reached from several paths, including the inactive callbacks fired when it closes its
        // own channels, so it can run more than once for one connection.
        if (serverChannel != null) {
            serverChannel.close();
        }
        if (localChannel != null) {
            localChannel.close();
        }
        if (workerGroup != null && !workerGroup.isShutdown()) {
            // The quiet period is 0 and the timeout is 2 seconds. The caller does not wait for the
            // group to end, since it may be one of this group's own event loop threads.
            workerGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        }
    }
    
    /**
     * 服务端数据处理器
     */
    private class ServerDataHandler extends SimpleChannelInboundHandler<ProxyMessage> {
        
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ProxyMessage msg) {
            // Other message types are ignored on a data channel.
            if (msg.getType() == MessageType.DATA_TRANSFER) {
                // 解析数据传输消息
                DataTransfer transfer = JSON.parseObject(msg.getData(), DataTransfer.class);
                byte[] data = transfer.getDecodedData();
                
                // 转发到本地服务
                if (localChannel != null && localChannel.isActive()) {
                    // Data that arrives while the local socket is not active is dropped and not
                    // counted.
                    localChannel.writeAndFlush(Unpooled.wrappedBuffer(data));
                    // 统计入站流量
                    inBytes.addAndGet(data.length);
                    // The listener gets this chunk's size as the inbound delta, e.g. 512 bytes
                    // gives onTrafficUpdate(512, 0), and is called on the event loop thread.
                    listener.onTrafficUpdate(data.length, 0);
                    log.debug("转发数据到本地服务: {} bytes", data.length);
                }
            } else if (msg.getType() == MessageType.CONNECTION_CLOSE) {
                log.debug("收到连接关闭消息");
                // A close from the server ends both sides through shutdown instead of waiting for
                // the server to drop the socket.
                shutdown();
            }
        }
        
        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            log.debug("服务端数据通道断开: connectionId={}", connectionId);
            // Losing the server socket leaves nothing to relay to, so the local connection is
            // closed too.
            shutdown();
        }
        
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("服务端数据通道异常", cause);
            shutdown();
        }
    }
    
    /**
     * 本地服务数据处理器
     */
    private class LocalDataHandler extends ChannelInboundHandlerAdapter {
        
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // 收到本地服务的响应数据，转发到服务端
            ByteBuf buf = (ByteBuf) msg;
            try {
                // Copies every readable byte, so one read of N bytes becomes one DATA_TRANSFER
                // message carrying N bytes.
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                
                if (serverChannel != null && serverChannel.isActive()) {
                    DataTransfer transfer = new DataTransfer(connectionId, data);
                    serverChannel.writeAndFlush(ProxyMessage.dataTransfer(JSON.toJSONString(transfer)));
                    // 统计出站流量
                    outBytes.addAndGet(data.length);
                    listener.onTrafficUpdate(0, data.length);
                    log.debug("转发数据到服务端: {} bytes", data.length);
                }
            } finally {
                // This adapter does not release messages itself, so the buffer is released here
                // even when the server channel is gone or the send throws.
                buf.release();
            }
        }
        
        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            log.debug("本地服务连接断开: connectionId={}", connectionId);
            // 本地服务断开，通知服务端关闭
            if (serverChannel != null && serverChannel.isActive()) {
                // Same hand-built close payload as a failed local connect, sent only while the
                // server channel is still up.
                String closeData = "{\"connectionId\":\"" + connectionId + "\"}";
                serverChannel.writeAndFlush(ProxyMessage.of(MessageType.CONNECTION_CLOSE, closeData));
            }
            shutdown();
        }
        
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("本地服务连接异常", cause);
            // An error on the local socket tears down both connections through shutdown.
            shutdown();
        }
    }
}
