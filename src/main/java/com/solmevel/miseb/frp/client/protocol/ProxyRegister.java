/*
 * Proxy registration payload sent as JSON, which defaults to tcp on 127.0.0.1.
 */
package com.solmevel.miseb.frp.client.protocol;

import lombok.Data;

@Data
public class ProxyRegister {
    private String proxyName;
    private String proxyType = "tcp";
    private String localIp = "127.0.0.1";
    private int localPort;
    private int remotePort;
}
