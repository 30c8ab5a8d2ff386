/*
 * Starts the desktop client: reads a service flag from the arguments, applies a look and feel and
 * one global font, loads the saved configuration, then builds the main window on the Swing event
 * thread. Look-and-feel and font defaults are set before any component exists, so the window picks
 * them up. The service flag hides the window, and either it or the saved auto-start setting makes
 * the window connect at once; a failure while building the window ends the process with status 1.
 */
package com.solmevel.miseb.frp.client;

import com.solmevel.miseb.frp.client.config.ConfigManager;
import com.solmevel.miseb.frp.client.ui.MainFrame;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FRP客户端应用程序入口
 * 
 */
public class FrpClientApplication {
    
    private static final Logger log = LoggerFactory.getLogger(FrpClientApplication.class);
    
    public static void main(String[] args) {
        log.info("MISEB FRP客户端启动...");
        
        // 检查是否为服务模式启动
        boolean isServiceMode = checkServiceMode(args);
        if (isServiceMode) {
            log.info("检测到服务模式启动参数");
        }
        
        // 设置系统外观
        try {
            // 使用系统默认外观
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            log.warn("设置系统外观失败，使用默认外观", e);
            // Reached only when the system look and feel throws; if the cross-platform one also
            // fails, startup goes on with whatever look and feel Swing already has.
            try {
                // 如果系统外观失败，回退到跨平台外观
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ex) {
                log.error("设置外观失败", ex);
            }
        }
        
        // 设置默认字体
        setUIFont();
        
        // 加载配置
        ConfigManager.getInstance().load();
        
        // 判断是否需要自动连接（服务模式总是自动连接）
        final boolean shouldAutoConnect = isServiceMode || ConfigManager.getInstance().getClientConfig().isAutoStart();
        
        // 启动GUI
        SwingUtilities.invokeLater(() -> {
            try {
                // Built inside invokeLater, so MainFrame and all its Swing work run on the event
                // dispatch thread, after main has already returned.
                MainFrame mainFrame = new MainFrame();
                
                // 服务模式下不显示窗口
                if (isServiceMode) {
                    mainFrame.setVisible(false);
                    log.info("服务模式：窗口已最小化到托盘");
                } else {
                    mainFrame.setVisible(true);
                }
                
                // 自动连接
                if (shouldAutoConnect) {
                    log.info("自动启动连接...");
                    mainFrame.autoConnect();
                }
                
            } catch (Exception e) {
                log.error("启动GUI失败", e);
                JOptionPane.showMessageDialog(null,
                    "启动失败：" + e.getMessage(),
                    "错误", JOptionPane.ERROR_MESSAGE);
                // Status 1 marks a failed start; the dialog is modal, so the exit happens only
                // after the user closes it.
                System.exit(1);
            }
        });
    }
    
    /**
     * 设置UI全局字体
     */
    private static void setUIFont() {
        // 优先使用微软雅黑，回退到系统默认字体
        Font defaultFont = new Font("Microsoft YaHei", Font.PLAIN, 12);
        
        // 检查字体是否可用
        if (!isFontAvailable("Microsoft YaHei")) {
            // 回退到 SimHei 或系统默认
            defaultFont = new Font("SimHei", Font.PLAIN, 12);
            if (!isFontAvailable("SimHei")) {
                // Example: with neither Microsoft YaHei nor SimHei installed, the result is the
                // logical sans-serif font, plain, 12 points.
                defaultFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
            }
        }
        
        // 创建字体资源
        FontUIResource fontResource = new FontUIResource(defaultFont);
        
        // 应用字体到所有组件
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            // Only keys whose default is a FontUIResource are replaced, so every font slot of the
            // look and feel gets the same font while other values are left alone.
            if (value instanceof FontUIResource) {
                UIManager.put(key, fontResource);
            }
        }
    }
    
    /**
     * 检查字体是否可用
     */
    private static boolean isFontAvailable(String fontName) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontNames = ge.getAvailableFontFamilyNames();
        for (String name : fontNames) {
            if (name.equals(fontName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 检查是否为服务模式启动
     */
    private static boolean checkServiceMode(String[] args) {
        for (String arg : args) {
            // Either spelling matches in any case, e.g. "--SERVICE" or "-Service"; with no
            // arguments the loop does not run and the result is false.
            if ("--service".equalsIgnoreCase(arg) || "-service".equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }
}
