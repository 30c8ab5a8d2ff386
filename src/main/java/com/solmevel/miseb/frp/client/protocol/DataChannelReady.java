/*
 * Payload that names a data connection by connectionId, with optional client id and proxy name,
 * built either empty, fully, or from the id alone.
 */
package com.solmevel.miseb.frp.client.protocol;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor        // 添加无参构造函数
@AllArgsConstructor
public class DataChannelReady {
    private String connectionId;
    private Long clientId; // 客户端ID
    private String proxyName; // 代理名称
    
    public DataChannelReady(String connectionId) {
        this.connectionId = connectionId;
    }
}
