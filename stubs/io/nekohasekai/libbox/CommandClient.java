// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Connects to the running CommandServer of this process. With command 1 it reports status every
// statusInterval nanoseconds (first one right away), with command 4 the connection table (whole
// at connect, then each change). Reports run on one daemon thread per connection; none arrives
// after disconnected() was called.
public final class CommandClient {
    private final CommandClientHandler handler;
    private final boolean wantsStatus;
    private final boolean wantsConnections;
    private final long statusInterval;
    // Held around every handler call of the worker and while a connection starts or ends.
    private final Object callLock = new Object();
    // Written under callLock; read by the server (enqueue) without it.
    private volatile Session session;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.wantsStatus = options.hasCommand(CommandClientOptions.COMMAND_STATUS);
        this.wantsConnections = options.hasCommand(CommandClientOptions.COMMAND_CONNECTIONS);
        this.statusInterval = options.getStatusInterval();
    }

    // Throws IllegalStateException when no CommandServer is running. Does nothing when connected.
    public void connect() {
        synchronized (callLock) {
            if (session != null) {
                return;
            }
            CommandServer server = CommandServer.running();
            if (server == null) {
                throw new IllegalStateException("no command server is running");
            }
            Session s = new Session(server);
            session = s;
            try {
                server.attach(this, wantsConnections);
            } catch (RuntimeException e) {
                session = null;
                throw e;
            }
            handler.connected();
            if (wantsStatus || wantsConnections) {
                Thread t = new Thread(s, "libbox-command-client");
                t.setDaemon(true);
                s.thread = t;
                t.start();
            }
        }
    }

    public void disconnect() {
        end(null);
    }

    // Closes that row in the server's table. Throws IllegalStateException when not connected.
    public void closeConnection(String connId) {
        Session s = session;
        if (s == null) {
            throw new IllegalStateException("not connected");
        }
        s.server.closeConnection(connId);
    }

    boolean wantsConnections() {
        return wantsConnections;
    }

    void enqueue(ConnectionEvents events) {
        Session s = session;
        if (s != null) {
            s.queue.offer(events);
        }
    }

    // Ends the current connection, if any, then tells the handler.
    void end(String message) {
        Session s;
        synchronized (callLock) {
            s = session;
            if (s == null) {
                return;
            }
            session = null;
            s.open = false;
        }
        s.server.detach(this);
        if (s.thread != null && s.thread != Thread.currentThread()) {
            s.thread.interrupt();
        }
        handler.disconnected(message);
    }

    private final class Session implements Runnable {
        final CommandServer server;
        final LinkedBlockingQueue<ConnectionEvents> queue = new LinkedBlockingQueue<>();
        volatile boolean open = true;
        Thread thread;

        Session(CommandServer server) {
            this.server = server;
        }

        @Override
        public void run() {
            long nextStatus = System.nanoTime();
            boolean first = true;
            long lastAt = 0;
            long lastUp = 0;
            long lastDown = 0;
            while (open) {
                try {
                    ConnectionEvents events;
                    if (wantsStatus) {
                        long wait = nextStatus - System.nanoTime();
                        events = wait > 0 ? queue.poll(wait, TimeUnit.NANOSECONDS) : queue.poll();
                    } else {
                        events = queue.take();
                    }
                    if (events != null) {
                        synchronized (callLock) {
                            if (!open) {
                                return;
                            }
                            handler.writeConnectionEvents(events);
                        }
                        continue;
                    }
                    long now = System.nanoTime();
                    if (now - nextStatus < 0) {
                        continue;
                    }
                    long[] totals = server.totals();
                    long uplink = 0;
                    long downlink = 0;
                    if (!first && now > lastAt) {
                        uplink = (long) ((totals[0] - lastUp) * 1e9 / (now - lastAt));
                        downlink = (long) ((totals[1] - lastDown) * 1e9 / (now - lastAt));
                    }
                    first = false;
                    lastAt = now;
                    lastUp = totals[0];
                    lastDown = totals[1];
                    nextStatus = now + statusInterval;
                    StatusMessage message = new StatusMessage(uplink, downlink, totals[0], totals[1]);
                    synchronized (callLock) {
                        if (!open) {
                            return;
                        }
                        handler.writeStatus(message);
                    }
                } catch (InterruptedException e) {
                    // disconnect() interrupts; the loop re-checks open.
                }
            }
        }
    }
}
