/*
 * Builds and drives the client's desktop window: a form for server, port and auth code, a proxy
 * table backed by the shared ConfigManager list, a log area, a status bar with traffic totals and
 * speeds, and on Windows a row for the autostart service. The Connect action copies the form into
 * the client config and hands it, with the proxy list, to a new TunnelClient. That client reports
 * back through the ConnectionListener callbacks near the end of the class. Those callbacks may
 * arrive off the event thread, so the UI changes they cause go through SwingUtilities.invokeLater,
 * while connectionState records the current phase and blocks repeated connects. Table rows and the
 * configured proxy list are kept in the same order, since checkbox edits and deletions map between
 * them by row index.
 */
package com.solmevel.miseb.frp.client.ui;

import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ConfigManager;
import com.solmevel.miseb.frp.client.config.ProxyConfig;
import com.solmevel.miseb.frp.client.netty.ConnectionListener;
import com.solmevel.miseb.frp.client.netty.TunnelClient;
import com.solmevel.miseb.frp.client.service.WindowsServiceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端主窗口
 */
public class MainFrame extends JFrame implements ConnectionListener {
    private static final Logger log = LoggerFactory.getLogger(MainFrame.class);

    /**
     * Shared configuration singleton. The form, the proxy table and exit all read or change its
     * in-memory ClientConfig and proxy list, and save() is called only from Save and from doExit.
     */
    private final ConfigManager configManager;
    /**
     * Replaced by a fresh instance on every connect and null until the first one, which is why
     * cancel, disconnect and exit check it before use.
     */
    private TunnelClient tunnelClient;
    
    /**
     * 连接状态枚举
     */
    private enum ConnectionState {
        /**
         * Each phase carries the status-bar text and colour that updateConnectionState applies.
         * DISCONNECTED and CONNECT_FAILED count as idle, and CONNECTING and RECONNECTING count as
         * in progress.
         */
        DISCONNECTED("未连接", Color.RED),
        CONNECTING("连接中...", Color.ORANGE),
        CONNECTED("已连接", new Color(0, 128, 0)),
        RECONNECTING("重连中...", Color.ORANGE),
        CONNECT_FAILED("连接失败", Color.RED);
        
        private final String text;
        private final Color color;
        
        ConnectionState(String text, Color color) {
            this.text = text;
            this.color = color;
        }
    }
    
    /**
     * Phase that handleConnect reads to ignore repeat requests. updateConnectionState writes it at
     * once on the calling thread, but onReconnecting writes it on the event thread.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    
    // 流量统计
    private final AtomicLong totalInBytes = new AtomicLong(0);   // 入站流量
    private final AtomicLong totalOutBytes = new AtomicLong(0);  // 出站流量
    /**
     * Totals as they stood at the previous speed-timer tick; the difference to the current totals
     * is the per-second speed. Example: a total of 5000 against a last value of 2000 gives 3000
     * B/s, shown as 2.9 KB/s.
     */
    private final AtomicLong lastInBytes = new AtomicLong(0);
    private final AtomicLong lastOutBytes = new AtomicLong(0);
    /**
     * Written by the speed timer and read whenever the traffic label is rebuilt; a value of zero
     * hides the bracketed speed.
     */
    private volatile long inSpeed = 0;   // 入站速度（字节/秒）
    private volatile long outSpeed = 0;  // 出站速度（字节/秒）
    /**
     * A Swing timer, so its ticks run on the event thread; stopSpeedTimer sets it back to null.
     */
    private Timer speedTimer;
    
    // 系统托盘管理器
    private SystemTrayManager trayManager;

    // UI组件
    private JTextField serverHostField;
    private JTextField serverPortField;
    private JTextField authCodeField;
    private JLabel clientIdLabel;
    private JLabel statusLabel;
    private JButton connectButton;
    private JButton cancelButton;
    private JButton disconnectButton;
    private JTable proxyTable;
    private DefaultTableModel proxyTableModel;
    private JTextArea logArea;
    private JLabel trafficLabel;
    
    // 启动服务相关组件
    private JButton serviceInstallButton;
    /**
     * These two buttons and serviceStatusLabel are created only on Windows. updateServiceStatus
     * returns early elsewhere, and the install and uninstall handlers can be reached only from
     * that row's buttons.
     */
    private JButton serviceUninstallButton;
    private JLabel serviceStatusLabel;

