package com.solmevel.miseb.frp.client.config;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 代理（穿透）配置
 * 
 */
@Data
@NoArgsConstructor
public class ProxyConfig {
    
    /**
     * 代理名称
     */
    private String proxyName;
    
    /**
     * 代理类型（默认tcp）
     */
    private String proxyType = "tcp";
    
    /**
     * 本地服务IP
     */
    private String localIp = "127.0.0.1";
    
    /**
     * 本地服务端口
     */
    private int localPort;
    
    /**
     * 远程映射端口
     */
    private int remotePort;
    
    /**
     * 是否启用
     */
    private boolean enabled = true;
    
    /**
     * 备注
     */
    private String remark;
    
    public ProxyConfig(String proxyName, int localPort) {
        this.proxyName = proxyName;
        this.localPort = localPort;
    }
    
    /**
     * remotePort is left at 0 by both constructors.
     */
    public ProxyConfig(String proxyName, String localIp, int localPort) {
        this.proxyName = proxyName;
        this.localIp = localIp;
        this.localPort = localPort;
    }
}
