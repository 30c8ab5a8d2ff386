package com.solmevel.miseb.frp.client.config;

import cn.hutool.core.util.IdUtil;

import com.solmevel.miseb.frp.client.protocol.FrpConstants;

import lombok.Data;

/**
 * 客户端配置
 * 
 */
@Data
public class ClientConfig {
    
    /**
     * 服务器地址
     */
    private String serverHost;
    
    /**
     * 服务器端口
     */
    private int serverPort = FrpConstants.DEFAULT_SERVER_PORT;
    
    /**
     * 授权码
     */
    private String authCode;
    
    /**
     * 客户端ID（首次启动时生成，保存后保持不变）
     */
    private String clientId = IdUtil.simpleUUID();
    
    /**
     * 启动后自动连接
     */
    private boolean autoStart = false;
    
    /**
     * 最小化（关闭）到托盘
     */
    private boolean minimizeToTray = true;
}
