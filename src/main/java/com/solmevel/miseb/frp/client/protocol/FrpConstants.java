/*
 * Shared protocol constants: frame magic and versions, a 1 MB frame limit, heartbeat and reconnect
 * timing in seconds, default server port and client version.
 */
package com.solmevel.miseb.frp.client.protocol;

public class FrpConstants {
    // 协议常量
    public static final short PROTOCOL_MAGIC = 0x4D46; // "MF"
    public static final byte PROTOCOL_VERSION = 0x01;
    public static final byte PROTOCOL_VERSION_ENCRYPTED = 0x02; // 加密协议版本
    
    // 帧长度限制
    public static final int MAX_FRAME_LENGTH = 1024 * 1024; // 1MB
    
    // 心跳配置
    public static final int HEARTBEAT_INTERVAL = 30; // 心跳间隔（秒）
    
    // 重连配置
    public static final int RECONNECT_INTERVAL = 5; // 重连间隔（秒）
    public static final int MAX_RECONNECT_TIMES = -1; // 最大重连次数
    
    // 默认端口
    public static final int DEFAULT_SERVER_PORT = 7000;
    
    // 客户端版本
    public static final String CLIENT_VERSION = "1.0.0";
}
