package com.solmevel.miseb.frp.client.netty;

import java.util.List;

/**
 * 连接状态监听器
 * 
 */
public interface ConnectionListener {
    
    /**
     * 连接成功
     */
    void onConnected();
    
    /**
     * 连接断开
     */
    void onDisconnected();
    
    /**
     * 连接失败
     * @param reason 失败原因
     */
    void onConnectFailed(String reason);
    
    /**
     * 认证成功
     * @param sessionId 会话ID
     * @param remotePorts 分配的远程端口列表
     */
    void onAuthenticated(String sessionId, List<Integer> remotePorts);
    
    /**
     * 认证失败
     * @param reason 失败原因
     */
    void onAuthFailed(String reason);
    
    /**
     * 代理注册成功
     * @param proxyName 代理名称
     * @param remotePort 远程端口
     */
    void onProxyRegistered(String proxyName, int remotePort);
    
    /**
     * 代理注册失败
     * @param proxyName 代理名称
     * @param reason 失败原因
     */
    void onProxyRegisterFailed(String proxyName, String reason);
    
    /**
     * 收到日志消息
     * @param message 日志消息
     */
    void onLog(String message);
    
    /**
     * 重连中
     * @param attempt 当前第几次重连
     * @param remainingSeconds 距下次重连的剩余秒数
     */
    default void onReconnecting(int attempt, int remainingSeconds) {}
    
    /**
     * 流量统计更新
     * @param inBytes 入站字节数（本次）
     * @param outBytes 出站字节数（本次）
     */
    default void onTrafficUpdate(long inBytes, long outBytes) {}
}
