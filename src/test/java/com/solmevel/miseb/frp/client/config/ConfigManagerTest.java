/*
 * Tests the ConfigManager load/save round trip in a temporary directory. It covers the defaults
 * when no file exists, keeping client and proxy settings through save and load, and a file with an
 * empty clientId that must not replace the known one.
 */
package com.solmevel.miseb.frp.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @Test
    void defaultsWithoutFileThenSaveAndLoadKeepsEverything(@TempDir Path dir) throws Exception {
        System.setProperty("user.dir", dir.toString());
        ConfigManager manager = ConfigManager.getInstance();
        manager.load();
        // A second load must not add the default proxy again; exactly one "erp" entry is expected.
        manager.load();
        assertEquals(1, manager.getProxyConfigs().size());
        assertEquals("erp", manager.getProxyConfigs().get(0).getProxyName());
        String clientId = manager.getClientConfig().getClientId();
        assertNotNull(clientId);

        manager.getClientConfig().setServerHost("tunnel.example");
        manager.getClientConfig().setAutoStart(true);
        manager.getProxyConfigs().get(0).setEnabled(false);
        manager.addProxyConfig(new ProxyConfig("web", "127.0.0.1", 8081));
        manager.save();

        // Clearing the in-memory state proves that the values checked next come from the file.
        manager.setClientConfig(new ClientConfig());
        manager.clearProxyConfigs();
        manager.load();
        assertEquals(clientId, manager.getClientConfig().getClientId());
        assertEquals("tunnel.example", manager.getClientConfig().getServerHost());
        assertEquals(true, manager.getClientConfig().isAutoStart());
        assertEquals(2, manager.getProxyConfigs().size());
        assertEquals(false, manager.getProxyConfigs().get(0).isEnabled());
        assertEquals(8081, manager.getProxyConfigs().get(1).getLocalPort());

        // This file has a blank clientId and no proxy list, yet after loading, the earlier
        // clientId and both proxies remain.
        Files.writeString(dir.resolve("frp-client.json"), "{\"client\":{\"serverHost\":\"h\",\"clientId\":\"\"}}");
        manager.load();
        assertEquals(clientId, manager.getClientConfig().getClientId());
        assertEquals(2, manager.getProxyConfigs().size());
    }
}
