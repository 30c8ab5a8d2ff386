/*
 * Builds a modal form that collects one proxy entry. The constructor lays out the fields, sizes
 * the dialog and centres it, but does not show it. Because the dialog is modal, a caller's
 * setVisible(true) blocks until the dialog is disposed. OK runs the checks and stores a
 * ProxyConfig before closing; Cancel or closing the window leaves it null. After the dialog
 * closes, callers check isConfirmed and then take getProxyConfig.
 */
package com.solmevel.miseb.frp.client.ui;

import com.solmevel.miseb.frp.client.config.ProxyConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 添加代理对话框
 */
public class ProxyConfigDialog extends JDialog {

    private JTextField proxyNameField;
    private JTextField localIpField;
    private JTextField localPortField;
    private JTextField remotePortField;
    private JTextField remarkField;

    /**
     * Stays null until OK passes the checks, so it also works as the confirmation flag.
     */
    private ProxyConfig proxyConfig;

    public ProxyConfigDialog(JFrame owner) {
        // true makes the dialog modal to its owner.
        super(owner, "添加代理", true);
        initUI();
        // pack runs first so that centring uses the final size.
        pack();
        setLocationRelativeTo(owner);
    }

    private void initUI() {
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;

        proxyNameField = addField(formPanel, gbc, 0, "代理名称:", "");
        // The local address starts filled in with the loopback address.
        localIpField = addField(formPanel, gbc, 1, "本地地址:", "127.0.0.1");
        localPortField = addField(formPanel, gbc, 2, "本地端口:", "");
        remotePortField = addField(formPanel, gbc, 3, "远程端口:", "");
        // A blank remote port becomes 0 in handleOk.
        remotePortField.setToolTipText("留空表示自动分配");
        remarkField = addField(formPanel, gbc, 4, "备注:", "");

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("确定");
        okButton.addActionListener(e -> handleOk());
        JButton cancelButton = new JButton("取消");
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(formPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        // Pressing Enter anywhere in the form triggers OK.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * All rows share one GridBagConstraints. Each call resets gridx, fill and weightx, so settings
     * from the field column never carry over to the next label. Labels keep their natural width,
     * and the text fields take all extra horizontal space.
     */
    private JTextField addField(JPanel panel, GridBagConstraints gbc, int row, String label, String value) {
        gbc.gridx = 0; gbc.gridy = row; gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
        panel.add(new JLabel(label), gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        JTextField field = new JTextField(value, 20);
        panel.add(field, gbc);
        return field;
    }

    /**
     * 校验输入，通过后关闭对话框
     */
    private void handleOk() {
        String proxyName = proxyNameField.getText().trim();
        // The name is trimmed, so a name of only spaces counts as empty.
        if (proxyName.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入代理名称", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int localPort;
        // Stays 0 when the remote field is blank.
        int remotePort = 0;
        try {
            // Ports are only parsed: " 8080 " becomes 8080 after trimming, while "abc" or a blank
            // local port shows the format warning and keeps the dialog open.
            localPort = Integer.parseInt(localPortField.getText().trim());
            // 远程端口留空表示自动分配
            String remotePortStr = remotePortField.getText().trim();
            if (!remotePortStr.isEmpty()) {
                remotePort = Integer.parseInt(remotePortStr);
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "端口格式不正确", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The local address is taken as typed, apart from trimming.
        proxyConfig = new ProxyConfig(proxyName, localIpField.getText().trim(), localPort);
        proxyConfig.setRemotePort(remotePort);
        proxyConfig.setRemark(remarkField.getText().trim());
        // The config is set before dispose, so isConfirmed is already true when the modal call
        // returns.
        dispose();
    }

    public boolean isConfirmed() {
        return proxyConfig != null;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }
}
