/*
 * Server notice of an incoming connection, used to look up the proxy config and open a data
 * channel.
 */
package com.solmevel.miseb.frp.client.protocol;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor        // 添加无参构造函数
public class NewConnection {
    private String connectionId;
    private String proxyName;
    private String remoteAddr;
}
