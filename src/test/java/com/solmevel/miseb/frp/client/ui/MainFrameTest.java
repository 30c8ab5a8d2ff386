/*
 * Drives the client end to end: each test writes frp-client.json into a temporary directory,
 * launches the application through its main, picks out the new MainFrame, and then presses
 * buttons, edits fields and answers dialogs through SwingDriver. Checks cover the Swing table,
 * ConfigManager's proxy list and the saved file. One FrpServer started for the whole class on a
 * free port accepts the auth code "code", so connect tests reach a real session. After each test
 * closeFrame disconnects a live connection and disposes the window.
 */
package com.solmevel.miseb.frp.client.ui;

import static com.solmevel.miseb.frp.client.ui.SwingDriver.answer;
import static com.solmevel.miseb.frp.client.ui.SwingDriver.find;
import static com.solmevel.miseb.frp.client.ui.SwingDriver.onEdt;
import static com.solmevel.miseb.frp.client.ui.SwingDriver.press;
import static com.solmevel.miseb.frp.client.ui.SwingDriver.showing;
import static com.solmevel.miseb.frp.client.ui.SwingDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solmevel.miseb.frp.client.FrpClientApplication;
import com.solmevel.miseb.frp.client.config.ConfigManager;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FrpServer;

class MainFrameTest {

    /**
     * Shared by all tests: the directory holding frp-client.json, the local server and the port it
     * actually bound.
     */
    private static Path dir;
    private static FrpServer server;
    /**
     * Filled from start(); the server is built with port 0, so the operating system picks a free
     * port and each run may get a different one.
     */
    private static int serverPort;

    /**
     * Set by start() for each launch; the status label is the one whose text begins with a space,
     * such as " 未连接".
     */
    private MainFrame frame;
    private JLabel status;

    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("frp-client");
        // The tests write and read frp-client.json in dir, so user.dir must point there before the
        // client first starts.
        System.setProperty("user.dir", dir.toString());
        // The auth code "code" matches goodClient, and the empty list means registration acks
        // carry no extra allocated ports.
        server = new FrpServer(0, "code", List.of());
        serverPort = server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void closeFrame() throws Exception {
        if (frame != null) {
            // The disconnect button is enabled only while connected. In that case it is pressed
            // and the test waits for " 未连接", so the tunnel is closed before the window goes away.
            if (onEdt(() -> find(frame, JButton.class, b -> "断开".equals(b.getText())).isEnabled())) {
                press(frame, "断开");
                waitFor(() -> " 未连接".equals(status.getText()));
            }
            onEdt(() -> { frame.dispose(); return null; });
        }
    }

    private static void writeConfig(String client, String proxies) throws Exception {
        // client and proxies are pasted in as raw JSON text, so each must already be a valid
        // object or array.
        Files.writeString(dir.resolve("frp-client.json"), "{\"client\":" + client + ",\"proxies\":" + proxies + "}");
    }

    /**
     * extra is inserted inside the object before the closing brace, so it must begin with a comma,
     * as in ",\"autoStart\":true".
     */
    private static String goodClient(String extra) {
        return "{\"serverHost\":\"127.0.0.1\",\"serverPort\":" + serverPort + ",\"authCode\":\"code\"" + extra + "}";
    }

