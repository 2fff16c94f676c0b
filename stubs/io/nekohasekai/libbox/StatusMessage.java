// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// One status report to a command client: byte totals of the running server and per-second
// rates since the client's previous report.
public final class StatusMessage {
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(long uplink, long downlink, long uplinkTotal, long downlinkTotal) {
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getUplink() {
        return uplink;
    }

    public long getDownlink() {
        return downlink;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
