/*
 * Draws the application's icons in memory: a filled circle in a given colour with a white block
 * letter F on it. The window gets a 32-pixel icon in the brand colour; the tray gets a 16-pixel
 * icon, green or grey depending on the connection state.
 */
package com.solmevel.miseb.frp.client.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * 图标管理器 - 图标均在代码中绘制，不依赖图片文件
 */
public class IconManager {

    private static final Color BRAND_COLOR = new Color(30, 110, 200);
    private static final Color CONNECTED_COLOR = new Color(0, 160, 0);
    private static final Color DISCONNECTED_COLOR = Color.GRAY;

    /**
     * 设置窗口图标
     */
    public static void setFrameIcon(JFrame frame) {
        frame.setIconImage(createIcon(32, BRAND_COLOR));
    }

    /**
     * 创建托盘状态图标：已连接为绿色，未连接为灰色
     */
    public static Image createStatusTrayIcon(boolean connected) {
        return createIcon(16, connected ? CONNECTED_COLOR : DISCONNECTED_COLOR);
    }

    /**
     * 绘制圆形图标，中间为白色字母F
     */
    private static Image createIcon(int size, Color color) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color);
        // Using size - 1 keeps the oval's edge inside the image.
        g.fillOval(0, 0, size - 1, size - 1);
        // 白色字母F
        int unit = size / 8;
        g.setColor(Color.WHITE);
        // The stem, with x at 3 units, y at 2 units, width one unit plus a pixel and height 4
        // units; for 32 pixels that is a 5×16 bar at (12, 8).
        g.fillRect(3 * unit, 2 * unit, unit + 1, 4 * unit);
        g.fillRect(3 * unit, 2 * unit, 3 * unit, unit);
        // The middle bar sits at 4 units minus half a unit: y is 14 at 32 pixels and 7 at 16
        // pixels.
        g.fillRect(3 * unit, 4 * unit - unit / 2, 2 * unit, unit);
        // Releases the graphics context; the finished image no longer needs it.
        g.dispose();
        return image;
    }
}
