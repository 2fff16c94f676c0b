// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The process's command server. start() makes it the running server that CommandClients connect
// to. startOrReloadService reads the config and, for a "tun" inbound, opens the tun through the
// platform and starts the default-interface monitor. No packets pass: traffic totals and the
// connection table are fed through addTraffic, putConnection and closeConnection.
public final class CommandServer {
    private static CommandServer running;

    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    // Guarded by this.
    private final List<CommandClient> clients = new ArrayList<>();
    private final Map<String, Connection> table = new LinkedHashMap<>();
    private long uplinkTotal;
    private long downlinkTotal;
    private boolean serviceRunning;
    private InterfaceUpdateListener monitorListener;
    private String defaultInterfaceName = "";
    private int defaultInterfaceIndex = -1;
    private boolean screenOn = true;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    // The server started last and not closed yet, or null.
    public static synchronized CommandServer running() {
        return running;
    }

    public void start() {
        synchronized (CommandServer.class) {
            running = this;
        }
    }

    // Stops the service if it still runs, stops being the running server and disconnects its
    // clients (they get disconnected("command server closed")).
    public void close() {
        closeService();
        synchronized (CommandServer.class) {
            if (running == this) {
                running = null;
            }
        }
        List<CommandClient> gone;
        synchronized (this) {
            gone = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient c : gone) {
            c.end("command server closed");
        }
    }

    // Throws JSONException on a config that does not parse, and rethrows a failure of
    // openTun or startDefaultInterfaceMonitor. A running service is stopped first.
    public void startOrReloadService(String configJson, OverrideOptions options) throws JSONException {
        JSONObject config = new JSONObject(configJson);
        TunOptions tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds != null) {
            for (int i = 0; i < inbounds.length() && tun == null; i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound != null && "tun".equals(inbound.optString("type"))) {
                    tun = new TunOptions(inbound);
                }
            }
        }
        closeService();
        if (tun != null) {
            platform.openTun(tun);
            InterfaceUpdateListener listener = new DefaultInterfaceRecorder();
            synchronized (this) {
                monitorListener = listener;
            }
            platform.startDefaultInterfaceMonitor(listener);
        }
        synchronized (this) {
            serviceRunning = true;
        }
    }

    // Closes the default-interface monitor, closes every connection row and stops the service.
    public void closeService() {
        InterfaceUpdateListener listener;
        synchronized (this) {
            listener = monitorListener;
            monitorListener = null;
            serviceRunning = false;
            if (!table.isEmpty()) {
                long now = System.currentTimeMillis();
                List<Connection> closed = new ArrayList<>();
                for (Connection c : table.values()) {
                    closed.add(c.closed(now));
                }
                table.clear();
                publish(new ConnectionEvents(false, closed));
            }
        }
        if (listener != null) {
            platform.closeDefaultInterfaceMonitor(listener);
        }
    }

    // Throws IllegalStateException when no service runs; otherwise there is nothing to reset.
    public synchronized void resetNetwork() {
        if (!serviceRunning) {
            throw new IllegalStateException("service not running");
        }
    }

    public synchronized void recordScreenState(boolean screenOn) {
        this.screenOn = screenOn;
    }

    // Last default interface the platform reported ("" and -1 before any report).
    public synchronized String getDefaultInterfaceName() {
        return defaultInterfaceName;
    }

    public synchronized int getDefaultInterfaceIndex() {
        return defaultInterfaceIndex;
    }

    // Stands in for traffic through the tunnel: adds bytes to the server's totals.
    public synchronized void addTraffic(long up, long down) {
        uplinkTotal += up;
        downlinkTotal += down;
    }

    // Adds an open row or updates the open row with this id (a closed id starts a new row).
    // Totals are the row's byte counts so far; its rates are the change since the previous put,
    // per second (a change less than a second after the previous one counts as one second).
    // Null strings become "". Does not touch the server's totals (see addTraffic).
    public synchronized void putConnection(String id, String network, String source, String destination,
                                           String domain, String protocol, String outbound,
                                           String outboundType, String rule,
                                           long uplinkTotal, long downlinkTotal) {
        long now = System.currentTimeMillis();
        Connection previous = table.get(id);
        long createdAt = now;
        long uplink = 0;
        long downlink = 0;
        if (previous != null) {
            createdAt = previous.getCreatedAt();
            long span = Math.max(now - previous.updatedAt, 1000);
            uplink = (uplinkTotal - previous.getUplinkTotal()) * 1000 / span;
            downlink = (downlinkTotal - previous.getDownlinkTotal()) * 1000 / span;
        }
        Connection row = new Connection(id, text(network), text(source), text(destination), text(domain),
                text(protocol), text(outbound), text(outboundType), text(rule),
                uplink, downlink, uplinkTotal, downlinkTotal, createdAt, 0, now);
        table.put(id, row);
        publish(new ConnectionEvents(false, Collections.singletonList(row)));
    }

    // Closes the open row with this id (reported with closedAt set); an unknown id does nothing.
    public synchronized void closeConnection(String id) {
        Connection row = table.remove(id);
        if (row != null) {
            publish(new ConnectionEvents(false, Collections.singletonList(row.closed(System.currentTimeMillis()))));
        }
    }

    // Registers a connecting client; one that wants connections gets the whole table first.
    synchronized void attach(CommandClient client, boolean wantsConnections) {
        if (running() != this) {
            throw new IllegalStateException("command server is not running");
        }
        clients.add(client);
        if (wantsConnections) {
            client.enqueue(new ConnectionEvents(true, new ArrayList<>(table.values())));
        }
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    // {uplinkTotal, downlinkTotal}
    synchronized long[] totals() {
        return new long[] {uplinkTotal, downlinkTotal};
    }

    private void publish(ConnectionEvents events) {
        for (CommandClient c : clients) {
            if (c.wantsConnections()) {
                c.enqueue(events);
            }
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private final class DefaultInterfaceRecorder implements InterfaceUpdateListener {
        @Override
        public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive,
                                           boolean isConstrained) {
            synchronized (CommandServer.this) {
                defaultInterfaceName = interfaceName;
                defaultInterfaceIndex = interfaceIndex;
            }
        }
    }
}
