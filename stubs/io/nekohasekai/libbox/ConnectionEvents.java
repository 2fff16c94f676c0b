// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

// One batch of connection-table changes sent to a command client: rows that are new, updated or
// closed (a closed row has closedAt != 0). The batch sent at connect is the whole table and is
// marked as a reset, so Connections.applyEvents drops rows it knew before.
public final class ConnectionEvents {
    final boolean reset;
    final List<Connection> changes;

    ConnectionEvents(boolean reset, List<Connection> changes) {
        this.reset = reset;
        this.changes = new ArrayList<>(changes);
    }
}
