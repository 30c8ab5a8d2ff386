package com.solmevel.miseb.frp.client.netty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records every listener call as text, such as "registered:web:7001", for the tests to wait on.
 */
public class RecordingListener implements ConnectionListener {
    /**
     * Copy-on-write, because listener calls arrive on network threads while the test thread scans
     * the list.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final AtomicLong inBytes = new AtomicLong();
    public final AtomicLong outBytes = new AtomicLong();
    /** The thread that reported the login, one of the control channel's event loop threads. */
    public volatile Thread authThread;

    public void onConnected() { events.add("connected"); }
    public void onDisconnected() { events.add("disconnected"); }
    public void onConnectFailed(String reason) { events.add("connectFailed"); }
    /**
     * The thread is saved so a test can check that this event loop thread ends after a drop.
     */
    public void onAuthenticated(String sessionId, List<Integer> remotePorts) { authThread = Thread.currentThread(); events.add("authenticated:" + remotePorts); }
    public void onAuthFailed(String reason) { events.add("authFailed:" + reason); }
    public void onProxyRegistered(String proxyName, int remotePort) { events.add("registered:" + proxyName + ":" + remotePort); }
    public void onProxyRegisterFailed(String proxyName, String reason) { events.add("registerFailed:" + proxyName); }
    public void onLog(String message) { events.add("log:" + message); }
    public void onReconnecting(int attempt, int remainingSeconds) { events.add("reconnecting:" + attempt + ":" + remainingSeconds); }
    /**
     * Summed over calls, so the totals can be compared with the payload size.
     */
    public void onTrafficUpdate(long in, long out) { inBytes.addAndGet(in); outBytes.addAndGet(out); }

    /** Waits up to 15 seconds for an event that starts with the prefix. */
    public void await(String prefix) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            if (events.stream().anyMatch(e -> e.startsWith(prefix))) {
                return;
            }
            Thread.sleep(100);
        }
        // The message lists every event seen, to help find out why the wait failed.
        throw new AssertionError("no event " + prefix + " in " + events);
    }
}