    /** Starts the client as its main does and returns the new main window. */
    private MainFrame start(String... args) throws Exception {
        // Frames from an earlier start in the same test can still be listed after dispose, so only
        // frames absent from this snapshot count as the new window.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        FrpClientApplication.main(args);
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MainFrame && !before.contains(f)));
        frame = (MainFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MainFrame && !before.contains(f))
                .findFirst().get();
        // find returns the first match depth-first, so this relies on the status label being the
        // first label whose text starts with a space.
        status = onEdt(() -> find(frame, JLabel.class, l -> l.getText().startsWith(" ")));
        return frame;
    }

    private JTable table() {
        return find(frame, JTable.class, t -> true);
    }

    private JTextField field(int index) {
        List<JTextField> fields = new ArrayList<>();
        // Each field is added and the predicate returns !true, which is false, so find never stops
        // early and collects every text field in tree order. The assertions below show that index
        // 0 is the host, 1 the port and 2 the auth code.
        find(frame, JTextField.class, f -> !fields.add(f));
        return fields.get(index);
    }

    @Test
    void startShowsConfigAndOneRowPerProxy() throws Exception {
        // With no config file, the client still shows exactly one proxy, named "erp".
        Files.deleteIfExists(dir.resolve("frp-client.json"));
        start();
        waitFor(() -> table().getRowCount() == 1);
        assertEquals("erp", onEdt(() -> table().getValueAt(0, 0)));
        // The first window is disposed before the second start; the snapshot in start() keeps it
        // from being picked again.
        onEdt(() -> { frame.dispose(); return null; });

        writeConfig(goodClient(""), "[{\"proxyName\":\"web\",\"localPort\":8081},{\"proxyName\":\"db\",\"localPort\":5432}]");
        start();
        assertTrue(onEdt(frame::isShowing));
        assertEquals("127.0.0.1", onEdt(() -> field(0).getText()));
        assertEquals(String.valueOf(serverPort), onEdt(() -> field(1).getText()));
        assertEquals("code", onEdt(() -> field(2).getText()));
        assertEquals(2, onEdt(() -> table().getRowCount()));
        assertEquals("db", onEdt(() -> table().getValueAt(1, 0)));
    }

    @Test
    void addRefusesEmptyNameThenAddsAndRemoveAsksForARow() throws Exception {
        writeConfig(goodClient(""), "[{\"proxyName\":\"web\",\"localPort\":8081}]");
        start();
        press(frame, "添加");
        ProxyConfigDialog dialog = showing(ProxyConfigDialog.class);
        // Confirming with an empty name gives a warning and leaves the dialog open, so the same
        // dialog can be filled in afterwards.
        press(dialog, "确定");
        assertEquals("请输入代理名称", answer());
        assertTrue(onEdt(dialog::isShowing));
        onEdt(() -> {
            // Each find takes the first field that is still empty: the first call fills the name,
            // and the second fills the next empty field, which the row check shows is the local
            // port.
            find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("ssh");
            find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("22");
            return null;
        });
        press(dialog, "确定");
        waitFor(() -> table().getRowCount() == 2);
        // The new row holds the name, the default local address, the port as an Integer (22, not
        // "22") and "自动" for the remote port until connected.
        assertEquals(List.of("ssh", "127.0.0.1", 22, "自动"),
                onEdt(() -> List.of(table().getValueAt(1, 0), table().getValueAt(1, 1), table().getValueAt(1, 2), table().getValueAt(1, 3))));
        assertEquals("ssh", ConfigManager.getInstance().getProxyConfigs().get(1).getProxyName());

        // Deleting with no row selected only warns. With row 0 selected, answer() clicks the first
        // button of a confirm dialog that names "web".
        press(frame, "删除");
        assertEquals("请选择要删除的代理", answer());
        onEdt(() -> { table().setRowSelectionInterval(0, 0); return null; });
        press(frame, "删除");
        assertTrue(answer().contains("web"));
        waitFor(() -> table().getRowCount() == 1);
        assertEquals("ssh", onEdt(() -> table().getValueAt(0, 0)));
        assertEquals(1, ConfigManager.getInstance().getProxyConfigs().size());
        assertEquals("ssh", ConfigManager.getInstance().getProxyConfigs().get(0).getProxyName());
    }

    @Test
    void saveWritesFieldsAndProxies() throws Exception {
        writeConfig(goodClient(""), "[{\"proxyName\":\"web\",\"localPort\":8081}]");
        start();
        onEdt(() -> {
            field(0).setText("tunnel.example");
            field(1).setText("7100");
            field(2).setText("secret");
            // Column 5 is the enabled flag; setting it false here must show up as "enabled": false
            // in the saved proxy.
            table().setValueAt(false, 0, 5);
            return null;
        });
        press(frame, "保存配置");
        assertEquals("配置保存成功", answer());
        JSONObject saved = JSON.parseObject(Files.readString(dir.resolve("frp-client.json")));
        assertEquals("tunnel.example", saved.getJSONObject("client").getString("serverHost"));
        assertEquals(7100, saved.getJSONObject("client").getIntValue("serverPort"));
        assertEquals("secret", saved.getJSONObject("client").getString("authCode"));
        assertEquals("web", saved.getJSONArray("proxies").getJSONObject(0).getString("proxyName"));
        assertFalse(saved.getJSONArray("proxies").getJSONObject(0).getBooleanValue("enabled"));
    }

    @Test
    void connectChecksFieldsThenRegistersEnabledRowsAndDisconnects() throws Exception {
        writeConfig(goodClient(""), "[{\"proxyName\":\"web\",\"localPort\":8081},{\"proxyName\":\"off\",\"localPort\":8082}]");
        start();
        // A host made only of a space is refused like an empty one.
        onEdt(() -> { field(0).setText(" "); return null; });
        press(frame, "连接");
        assertEquals("请填写完整的服务器配置", answer());
        // "7x" is not a number, so connecting stops at the port check and the status stays " 未连接".
        onEdt(() -> { field(0).setText("127.0.0.1"); field(1).setText("7x"); return null; });
        press(frame, "连接");
        assertEquals("端口格式不正确", answer());
        assertEquals(" 未连接", onEdt(status::getText));

        // Turning off row 1 before connecting means only "web" should register.
        onEdt(() -> { field(1).setText(String.valueOf(serverPort)); table().setValueAt(false, 1, 5); return null; });
        press(frame, "连接");
        // Once connected, row 0 shows "已连接", and its remote-port column changes from "自动" to the
        // Integer port reported in the server's ack.
        waitFor(() -> " 已连接".equals(status.getText()) && "已连接".equals(table().getValueAt(0, 4)));
        assertTrue(onEdt(() -> table().getValueAt(0, 3)) instanceof Integer);
        // waitFor cannot show that something never happens, so the test pauses briefly before
        // checking that the disabled row stayed "未连接" with remote port "自动".
        Thread.sleep(300);
        assertEquals(List.of("未连接", "自动"), onEdt(() -> List.of(table().getValueAt(1, 4), table().getValueAt(1, 3))));

        press(frame, "断开");
        waitFor(() -> " 未连接".equals(status.getText()) && "未连接".equals(table().getValueAt(0, 4)));
    }

    @Test
    void serviceStartStaysHiddenAndAutoStartConnectsShown() throws Exception {
        writeConfig(goodClient(""), "[{\"proxyName\":\"web\",\"localPort\":8081}]");
        // With --service the client connects on its own while the window stays hidden.
        start("--service");
        waitFor(() -> " 已连接".equals(status.getText()));
        assertFalse(onEdt(frame::isVisible));
        // Called directly so the hidden frame disconnects and is disposed before the second start;
        // the after-each hook then handles the second frame.
        closeFrame();

        // autoStart true in the client section makes a normal start connect by itself with the
        // window visible.
        writeConfig(goodClient(",\"autoStart\":true"), "[{\"proxyName\":\"web\",\"localPort\":8081}]");
        start();
        waitFor(() -> " 已连接".equals(status.getText()));
        assertTrue(onEdt(frame::isVisible));
    }

    @Test
    void copyPutsClientIdOnClipboardAndClearEmptiesLog() throws Exception {
        writeConfig(goodClient(",\"clientId\":\"client-42\""), "[]");
        start();
        press(frame, "复制");
        // getData can throw while the clipboard is busy or holds no string; that counts as not yet
        // and polling continues.
        waitFor(() -> {
            try {
                return "client-42".equals(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            } catch (Exception e) {
                return false;
            }
        });
        JTextArea log = find(frame, JTextArea.class, a -> true);
        waitFor(() -> log.getText().contains("客户端ID已复制到剪贴板"));
        press(frame, "清除日志");
        waitFor(() -> log.getText().isEmpty());
    }
}
