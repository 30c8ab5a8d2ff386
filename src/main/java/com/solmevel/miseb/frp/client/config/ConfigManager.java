/*
 * Keeps one shared client configuration and proxy list in memory and moves them to and from
 * frp-client.json in the JVM's working directory. Callers load once at startup, read or change the
 * live objects through the getters and mutators, then call save to write both back under the keys
 * "client" and "proxies". Load and save log failures instead of throwing, so callers cannot tell
 * whether the file was read or written.
 */
package com.solmevel.miseb.frp.client.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置管理器 - 负责配置的读取和保存
 * 
 */
public class ConfigManager {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);
    
    private static final String CONFIG_FILE = "frp-client.json";
    
    private final String configPath;
    private ClientConfig clientConfig;
    private List<ProxyConfig> proxyConfigs;
    
    private static ConfigManager instance;
    
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
    
    private ConfigManager() {
        // 配置文件放在运行目录
        String userDir = System.getProperty("user.dir");
        // Fixed when the instance is created, e.g. user.dir "/opt/frp" gives
        // "/opt/frp/frp-client.json" where the separator is "/".
        this.configPath = userDir + File.separator + CONFIG_FILE;
        this.clientConfig = new ClientConfig();
        this.proxyConfigs = new ArrayList<>();
    }
    
    /**
     * 加载配置
     */
    public void load() {
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            log.info("配置文件不存在，使用默认配置");
            // 添加默认ERP代理配置
            proxyConfigs.clear();
            // With no file, the client settings stay at the ClientConfig defaults and the list is
            // reset to one proxy: name "erp", local port 8080, with a remark set.
            ProxyConfig defaultProxy = new ProxyConfig("erp", 8080);
            defaultProxy.setRemark("ERP系统");
            proxyConfigs.add(defaultProxy);
            return;
        }
        
        try {
            String content = FileUtil.readString(configFile, StandardCharsets.UTF_8);
            JSONObject json = JSON.parseObject(content);
            
            if (json.containsKey("client")) {
                ClientConfig loadedConfig = json.getObject("client", ClientConfig.class);
                if (loadedConfig != null) {
                    // 保留已有的clientId
                    String clientId = clientConfig.getClientId();
                    // The clientId held before loading is kept only when the file's value is
                    // blank, so a non-blank saved id always wins over the in-memory one.
                    clientConfig = loadedConfig;
                    if (StrUtil.isBlank(clientConfig.getClientId())) {
                        clientConfig.setClientId(clientId);
                    }
                }
            }
            
            if (json.containsKey("proxies")) {
                List<ProxyConfig> loadedProxies = json.getJSONArray("proxies").toJavaList(ProxyConfig.class);
                // An absent or empty proxies array keeps the list already in memory rather than
                // clearing it.
                if (loadedProxies != null && !loadedProxies.isEmpty()) {
                    proxyConfigs = loadedProxies;
                }
            }
            
            log.info("配置加载成功: {}", configPath);
            
        } catch (Exception e) {
            // Steps already applied stay applied: if the client section loaded before the failure,
            // it is kept alongside the old proxy list.
            log.error("加载配置失败", e);
        }
    }
    
    /**
     * 保存配置
     */
    public void save() {
        try {
            JSONObject json = new JSONObject();
            json.put("client", clientConfig);
            json.put("proxies", proxyConfigs);
            
            String content = JSON.toJSONString(json, SerializerFeature.PrettyFormat);
            FileUtil.writeString(content, configPath, StandardCharsets.UTF_8);
            
            log.info("配置保存成功: {}", configPath);
            
        } catch (Exception e) {
            log.error("保存配置失败", e);
        }
    }
    
    public ClientConfig getClientConfig() {
        return clientConfig;
    }
    
    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
    }
    
    public List<ProxyConfig> getProxyConfigs() {
        return proxyConfigs;
    }
    
    public void addProxyConfig(ProxyConfig config) {
        this.proxyConfigs.add(config);
    }
    
    public void removeProxyConfig(ProxyConfig config) {
        // ProxyConfig equality comes from Lombok's @Data and compares all fields, so this removes
        // the first entry equal in value, not only the same object.
        this.proxyConfigs.remove(config);
    }
    
    public void clearProxyConfigs() {
        this.proxyConfigs.clear();
    }
}
