/*
 * Puts an icon in the platform system tray that shows the connection state, opens a Swing popup
 * menu on right click and restores the main window on a primary-button double-click. initialize
 * must succeed first: until then trayIcon is null, and minimizeToTray, updateConnectionStatus,
 * showMessage and isInitialized all key off that field. Menu actions run the callbacks given to
 * setCallbacks, which are read at click time, so they may be set before or after initialize. The
 * popup is anchored to a tiny always-on-top frame moved to the click point and hidden when the
 * menu closes; remove takes the icon off the tray and disposes that frame.
 */
package com.solmevel.miseb.frp.client.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统托盘管理器
 * 
 * 功能特性：
 * - SystemTray API：使用java.awt.SystemTray实现
 * - 托盘菜单：显示主窗口、连接、断开连接和退出
 * - 窗口管理：最小化到托盘，双击恢复窗口，托盘状态指示（连接/断开图标不同）
 */
public class SystemTrayManager {
    
    private static final Logger log = LoggerFactory.getLogger(SystemTrayManager.class);
    
    /**
     * 主窗口引用
     */
    private final JFrame mainFrame;
    
    /**
     * 系统托盘
     */
    private SystemTray systemTray;
    
    /**
     * 托盘图标
     */
    private TrayIcon trayIcon;
    
    /**
     * 当前连接状态
     */
    private boolean connected = false;
    
    /**
     * 托盘菜单
     */
    private JPopupMenu popupMenu;
    
    /**
     * 菜单项
     */
    private JMenuItem connectItem;
    private JMenuItem disconnectItem;
    private JMenuItem showItem;
    
    /**
     * 回调函数
     */
    private Runnable onConnect;
    /**
     * Each callback may be null, in which case the matching menu item does nothing when chosen.
     */
    private Runnable onDisconnect;
    private Runnable onExit;
    
    /**
     * 用于定位弹出菜单的隐藏窗口
     */
    private JFrame menuFrame;
    
    /**
     * 弹出菜单可见性监听器，用于在菜单关闭时隐藏隐藏窗口
     */
    private PopupMenuListener menuCloseListener;
    
    /**
     * 创建系统托盘管理器
     * 
     * @param mainFrame 主窗口
     */
    public SystemTrayManager(JFrame mainFrame) {
        // Only the window is stored here; no tray resources exist until initialize runs.
        this.mainFrame = mainFrame;
    }
    
    /**
     * 初始化系统托盘
     * 
     * @return 是否成功初始化
     */
    public boolean initialize() {
        // Returns false before anything is created, so trayIcon stays null and later icon calls
        // become no-ops.
        if (!SystemTray.isSupported()) {
            log.warn("系统不支持托盘功能");
            return false;
        }
        
        try {
            // 获取系统托盘
            systemTray = SystemTray.getSystemTray();
            
            // 创建图标
            Image image = IconManager.createStatusTrayIcon(false);
            
            // 创建托盘图标
            trayIcon = new TrayIcon(image, "MISEB FRP客户端 - 未连接");
            // Lets the tray scale the generated status image to whatever icon size the platform
            // uses.
            trayIcon.setImageAutoSize(true);
            
            // 创建弹出菜单
            popupMenu = createSwingPopupMenu();
            
            // 添加鼠标事件监听
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a primary-button double-click restores the window; single clicks and
                    // other buttons are ignored here.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        showMainFrame();
                    }
                }
                
