/*
 * Runs TunnelClient end to end against the FrpServer stub on loopback. RecordingListener events
 * serve as the points the tests wait on. The tests cover forwarding data with traffic totals, a
 * failed login, threads ending after the server drops, and cancelling a reconnect. tearDown
 * disconnects the client before stopping the server.
 */
package com.solmevel.miseb.frp.client.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solmevel.miseb.frp.client.config.ClientConfig;
import com.solmevel.miseb.frp.client.config.ProxyConfig;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.FrpServer;

class TunnelClientTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty event
     * list.
     */
    private final RecordingListener listener = new RecordingListener();
    private FrpServer server;
    private TunnelClient client;

    @AfterEach
    void tearDown() {
        // client is null when a test fails before calling connect.
        if (client != null) {
            client.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Tests wait on listener events rather than assuming any state once connect returns.
     */
    private void connect(int port, String authCode, List<ProxyConfig> proxies) {
        ClientConfig config = new ClientConfig();
        config.setServerHost("127.0.0.1");
        config.setServerPort(port);
        config.setAuthCode(authCode);
        client = new TunnelClient(config, proxies, listener);
        client.connect();
    }

    @Test
    void forwardsRemoteConnectionToLocalServiceAndBack() throws Exception {
        // The local service's accept queue (backlog 1) is full, so the client's local connect
        // waits for a SYN retry, about a second, while the outside bytes already arrive
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket queued1 = new Socket("127.0.0.1", echo.getLocalPort());
             Socket queued2 = new Socket("127.0.0.1", echo.getLocalPort())) {
            // The echo thread starts only after the outside bytes are written. It waits 500 ms,
            // accepts and closes the two queued sockets, then echoes the third connection, which
            // is the client's.
            Thread echoThread = new Thread(() -> {
                try {
                    Thread.sleep(500);
                    // Taking the two queued sockets frees the backlog, so the client's retried
                    // connect can get through.
                    echo.accept().close();
                    echo.accept().close();
                    try (Socket local = echo.accept()) {
                        local.getInputStream().transferTo(local.getOutputStream());
                    }
                } catch (Exception ignored) {
                }
            });
            server = new FrpServer(0, "code", List.of());
            ProxyConfig proxy = new ProxyConfig("echo", "127.0.0.1", echo.getLocalPort());
            // The proxy starts with no remote port; proxy.getRemotePort() is read afterwards, so
            // registration writes the assigned port back into this object.
            connect(server.start(), "code", new ArrayList<>(List.of(proxy)));
            listener.await("registered:echo");

            // 500,000 bytes from seed 1 are the same on every run and large enough to span many
            // reads and frames.
            byte[] payload = new byte[500_000];
            new Random(1).nextBytes(payload);
            try (Socket outside = new Socket("127.0.0.1", proxy.getRemotePort())) {
                outside.getOutputStream().write(payload);
                echoThread.start();
                InputStream in = outside.getInputStream();
                outside.setSoTimeout(10000);
                // readNBytes blocks until the full length arrives or the stream ends; the
                // 10-second timeout fails the test if the flow stalls.
                assertArrayEquals(payload, in.readNBytes(payload.length));
            }
            // Each direction's total must equal the payload length exactly, so every byte is
            // counted once each way.
            assertEquals(payload.length, listener.inBytes.get());
            assertEquals(payload.length, listener.outBytes.get());
            // Closing the outside connection closes the local one, then the data channel's threads end
            echoThread.join(10000);
            assertFalse(echoThread.isAlive());
        }
        boolean alive = true;
        // Polls up to 50 × 100 ms, or 5 s. The assignment inside the condition keeps the last
        // result for the assertion.
        for (int i = 0; i < 50 && (alive = dataChannelThreadAlive()); i++) {
            Thread.sleep(100);
        }
        assertFalse(alive);
    }

    private static boolean dataChannelThreadAlive() {
        // Looks for any frame on any thread's stack whose class is DataChannelClient or nested in
        // it, since nested class names share that prefix.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(DataChannelClient.class.getName()));
    }

    @Test
    void wrongAuthCodeEndsInAuthFailed() throws Exception {
        server = new FrpServer(0, "code", List.of());
        // The wrong code differs from the server's "code", so login must fail.
        connect(server.start(), "wrong", new ArrayList<>());
        listener.await("authFailed:");
    }

    @Test
    void droppedConnectionReleasesItsThreadsBeforeReconnecting() throws Exception {
        server = new FrpServer(0, "code", List.of());
        connect(server.start(), "code", new ArrayList<>());
        listener.await("authenticated:");
        // Kept so the test can check that this thread ends once the server goes away.
        Thread loop = listener.authThread;
        server.stop();
        // Attempt 1 with 5 seconds remaining, in RecordingListener's text format.
        listener.await("reconnecting:1:5");
        // The old thread must end within 3 seconds, while the client waits to reconnect.
        loop.join(3000);
        assertFalse(loop.isAlive());
    }

    @Test
    void failedConnectSchedulesReconnectUntilCancelled() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with nothing listening, so the connect
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        connect(port, "code", new ArrayList<>());
        listener.await("connectFailed");
        listener.await("reconnecting:1:5");
        client.cancelConnect();
        // Any event that arrives in the 1.5 s after cancelling would change this count and fail
        // the check.
        int count = listener.events.size();
        Thread.sleep(1500);
        assertEquals(count, listener.events.size());
        assertFalse(client.isReconnecting());
    }
}
