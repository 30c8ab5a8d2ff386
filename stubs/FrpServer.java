/*
 * Stand-in tunnel server (stub), not the real server: the server is not part of this project, so
 * this small replacement lets the client connect, register, forward, heartbeat and disconnect here.
 * Written from the client's own protocol code (TunnelClientHandler, DataChannelClient,
 * MessageEncoder, MessageDecoder); it uses the client's protocol classes from the jar.
 *
 * Start: java -cp target/frp-client.jar stubs/FrpServer.java <port> <authCode> [allocatedPort ...]
 * A line on standard input: "config" sends CONFIG_UPDATE, any other text is sent as ERROR, to every
 * logged-in client.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.netty.codec.MessageDecoder;
import com.solmevel.miseb.frp.client.netty.codec.MessageEncoder;
import com.solmevel.miseb.frp.client.protocol.AuthRequest;
import com.solmevel.miseb.frp.client.protocol.AuthResponse;
import com.solmevel.miseb.frp.client.protocol.DataChannelReady;
import com.solmevel.miseb.frp.client.protocol.DataTransfer;
import com.solmevel.miseb.frp.client.protocol.FrpConstants;
import com.solmevel.miseb.frp.client.protocol.FrpCrypto;
import com.solmevel.miseb.frp.client.protocol.MessageType;
import com.solmevel.miseb.frp.client.protocol.NewConnection;
import com.solmevel.miseb.frp.client.protocol.ProxyMessage;
import com.solmevel.miseb.frp.client.protocol.ProxyRegister;
import com.solmevel.miseb.frp.client.protocol.ProxyRegisterAck;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrpServer {

    private static final Logger log = LoggerFactory.getLogger(FrpServer.class);

    private final int port;
    private final String authCode;
    private final List<Integer> allocatedPorts;
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Set<Channel> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, OutsideHandler> pendingConnections = new ConcurrentHashMap<>();

    public FrpServer(int port, String authCode, List<Integer> allocatedPorts) {
        this.port = port;
        this.authCode = authCode;
        this.allocatedPorts = allocatedPorts;
    }

    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            ports.add(Integer.parseInt(args[i]));
        }
        FrpServer server = new FrpServer(Integer.parseInt(args[0]), args[1], ports);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                server.broadcast(line.trim());
            }
        }
    }

    /**
     * 监听服务端口（控制通道与数据通道共用），返回实际端口
     */
    public int start() throws InterruptedException {
        Channel channel = bind(port, new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new AuthCodeDecoder(), new MessageEncoder(), new ClientHandler());
            }
        }).sync().channel();
        int boundPort = ((InetSocketAddress) channel.localAddress()).getPort();
        log.info("服务端已启动，端口: {}", boundPort);
        return boundPort;
    }

    public void stop() {
        group.shutdownGracefully();
    }

    /**
     * "config" 发送配置更新，其他文本作为错误消息，发给所有已登录的客户端
     */
    public void broadcast(String line) {
        ProxyMessage message = "config".equals(line)
                ? ProxyMessage.of(MessageType.CONFIG_UPDATE, "")
                : ProxyMessage.of(MessageType.ERROR, line);
        sessions.forEach(session -> session.writeAndFlush(message));
    }

    private ChannelFuture bind(int bindPort, ChannelHandler childHandler) {
        return new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(childHandler)
                .bind(bindPort);
    }

    /**
     * AUTH_REQUEST（版本2）的数据为 [authCode长度(4字节)] + [authCode原文] + [密文]：
     * 取出authCode，为通道设置由它派生的密钥，再把密文交给客户端的解码器解密
     */
    private static class AuthCodeDecoder extends MessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
            int start = in.readerIndex();
            if (in.readableBytes() >= 12 && in.getByte(start + 2) == FrpConstants.PROTOCOL_VERSION_ENCRYPTED
                    && in.getByte(start + 3) == MessageType.AUTH_REQUEST.getCode()
                    && in.readableBytes() >= 8 + in.getInt(start + 4)) {
                int length = in.getInt(start + 4);
                int codeLength = in.getInt(start + 8);
                String code = in.toString(start + 12, codeLength, StandardCharsets.UTF_8);
                ctx.channel().attr(TunnelClient.AUTH_CODE).set(code);
                ctx.channel().attr(TunnelClient.ENCRYPTION_KEY).set(FrpCrypto.deriveKey(code));
                int cipherLength = length - 4 - codeLength;
                ByteBuf frame = Unpooled.buffer(8 + cipherLength)
                        .writeBytes(in, start, 4)
                        .writeInt(cipherLength)
                        .writeBytes(in, start + 12 + codeLength, cipherLength);
                in.skipBytes(8 + length);
                try {
                    super.decode(ctx, frame, out);
                } finally {
                    frame.release();
                }
                return;
            }
            super.decode(ctx, in, out);
        }
    }

    /**
     * 服务端口上的连接：首条消息决定它是控制通道（AUTH_REQUEST）还是数据通道（DATA_CHANNEL_READY）
     */
    private class ClientHandler extends SimpleChannelInboundHandler<ProxyMessage> {
        private Channel outside;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ProxyMessage msg) {
            Channel ch = ctx.channel();
            switch (msg.getType()) {
                case AUTH_REQUEST:
                    handleAuth(ch, JSON.parseObject(msg.getData(), AuthRequest.class));
                    break;
                case PROXY_REGISTER:
                    if (sessions.contains(ch)) {
                        handleRegister(ch, JSON.parseObject(msg.getData(), ProxyRegister.class));
                    }
                    break;
                case HEARTBEAT:
                    ch.writeAndFlush(ProxyMessage.of(MessageType.HEARTBEAT_ACK, ""));
                    break;
                case DATA_CHANNEL_READY:
                    handleDataChannel(ch, JSON.parseObject(msg.getData(), DataChannelReady.class).getConnectionId());
                    break;
                case DATA_TRANSFER:
                    if (outside != null) {
                        byte[] data = JSON.parseObject(msg.getData(), DataTransfer.class).getDecodedData();
                        outside.writeAndFlush(Unpooled.wrappedBuffer(data));
                    }
                    break;
                case DISCONNECT:
                case CONNECTION_CLOSE:
                    ch.close();
                    break;
                default:
                    log.warn("忽略消息: {}", msg.getType());
            }
        }

        private void handleAuth(Channel ch, AuthRequest request) {
            AuthResponse response = new AuthResponse();
            if (authCode.equals(ch.attr(TunnelClient.AUTH_CODE).get()) && authCode.equals(request.getAuthCode())) {
                sessions.add(ch);
                response.setSuccess(true);
                response.setSessionId(UUID.randomUUID().toString());
                response.setAllocatedPorts(allocatedPorts);
                log.info("客户端登录: clientId={}, sessionId={}", request.getClientId(), response.getSessionId());
                ch.writeAndFlush(ProxyMessage.of(MessageType.AUTH_RESPONSE, JSON.toJSONString(response)));
            } else {
                response.setMessage("授权码无效");
                log.warn("客户端授权码无效: clientId={}", request.getClientId());
                ch.writeAndFlush(ProxyMessage.of(MessageType.AUTH_RESPONSE, JSON.toJSONString(response)))
                        .addListener(ChannelFutureListener.CLOSE);
            }
        }

        /**
         * 监听请求的远程端口（0 表示任选空闲端口），控制通道关闭时一并关闭
         */
        private void handleRegister(Channel control, ProxyRegister register) {
            ProxyRegisterAck ack = new ProxyRegisterAck();
            ack.setProxyName(register.getProxyName());
            bind(register.getRemotePort(), new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.config().setAutoRead(false);
                    ch.pipeline().addLast(new OutsideHandler(control, register.getProxyName()));
                }
            }).addListener((ChannelFutureListener) f -> {
                if (f.isSuccess()) {
                    ack.setSuccess(true);
                    ack.setRemotePort(((InetSocketAddress) f.channel().localAddress()).getPort());
                    control.closeFuture().addListener(closed -> f.channel().close());
                    log.info("代理已注册: {} -> 远程端口 {}", register.getProxyName(), ack.getRemotePort());
                } else {
                    ack.setMessage("远程端口 " + register.getRemotePort() + " 无法监听: " + f.cause().getMessage());
                    log.warn("代理注册失败: {}", ack.getMessage());
                }
                control.writeAndFlush(ProxyMessage.of(MessageType.PROXY_REGISTER_ACK, JSON.toJSONString(ack)));
            });
        }

        /**
         * 数据通道与等待中的外部连接配对，之后双向转发
         */
        private void handleDataChannel(Channel ch, String connectionId) {
            OutsideHandler pending = connectionId == null ? null : pendingConnections.remove(connectionId);
            if (pending == null) {
                log.warn("未知的连接ID: {}", connectionId);
                ch.close();
                return;
            }
            outside = pending.channel;
            pending.dataChannel = ch;
            outside.config().setAutoRead(true);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            sessions.remove(ctx.channel());
            if (outside != null) {
                outside.close();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("通道异常", cause);
            ctx.close();
        }
    }

    /**
     * 远程端口上的外部连接：通知客户端新连接，配对后把收到的字节作为DATA_TRANSFER发往数据通道
     */
    private class OutsideHandler extends ChannelInboundHandlerAdapter {
        private final Channel control;
        private final String proxyName;
        private final String connectionId = UUID.randomUUID().toString();
        private Channel channel;
        private volatile Channel dataChannel;

        OutsideHandler(Channel control, String proxyName) {
            this.control = control;
            this.proxyName = proxyName;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            channel = ctx.channel();
            pendingConnections.put(connectionId, this);
            NewConnection newConnection = new NewConnection();
            newConnection.setConnectionId(connectionId);
            newConnection.setProxyName(proxyName);
            newConnection.setRemoteAddr(String.valueOf(channel.remoteAddress()));
            control.writeAndFlush(ProxyMessage.of(MessageType.NEW_CONNECTION, JSON.toJSONString(newConnection)));
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf buf = (ByteBuf) msg;
            try {
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                dataChannel.writeAndFlush(ProxyMessage.dataTransfer(JSON.toJSONString(new DataTransfer(connectionId, data))));
            } finally {
                buf.release();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            pendingConnections.remove(connectionId);
            if (dataChannel != null) {
                dataChannel.writeAndFlush(ProxyMessage.of(MessageType.CONNECTION_CLOSE,
                        "{\"connectionId\":\"" + connectionId + "\"}")).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
