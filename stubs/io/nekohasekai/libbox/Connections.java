// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

// Client-side accumulator of connection rows: applyEvents keeps the latest row per id (closed
// rows stay, with closedAt != 0); filterState(1) makes iterator() walk only open rows,
// filterState(0) all rows (the default).
public final class Connections {
    private static final int STATE_ACTIVE = 1;

    private final LinkedHashMap<String, Connection> rows = new LinkedHashMap<>();
    private int state;

    Connections() {
    }

    public synchronized void applyEvents(ConnectionEvents events) {
        if (events.reset) {
            rows.clear();
        }
        for (Connection c : events.changes) {
            rows.put(c.getId(), c);
        }
    }

    public synchronized void filterState(int state) {
        this.state = state;
    }

    public synchronized ConnectionIterator iterator() {
        List<Connection> out = new ArrayList<>();
        for (Connection c : rows.values()) {
            if (state != STATE_ACTIVE || c.getClosedAt() == 0) {
                out.add(c);
            }
        }
        return ListIterators.connections(out);
    }
}