    public MainFrame() {
        this.configManager = ConfigManager.getInstance();
        // initUI must run first because loadConfig writes into the fields and table it creates,
        // and updateServiceStatus fills in the service row it adds.
        initUI();
        initSystemTray();
        loadConfig();
        updateServiceStatus();  // 更新启动服务状态
    }

    private void initUI() {
        setTitle("MISEB FRP客户端 v1.0.0");
        setSize(750, 650);
        // The frame takes no action of its own on close, so the listener below decides between
        // hiding to the tray and a confirmed exit through doExit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);
        
        // 设置窗口图标
        IconManager.setFrameIcon(this);

        // 添加窗口关闭监听器
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                handleWindowClosing();
            }
            
            @Override
            public void windowIconified(WindowEvent e) {
                // 检查是否启用最小化到托盘
                ClientConfig config = configManager.getClientConfig();
                // Iconifying also sends the window to the tray when the user option is on and the
                // tray came up; otherwise it stays a normal minimise.
                if (config.isMinimizeToTray() && trayManager != null && trayManager.isInitialized()) {
                    trayManager.minimizeToTray();
                }
            }
        });

        // 主面板
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // 服务器配置面板
        mainPanel.add(createServerPanel(), BorderLayout.NORTH);

        // 中间分割面板（代理列表 + 日志）
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(createProxyPanel());
        splitPane.setBottomComponent(createLogPanel());
        // Gives the proxy table 60% of any extra height when the split pane is resized.
        splitPane.setResizeWeight(0.6);
        mainPanel.add(splitPane, BorderLayout.CENTER);

        // 状态栏
        mainPanel.add(createStatusBar(), BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    private void initSystemTray() {
        trayManager = new SystemTrayManager(this);
        // Callbacks are registered only if the tray initialised, and the tray menu then reuses the
        // same connect, disconnect and exit handlers as the window.
        if (trayManager.initialize()) {
            trayManager.setCallbacks(
                    this::handleConnect,
                    this::handleDisconnect,
                    this::handleExit
            );
        }
    }

    /**
     * 创建服务器配置面板
     */
    private JPanel createServerPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder("服务器配置"));

        // One constraints object is reused for every cell, so gridwidth, fill and weightx carry
        // over from cell to cell and are reset wherever a cell needs different values.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        // 服务器地址
        gbc.gridx = 0; gbc.gridy = 0;
        panel.add(new JLabel("服务器地址:"), gbc);
        // Only the host column gets horizontal weight, so it absorbs extra width; weightx goes
        // back to 0 before the port label.
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        serverHostField = new JTextField(20);
        panel.add(serverHostField, gbc);

        // 端口
        gbc.gridx = 2; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        panel.add(new JLabel("端口:"), gbc);
        gbc.gridx = 3;
        serverPortField = new JTextField(6);
        panel.add(serverPortField, gbc);

        // 授权码
        gbc.gridx = 0; gbc.gridy = 1;
        panel.add(new JLabel("授权码:"), gbc);
        // The auth code field spans columns 1 to 3, under the host field, the port label and the
        // port field; gridwidth is set back to 1 on the next row.
        gbc.gridx = 1; gbc.gridwidth = 3; gbc.fill = GridBagConstraints.HORIZONTAL;
        authCodeField = new JTextField(30);
        panel.add(authCodeField, gbc);

        // 客户端ID
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("客户端ID:"), gbc);
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.fill = GridBagConstraints.HORIZONTAL;
        clientIdLabel = new JLabel("");
        clientIdLabel.setForeground(Color.GRAY);
        panel.add(clientIdLabel, gbc);
        
        // 复制按钮
        gbc.gridx = 3; gbc.gridwidth = 1; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        JButton copyClientIdButton = new JButton("复制");
        copyClientIdButton.setMargin(new Insets(2, 8, 2, 8));
        copyClientIdButton.addActionListener(e -> {
            String clientId = clientIdLabel.getText();
            // If the label is empty because no client id was loaded, nothing is copied and nothing
            // is logged.
            if (clientId != null && !clientId.isEmpty()) {
                StringSelection selection = new StringSelection(clientId);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
                appendLog("客户端ID已复制到剪贴板");
            }
        });
        panel.add(copyClientIdButton, gbc);

        // 按钮面板（连接、取消连接、断开）
        gbc.gridx = 4; gbc.gridy = 0; gbc.gridwidth = 1; gbc.gridheight = 3; gbc.fill = GridBagConstraints.BOTH;
        // Column 4 spans all three form rows and holds the stacked Connect, Cancel and Disconnect
        // buttons. Cancel and Disconnect start disabled to match the initial DISCONNECTED state.
        JPanel buttonPanel = new JPanel(new GridLayout(3, 1, 5, 5));
        
        connectButton = new JButton("连接");
        connectButton.addActionListener(e -> handleConnect());
        
        cancelButton = new JButton("取消连接");
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(e -> handleCancelConnect());
        
        disconnectButton = new JButton("断开");
        disconnectButton.setEnabled(false);
        disconnectButton.addActionListener(e -> handleDisconnect());
        
        buttonPanel.add(connectButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(disconnectButton);
        
        panel.add(buttonPanel, gbc);
        
        // Windows 启动服务配置面板
        if (WindowsServiceManager.isWindows()) {
            // A full-width fourth row spanning all five columns; gridheight is set back to 1 after
            // the button panel's three-row span.
            gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 5; gbc.gridheight = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(createServicePanel(), gbc);
        }

        return panel;
    }
    
    /**
     * 创建 Windows 启动服务配置面板
     */
    private JPanel createServicePanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        panel.add(new JLabel("开机自启:"));
        
        // Placeholder shown until the background check finishes.
        serviceStatusLabel = new JLabel("检查中...");
        panel.add(serviceStatusLabel);
        
        serviceInstallButton = new JButton("启用自启动");
        serviceInstallButton.addActionListener(e -> handleInstallService());
        panel.add(serviceInstallButton);
        
        serviceUninstallButton = new JButton("禁用自启动");
        serviceUninstallButton.addActionListener(e -> handleUninstallService());
        panel.add(serviceUninstallButton);
        
        JButton refreshButton = new JButton("刷新");
        refreshButton.addActionListener(e -> updateServiceStatus());
        panel.add(refreshButton);
        
        return panel;
    }
    
    /**
     * 更新启动服务状态显示
     */
    private void updateServiceStatus() {
        // Needed because the service row and its label exist only on Windows.
        if (!WindowsServiceManager.isWindows()) {
            return;
        }
        
        // The installed and running checks run on a worker thread, then done() runs on the event
        // thread and applies the results to the label and buttons.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            boolean installed;
            boolean running;
            
            @Override
            protected Void doInBackground() {
                installed = WindowsServiceManager.isServiceInstalled();
                running = WindowsServiceManager.isServiceRunning();
                return null;
            }
            
            @Override
            protected void done() {
                // When installed, only the disable button is enabled; when not installed, only the
                // enable button is. The running flag changes only the label text.
                if (installed) {
                    if (running) {
                        serviceStatusLabel.setText("已启用(运行中)");
                        serviceStatusLabel.setForeground(new Color(0, 128, 0));
                    } else {
                        serviceStatusLabel.setText("已启用");
                        serviceStatusLabel.setForeground(new Color(0, 128, 0));
                    }
                    serviceInstallButton.setEnabled(false);
                    serviceUninstallButton.setEnabled(true);
                } else {
                    serviceStatusLabel.setText("未启用");
                    serviceStatusLabel.setForeground(Color.GRAY);
                    serviceInstallButton.setEnabled(true);
                    serviceUninstallButton.setEnabled(false);
                }
            }
        };
        worker.execute();
    }
    
    /**
     * 处理设置开机自启动
     */
    private void handleInstallService() {
        // Admin rights are checked before any confirmation is asked.
        if (!WindowsServiceManager.isRunAsAdmin()) {
            JOptionPane.showMessageDialog(this,
                    "请以管理员权限运行程序后再设置自启动",
                    "权限不足",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        int confirm = JOptionPane.showConfirmDialog(this,
                "确定要设置开机自动启动吗？\n程序将在用户登录时自动运行。",
                "确认",
                JOptionPane.YES_NO_OPTION);
        
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        
        // Disabling the button blocks repeat clicks while the worker runs; updateServiceStatus in
        // done() sets both buttons again from the actual state.
        serviceInstallButton.setEnabled(false);
        serviceStatusLabel.setText("设置中...");
        serviceStatusLabel.setForeground(Color.ORANGE);
        
        SwingWorker<WindowsServiceManager.ServiceResult, String> worker = new SwingWorker<>() {
            @Override
            protected WindowsServiceManager.ServiceResult doInBackground() {
                return WindowsServiceManager.installService();
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows, wrapped, any exception thrown by installService. It lands in
                    // the catch below and is reported much like a failed result.
                    WindowsServiceManager.ServiceResult result = get();
                    if (result.isSuccess()) {
                        appendLog("开机自启动设置成功");
                        JOptionPane.showMessageDialog(MainFrame.this,
                                result.getMessage(),
                                "设置成功",
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        appendLog("开机自启动设置失败: " + result.getMessage());
                        JOptionPane.showMessageDialog(MainFrame.this,
                                result.getMessage(),
                                "设置失败",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    appendLog("开机自启动设置异常: " + e.getMessage());
                    JOptionPane.showMessageDialog(MainFrame.this,
                            "设置异常: " + e.getMessage(),
                            "设置失败",
                            JOptionPane.ERROR_MESSAGE);
                }
                // Runs on the success, failure and exception paths alike, so the label moves off
                // the in-progress text once the new check completes.
                updateServiceStatus();
            }
        };
        worker.execute();
    }
    
    /**
     * 处理取消开机自启动
     */
    private void handleUninstallService() {
        if (!WindowsServiceManager.isRunAsAdmin()) {
            JOptionPane.showMessageDialog(this,
                    "请以管理员权限运行程序后再取消自启动",
                    "权限不足",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        int confirm = JOptionPane.showConfirmDialog(this,
                "确定要取消开机自动启动吗？",
                "确认",
                JOptionPane.YES_NO_OPTION);
        
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        
        // Called directly on the event thread rather than in a worker, so the result dialog
        // appears only after it returns.
        WindowsServiceManager.ServiceResult result =
                WindowsServiceManager.uninstallService();
        if (result.isSuccess()) {
            appendLog("开机自启动已取消");
            JOptionPane.showMessageDialog(this,
                    result.getMessage(),
                    "取消成功",
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            appendLog("取消自启动失败: " + result.getMessage());
            JOptionPane.showMessageDialog(this,
                    result.getMessage(),
                    "取消失败",
                    JOptionPane.ERROR_MESSAGE);
        }
        updateServiceStatus();
    }

    /**
     * 创建代理列表面板
     */
    private JPanel createProxyPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(new TitledBorder("代理配置"));

        // 代理表格
        String[] columns = {"代理名称", "本地地址", "本地端口", "远程端口", "状态", "启用"};
        // Only column 5 is typed Boolean, so JTable draws it as a checkbox, and it is the only
        // editable column; the other cells are display only.
        proxyTableModel = new DefaultTableModel(columns, 0) {
            @Override
            public Class<?> getColumnClass(int column) {
                return column == 5 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 5;
            }
        };
        // 启用复选框的修改写回对应的代理配置（按行号对应），保存配置和退出时一并保存
        proxyTableModel.addTableModelListener(e -> {
            // Runs on every model change. addRow, removeRow and setRowCount report all columns
            // rather than column 5, and status and port updates use columns 4 and 3, so only a
            // checkbox edit gets through. The size check skips any row with no matching proxy
            // config.
            if (e.getColumn() == 5 && e.getFirstRow() < configManager.getProxyConfigs().size()) {
                // The row index equals the list index because loading, adding and removing all
                // change the proxy list at the same position as the table.
                configManager.getProxyConfigs().get(e.getFirstRow()).setEnabled((Boolean) proxyTableModel.getValueAt(e.getFirstRow(), 5));
            }
        });
        // No row sorter is set, so view rows and model rows match; handleRemoveProxy relies on
        // this when it uses the selected row as a list index.
        proxyTable = new JTable(proxyTableModel);
        proxyTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        proxyTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        proxyTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        proxyTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        proxyTable.getColumnModel().getColumn(4).setPreferredWidth(80);
        proxyTable.getColumnModel().getColumn(5).setPreferredWidth(50);

        JScrollPane scrollPane = new JScrollPane(proxyTable);
        panel.add(scrollPane, BorderLayout.CENTER);

        // 操作按钮
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        
        JButton addButton = new JButton("添加");
        addButton.addActionListener(e -> handleAddProxy());
        
        JButton removeButton = new JButton("删除");
        removeButton.addActionListener(e -> handleRemoveProxy());
        
        JButton saveButton = new JButton("保存配置");
        saveButton.addActionListener(e -> handleSaveConfig());

        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(saveButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * 创建日志面板
     */
    private JPanel createLogPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder("运行日志"));

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(logArea);
        panel.add(scrollPane, BorderLayout.CENTER);

        // 清除按钮
        JButton clearButton = new JButton("清除日志");
        // Clears only the visible log text.
        clearButton.addActionListener(e -> logArea.setText(""));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(clearButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * 创建状态栏
     */
    private JPanel createStatusBar() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());

        // The leading space keeps the text off the border; updateConnectionState adds the same
        // prefix.
        statusLabel = new JLabel(" 未连接");
        statusLabel.setForeground(Color.RED);
        panel.add(statusLabel, BorderLayout.WEST);
        
        // 流量统计标签
        trafficLabel = new JLabel("入站: 0 B  出站: 0 B ");
        // Placeholder text; the first updateTrafficLabel call replaces it with the arrow-style
        // totals.
        panel.add(trafficLabel, BorderLayout.EAST);

        return panel;
    }

    /**
     * 加载配置到UI
     */
    private void loadConfig() {
        // Reads the stored configuration first so that the fields and table show it. The table is
        // emptied before refilling, so a reload does not duplicate rows.
        configManager.load();
        ClientConfig config = configManager.getClientConfig();

        serverHostField.setText(config.getServerHost());
        serverPortField.setText(String.valueOf(config.getServerPort()));
        authCodeField.setText(config.getAuthCode());
        clientIdLabel.setText(config.getClientId());

        // 加载代理列表
        proxyTableModel.setRowCount(0);
        for (ProxyConfig proxy : configManager.getProxyConfigs()) {
            // A remote port of 0 or less shows the automatic placeholder, and each status starts
            // as not connected until its proxy registers.
            proxyTableModel.addRow(new Object[]{
                    proxy.getProxyName(),
                    proxy.getLocalIp(),
                    proxy.getLocalPort(),
                    proxy.getRemotePort() > 0 ? proxy.getRemotePort() : "自动",
                    "未连接",
                    proxy.isEnabled()
            });
        }

        appendLog("配置加载完成");
    }

    /**
     * 处理连接按钮点击
     */
    private void handleConnect() {
        // 如果已经连接或正在连接，不执行操作
        if (connectionState == ConnectionState.CONNECTED || 
            connectionState == ConnectionState.CONNECTING ||
            connectionState == ConnectionState.RECONNECTING) {
            // Repeated button presses, tray clicks and the auto-connect timer are ignored while a
            // connection is up or in progress; only the idle states go on.
            return;
        }

        // 从UI获取配置
        String host = serverHostField.getText().trim();
        String portStr = serverPortField.getText().trim();
        String authCode = authCodeField.getText().trim();

        // Fields are trimmed first, so input made only of whitespace counts as empty.
        if (host.isEmpty() || portStr.isEmpty() || authCode.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请填写完整的服务器配置", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int port;
        try {
            // A non-numeric port such as 80a stops here with an error dialog.
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "端口格式不正确", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // 更新配置
        ClientConfig config = configManager.getClientConfig();
        // Values go into the shared in-memory config and are written out only when Save or exit
        // calls configManager.save().
        config.setServerHost(host);
        config.setServerPort(port);
        config.setAuthCode(authCode);

        // 收集启用的代理
        List<ProxyConfig> proxies = configManager.getProxyConfigs();

        // 创建连接
        tunnelClient = new TunnelClient(config, proxies, this);

        // 更新UI状态并开始连接
        updateConnectionState(ConnectionState.CONNECTING);
        // The state is set to CONNECTING before connect(), so any callback it triggers, even a
        // synchronous one, queues its later phase after this one and wins.
        tunnelClient.connect();
    }
    
    /**
     * 处理取消连接
     */
    private void handleCancelConnect() {
        // Cancel and disconnect set DISCONNECTED themselves, even when there is no client, so the
        // buttons recover without waiting for a callback.
        if (tunnelClient != null) {
            tunnelClient.cancelConnect();
        }
        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    /**
     * 处理断开连接
     */
    private void handleDisconnect() {
        if (tunnelClient != null) {
            tunnelClient.disconnect();
        }
        updateConnectionState(ConnectionState.DISCONNECTED);
    }
    
    /**
     * 更新连接状态和UI
     */
    private void updateConnectionState(ConnectionState state) {
        // Assigned before the hop to the event thread so handleConnect sees the new phase at once.
        // The widgets change on the event thread because listener callbacks may call this from
        // other threads.
        connectionState = state;
        
        SwingUtilities.invokeLater(() -> {
            // 更新状态栏
            statusLabel.setText(" " + state.text);
            statusLabel.setForeground(state.color);
            
            // 更新按钮状态
            boolean isIdle = (state == ConnectionState.DISCONNECTED || state == ConnectionState.CONNECT_FAILED);
            boolean isConnecting = (state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING);
            boolean isConnected = (state == ConnectionState.CONNECTED);
            
            // Exactly one of the three buttons is enabled in each phase: Connect when idle, Cancel
            // while connecting or reconnecting, Disconnect when connected.
            connectButton.setEnabled(isIdle);
            cancelButton.setEnabled(isConnecting);
            disconnectButton.setEnabled(isConnected);
            
            // 更新配置项可编辑状态
            serverHostField.setEnabled(isIdle);
            serverPortField.setEnabled(isIdle);
            authCodeField.setEnabled(isIdle);
            
            // 更新系统托盘状态
            if (trayManager != null) {
                // The tray shows connected only in the CONNECTED phase.
                trayManager.updateConnectionStatus(isConnected);
            }
        });
    }

    /**
     * 添加代理
     */
    private void handleAddProxy() {
        ProxyConfigDialog dialog = new ProxyConfigDialog(this);
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            ProxyConfig proxy = dialog.getProxyConfig();
            // The proxy joins the config list before its row is added, keeping both in the same
            // order for the checkbox listener.
            configManager.addProxyConfig(proxy);
            
            proxyTableModel.addRow(new Object[]{
                    proxy.getProxyName(),
                    proxy.getLocalIp(),
                    proxy.getLocalPort(),
                    proxy.getRemotePort() > 0 ? proxy.getRemotePort() : "自动",
                    "未连接",
                    proxy.isEnabled()
            });
            
            appendLog("添加代理: " + proxy.getProxyName());
        }
    }

    /**
     * 删除代理
     */
    private void handleRemoveProxy() {
        int row = proxyTable.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected.
        if (row < 0) {
            JOptionPane.showMessageDialog(this, "请选择要删除的代理", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String proxyName = (String) proxyTableModel.getValueAt(row, 0);
        int confirm = JOptionPane.showConfirmDialog(this, 
                "确定删除代理 " + proxyName + " ?", "确认", JOptionPane.YES_NO_OPTION);
        
        if (confirm == JOptionPane.YES_OPTION) {
            // Removes the same index from the list and from the table; the change stays in memory
            // until the config is saved.
            configManager.getProxyConfigs().remove(row);
            proxyTableModel.removeRow(row);
            appendLog("删除代理: " + proxyName);
        }
    }

    /**
     * 保存配置
     */
    private void handleSaveConfig() {
        // 更新客户端配置
        ClientConfig config = configManager.getClientConfig();
        config.setServerHost(serverHostField.getText().trim());
        try {
            // An unparsable port is ignored and the previous port stays in the config, while host
            // and auth code are still saved.
            config.setServerPort(Integer.parseInt(serverPortField.getText().trim()));
        } catch (NumberFormatException ignored) {}
        config.setAuthCode(authCodeField.getText().trim());

        configManager.save();
        appendLog("配置已保存");
        JOptionPane.showMessageDialog(this, "配置保存成功", "提示", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * 处理自动连接
     */
    public void autoConnect() {
        // 延迟一秒后自动连接
        Timer timer = new Timer(1000, e -> handleConnect());
        // A one-shot Swing timer fires once, after one second, on the event thread. handleConnect
        // then runs its usual checks, so an incomplete form shows the warning dialog.
        timer.setRepeats(false);
        timer.start();
    }
    
    /**
     * 处理窗口关闭事件
     */
    private void handleWindowClosing() {
        // Closing follows the same tray rule as iconifying; without tray support it falls through
        // to the exit confirmation.
        ClientConfig config = configManager.getClientConfig();
        
        // 检查是否启用最小化到托盘
        if (config.isMinimizeToTray() && trayManager != null && trayManager.isInitialized()) {
            trayManager.minimizeToTray();
            return;
        }
        
        // 否则显示退出确认
        handleExit();
    }
    
    /**
     * 处理退出
     */
    private void handleExit() {
        // Shared by the window close path and the tray's exit callback; only a Yes answer exits.
        int confirm = JOptionPane.showConfirmDialog(this,
                "确定要退出吗？", "确认",
                JOptionPane.YES_NO_OPTION);

        if (confirm == JOptionPane.YES_OPTION) {
            doExit();
        }
    }
    
    /**
     * 执行退出操作
     */
    private void doExit() {
        // Stops the speed timer, closes the tunnel and removes the tray icon before saving the
        // config, then ends the JVM with status 0.
        stopSpeedTimer();
        
        if (tunnelClient != null) {
            tunnelClient.disconnect();
        }
        
        if (trayManager != null) {
            trayManager.remove();
        }
        
        configManager.save();
        System.exit(0);
    }

    /**
     * 添加日志
     */
    private void appendLog(String message) {
        // May be called from any thread. The timestamp is taken when the event thread runs the
        // task, and moving the caret to the end keeps the newest line in view.
        SwingUtilities.invokeLater(() -> {
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            logArea.append("[" + time + "] " + message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * 更新代理状态
     */
    private void updateProxyStatus(String proxyName, String status) {
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < proxyTableModel.getRowCount(); i++) {
                // Matches the proxy name against column 0 and updates only the first match; a name
                // that is not in the table changes nothing.
                if (proxyName.equals(proxyTableModel.getValueAt(i, 0))) {
                    proxyTableModel.setValueAt(status, i, 4);
                    break;
                }
            }
        });
    }

    /**
     * 更新代理远程端口
     */
    private void updateProxyRemotePort(String proxyName, int remotePort) {
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < proxyTableModel.getRowCount(); i++) {
                if (proxyName.equals(proxyTableModel.getValueAt(i, 0))) {
                    // Replaces the automatic placeholder or the configured port with the port
                    // reported on registration.
                    proxyTableModel.setValueAt(remotePort, i, 3);
                    break;
                }
            }
        });
    }
    
    /**
     * 格式化字节数为可读字符串
     */
    private String formatBytes(long bytes) {
        // Uses binary units: 1536 gives 1.5 KB and 3,145,728 gives 3.0 MB, while values of 1 GiB
        // and above use two decimals.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    // ===== ConnectionListener 接口实现 =====

    @Override
    public void onConnected() {
        // 重置流量统计
        totalInBytes.set(0);
        // Totals and last-tick snapshots restart at zero for each new connection, so the first
        // speed tick does not compare against the previous session.
        totalOutBytes.set(0);
        lastInBytes.set(0);
        lastOutBytes.set(0);
        inSpeed = 0;
        outSpeed = 0;
        startSpeedTimer();
        SwingUtilities.invokeLater(this::updateTrafficLabel);
        
        updateConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void onDisconnected() {
        // The timer stops first so no further speed ticks run. Every row's status then returns to
        // not connected, while the remote port column keeps its last value.
        stopSpeedTimer();
        updateConnectionState(ConnectionState.DISCONNECTED);
        
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < proxyTableModel.getRowCount(); i++) {
                proxyTableModel.setValueAt("未连接", i, 4);
            }
        });
    }

    @Override
    public void onConnectFailed(String reason) {
        // Only the phase changes, to CONNECT_FAILED, which re-enables Connect and the server
        // fields.
        updateConnectionState(ConnectionState.CONNECT_FAILED);
    }

    @Override
    public void onReconnecting(int attempt, int remainingSeconds) {
        // 单独处理重连状态，显示倒计时
        SwingUtilities.invokeLater(() -> {
            // Set directly rather than through updateConnectionState so the text can carry the
            // attempt and the countdown, for example attempt 2 with 5 seconds left. Disconnect,
            // the server fields and the tray state are left as they were.
            connectionState = ConnectionState.RECONNECTING;
            statusLabel.setText(String.format(" 重连中 (第%d次, %d秒后重试)", attempt, remainingSeconds));
            statusLabel.setForeground(Color.ORANGE);
            connectButton.setEnabled(false);
            cancelButton.setEnabled(true);
        });
    }

    @Override
    public void onAuthenticated(String sessionId, List<Integer> allocatedPorts) {
        // The allocated port list is logged in its List string form.
        appendLog("认证成功，分配端口: " + allocatedPorts);
    }

    @Override
    public void onAuthFailed(String reason) {
        appendLog("认证失败: " + reason);
        // An auth failure is logged and marks the connection failed, returning the UI to its idle
        // layout.
        updateConnectionState(ConnectionState.CONNECT_FAILED);
    }


    @Override
    public void onProxyRegistered(String proxyName, int remotePort) {
        // Each update queues its own task on the event thread, so the status and remote port cells
        // change in two steps.
        updateProxyStatus(proxyName, "已连接");
        updateProxyRemotePort(proxyName, remotePort);
    }

    @Override
    public void onProxyRegisterFailed(String proxyName, String reason) {
        updateProxyStatus(proxyName, "失败");
        appendLog("代理 " + proxyName + " 注册失败: " + reason);
    }

    @Override
    public void onLog(String message) {
        appendLog(message);
    }
    
    @Override
    public void onTrafficUpdate(long inBytes, long outBytes) {
        // The arguments are added to the running totals as increments. The timer derives speed
        // later, and only the label refresh goes to the event thread.
        totalInBytes.addAndGet(inBytes);
        totalOutBytes.addAndGet(outBytes);
        SwingUtilities.invokeLater(this::updateTrafficLabel);
    }
    
    /**
     * 启动速度计时器（每秒更新一次）
     */
    private void startSpeedTimer() {
        // Any earlier timer is stopped first, so a second onConnected does not leave two timers
        // updating the same snapshots.
        stopSpeedTimer();
        speedTimer = new Timer(1000, e -> {
            long currentIn = totalInBytes.get();
            long currentOut = totalOutBytes.get();
            // Ticks are about one second apart, so the change since the last tick serves as bytes
            // per second.
            inSpeed = currentIn - lastInBytes.get();
            outSpeed = currentOut - lastOutBytes.get();
            lastInBytes.set(currentIn);
            lastOutBytes.set(currentOut);
            updateTrafficLabel();
        });
        speedTimer.start();
    }
    
    /**
     * 停止速度计时器
     */
    private void stopSpeedTimer() {
        // Safe to call repeatedly; a null field means no timer is running.
        if (speedTimer != null) {
            speedTimer.stop();
            speedTimer = null;
        }
    }
    
    /**
     * 更新流量标签
     */
    private void updateTrafficLabel() {
        // A zero speed drops the bracketed part. For example, 2048 bytes in at speed 0 and 512
        // bytes out at 512 B/s give "↓ 2.0 KB  ↑ 512 B (512 B/s) ".
        String inSpeedStr = inSpeed > 0 ? " (" + formatSpeed(inSpeed) + ")" : "";
        String outSpeedStr = outSpeed > 0 ? " (" + formatSpeed(outSpeed) + ")" : "";
        trafficLabel.setText("↓ " + formatBytes(totalInBytes.get()) + inSpeedStr + 
                "  ↑ " + formatBytes(totalOutBytes.get()) + outSpeedStr + " ");
    }
    
    /**
     * 格式化速度为可读字符串
     */
    private String formatSpeed(long bytesPerSecond) {
        // There is no GB tier, so speeds of 1 MiB/s and above stay in MB/s; for example, 2,621,440
        // gives 2.5 MB/s.
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        } else if (bytesPerSecond < 1024 * 1024) {
            return String.format("%.1f KB/s", bytesPerSecond / 1024.0);
        } else {
            return String.format("%.1f MB/s", bytesPerSecond / (1024.0 * 1024));
        }
    }
}
