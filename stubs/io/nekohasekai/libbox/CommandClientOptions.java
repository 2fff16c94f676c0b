// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

// What a CommandClient subscribes to: command 1 = status every statusInterval nanoseconds
// (default one second), command 4 = connection events. Other commands are accepted and ignored.
public final class CommandClientOptions {
    static final int COMMAND_STATUS = 1;
    static final int COMMAND_CONNECTIONS = 4;

    private final List<Integer> commands = new ArrayList<>();
    private long statusInterval = 1_000_000_000L;

    public void addCommand(int command) {
        commands.add(command);
    }

    boolean hasCommand(int command) {
        return commands.contains(command);
    }

    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }
}
