package com.solmevel.miseb.frp.client.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Base64;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON payload of a DATA_TRANSFER message; the bytes travel as Base64 text.
 */
@Data
@NoArgsConstructor        // 添加无参构造函数
public class DataTransfer {
    private String connectionId;
    private String data; // Base64编码的数据

    public DataTransfer(String connectionId, byte[] data) {
        this.connectionId = connectionId;
        this.data = Base64.getEncoder().encodeToString(data);
    }

    /**
     * Kept out of the JSON so the decoded bytes are not written as an extra field.
     */
    @JSONField(serialize = false)
    public byte[] getDecodedData() {
        // Invalid Base64 throws IllegalArgumentException; a null data field throws
        // NullPointerException.
        return Base64.getDecoder().decode(data);
    }
}