                @Override
                public void mouseReleased(MouseEvent e) {
                    // 支持鼠标释放触发菜单（兼容不同平台）
                    if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                        // Both the press and release handlers open the menu, because the popup
                        // trigger arrives on press on some platforms and on release on others; the
                        // BUTTON3 test also catches right clicks where isPopupTrigger reports
                        // false.
                        showPopupMenu(e.getX(), e.getY());
                    }
                }
                
                @Override
                public void mousePressed(MouseEvent e) {
                    // 支持鼠标按下触发菜单（兼容不同平台）
                    if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
                        showPopupMenu(e.getX(), e.getY());
                    }
                }
            });
            
            // 添加到系统托盘
            systemTray.add(trayIcon);
            
            log.info("系统托盘初始化成功");
            // True is returned only after the icon was actually added to the tray.
            return true;
            
        } catch (AWTException e) {
            log.error("初始化系统托盘失败", e);
            // Clearing trayIcon on failure makes isInitialized report false and turns later icon
            // calls into no-ops.
            trayIcon = null;
            return false;
        }
    }
    
    /**
     * 显示弹出菜单
     * 
     * @param x X坐标
     * @param y Y坐标
     */
    private void showPopupMenu(int x, int y) {
        // The anchor frame and its close listener are built together on first use, so the listener
        // is registered once per frame that this branch creates.
        if (menuFrame == null) {
            menuFrame = new JFrame();
            menuFrame.setUndecorated(true);
            // A 1x1 undecorated utility window gives the JPopupMenu an on-screen invoker at the
            // click point.
            menuFrame.setSize(1, 1);
            menuFrame.setType(Window.Type.UTILITY);
            menuFrame.setAlwaysOnTop(true);
            
            // 创建并添加菜单关闭监听器
            menuCloseListener = new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    // 菜单显示时不做任何操作
                }
                
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    // Hiding the anchor whenever the menu closes or is cancelled keeps the 1x1
                    // frame from lingering on screen.
                    menuFrame.setVisible(false);
                }
                
                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                    menuFrame.setVisible(false);
                }
            };
            
            // 添加监听器到弹出菜单
            popupMenu.addPopupMenuListener(menuCloseListener);
        }
        
        // 获取屏幕尺寸和边距
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Insets come from the default screen device, so the usable area is measured on the
        // primary screen.
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration());
        
        // 计算菜单的实际宽度和高度
        Dimension menuSize = popupMenu.getPreferredSize();
        
        // 调整菜单位置以确保完全显示在屏幕内
        int menuX = x;
        int menuY = y;
        
        // 检查右侧边界
        if (x + menuSize.width > screenSize.width - screenInsets.right) {
            // Flips the menu to the left of the click when it would pass the usable right edge:
            // screen width 1920, right inset 0, menu width 150, x 1850 gives 2000 > 1920, so menuX
            // becomes 1700.
            menuX = x - menuSize.width;
        }
        
        // 检查底部边界
        if (y + menuSize.height > screenSize.height - screenInsets.bottom) {
            // Same flip upward against the bottom inset: height 1080, bottom inset 40, menu height
            // 120, y 1060 gives 1180 > 1040, so menuY becomes 940.
            menuY = y - menuSize.height;
        }
        
        // 设置隐藏窗口的位置
        menuFrame.setLocation(menuX, menuY);
        // The anchor must be showing before show is called, since the popup is placed relative to
        // its invoker's screen location.
        menuFrame.setVisible(true);
        
        // 显示弹出菜单（相对于隐藏窗口的位置是0,0）
        popupMenu.show(menuFrame, 0, 0);
    }
    
    /**
     * 创建Swing弹出菜单
     * 
     * @return 弹出菜单
     */
    private JPopupMenu createSwingPopupMenu() {
        // Menu items are kept in fields so updateConnectionStatus can enable and disable them
        // later.
        JPopupMenu menu = new JPopupMenu();
        
        // 显示主窗口
        showItem = new JMenuItem("显示主窗口");
        showItem.addActionListener(e -> showMainFrame());
        menu.add(showItem);
        
        menu.addSeparator();
        
        // 连接
        connectItem = new JMenuItem("连接");
        connectItem.addActionListener(e -> {
            if (onConnect != null) {
                onConnect.run();
            }
        });
        menu.add(connectItem);
        
        // 断开连接
        disconnectItem = new JMenuItem("断开连接");
        // Starts disabled to match the initial unconnected icon and tooltip set in initialize.
        disconnectItem.setEnabled(false);
        disconnectItem.addActionListener(e -> {
            if (onDisconnect != null) {
                onDisconnect.run();
            }
        });
        menu.add(disconnectItem);
        
        menu.addSeparator();
        
        // 退出
        JMenuItem exitItem = new JMenuItem("退出");
        exitItem.addActionListener(e -> {
            if (onExit != null) {
                onExit.run();
            }
        });
        menu.add(exitItem);
        
        return menu;
    }
    
    /**
     * 显示主窗口
     */
    private void showMainFrame() {
        // Runs on the event dispatch thread; setVisible comes first so a hidden window is shown,
        // then setState NORMAL un-minimizes an iconified one before it is raised.
        SwingUtilities.invokeLater(() -> {
            mainFrame.setVisible(true);
            mainFrame.setState(Frame.NORMAL);
            mainFrame.toFront();
            mainFrame.requestFocus();
        });
    }
    
    /**
     * 最小化到托盘
     */
    public void minimizeToTray() {
        // Hides the window only when a tray icon exists, since the icon's double-click and menu
        // are this class's ways to bring it back.
        if (trayIcon != null) {
            mainFrame.setVisible(false);
            showToast("程序已最小化到系统托盘");
        }
    }
    
    /**
     * 显示轻量级托盘Toast
     * 
     * @param message 消息内容
     */
    private void showToast(String message) {
        // The toast is built on the event dispatch thread because it creates and lays out Swing
        // components.
        SwingUtilities.invokeLater(() -> {
            // 创建无边框窗口
            JWindow toast = new JWindow();
            toast.setAlwaysOnTop(true);
            
            // 创建面板
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(100, 100, 100), 1),
                BorderFactory.createEmptyBorder(10, 15, 10, 15)
            ));
            panel.setBackground(new Color(50, 50, 50));
            
            // 添加标题
            JLabel titleLabel = new JLabel("MISEB FRP客户端");
            titleLabel.setForeground(Color.WHITE);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 12f));
            panel.add(titleLabel, BorderLayout.NORTH);
            
            // 添加消息
            JLabel msgLabel = new JLabel(message);
            msgLabel.setForeground(new Color(200, 200, 200));
            panel.add(msgLabel, BorderLayout.CENTER);
            
            toast.add(panel);
            toast.pack();
            
            // 获取屏幕尺寸和边距
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration());
            
            // Anchors the toast 10 px from the right and above the bottom inset: screen 1920x1080,
            // bottom inset 40, toast 200x60 gives x 1710, y 970.
            int x = screenSize.width - toast.getWidth() - 10;
            int y = screenSize.height - screenInsets.bottom - toast.getHeight() - 10;
            
            toast.setLocation(x, y);
            toast.setVisible(true);
            
            // 3秒后自动消失
            Timer timer = new Timer(3000, e -> toast.dispose());
            timer.setRepeats(false);
            timer.start();
        });
    }
    
    /**
     * 更新连接状态
     * 
     * @param connected 是否已连接
     */
    public void updateConnectionStatus(boolean connected) {
        this.connected = connected;
        if (trayIcon != null) {
            // UI updates are deferred to the event dispatch thread and capture the parameter, so
            // queued calls apply in call order; the menu items exist because a non-null trayIcon
            // means createSwingPopupMenu already ran.
            SwingUtilities.invokeLater(() -> {
                trayIcon.setImage(IconManager.createStatusTrayIcon(connected));
                trayIcon.setToolTip("MISEB FRP客户端 - " + (connected ? "已连接" : "未连接"));
                connectItem.setEnabled(!connected);
                disconnectItem.setEnabled(connected);
            });
        }
    }
    
    /**
     * 显示托盘消息
     * 
     * @param caption 标题
     * @param message 消息内容
     * @param type 消息类型
     */
    public void showMessage(String caption, String message, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            // Uses the platform's native tray notification rather than the Swing toast used by
            // minimizeToTray.
            trayIcon.displayMessage(caption, message, type);
        }
    }
    
    /**
     * 设置回调函数
     * 
     * @param onConnect 连接回调
     * @param onDisconnect 断开回调
     * @param onExit 退出回调
     */
    public void setCallbacks(Runnable onConnect, Runnable onDisconnect, Runnable onExit) {
        // Replacing a callback takes effect on the next menu action, because the item listeners
        // read these fields when clicked.
        this.onConnect = onConnect;
        this.onDisconnect = onDisconnect;
        this.onExit = onExit;
    }
    
    /**
     * 移除系统托盘图标并释放菜单窗口
     */
    public void remove() {
        // trayIcon itself is left set, so isInitialized still returns true after remove.
        if (systemTray != null && trayIcon != null) {
            systemTray.remove(trayIcon);
        }
        if (menuFrame != null) {
            menuFrame.dispose();
            // Nulling the field means a later showPopupMenu builds a fresh anchor frame instead of
            // reusing the disposed one.
            menuFrame = null;
        }
    }
    
    /**
     * 检查是否已初始化
     * 
     * @return 是否已初始化
     */
    public boolean isInitialized() {
        // Initialization is judged solely by trayIcon, which is set only once an icon was created
        // and added to the tray.
        return trayIcon != null;
    }
}
