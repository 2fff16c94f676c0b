// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// An immutable snapshot of one row of the CommandServer's connection table. Byte counts and
// rates are bytes and bytes per second; createdAt/closedAt are epoch milliseconds, closedAt is
// 0 while the connection is open.
public final class Connection {
    private final String id;
    private final String network;
    private final String source;
    private final String destination;
    private final String domain;
    private final String protocol;
    private final String outbound;
    private final String outboundType;
    private final String rule;
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;
    private final long createdAt;
    private final long closedAt;
    // When the server last changed this row (epoch ms), used for the rates of the next change.
    final long updatedAt;

    Connection(String id, String network, String source, String destination, String domain,
               String protocol, String outbound, String outboundType, String rule,
               long uplink, long downlink, long uplinkTotal, long downlinkTotal,
               long createdAt, long closedAt, long updatedAt) {
        this.id = id;
        this.network = network;
        this.source = source;
        this.destination = destination;
        this.domain = domain;
        this.protocol = protocol;
        this.outbound = outbound;
        this.outboundType = outboundType;
        this.rule = rule;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.createdAt = createdAt;
        this.closedAt = closedAt;
        this.updatedAt = updatedAt;
    }

    // The same row closed at closedAt, with its rates at zero.
    Connection closed(long closedAt) {
        return new Connection(id, network, source, destination, domain, protocol, outbound, outboundType,
                rule, 0, 0, uplinkTotal, downlinkTotal, createdAt, closedAt, closedAt);
    }

    public String getId() {
        return id;
    }

    public String getNetwork() {
        return network;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getDomain() {
        return domain;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getOutbound() {
        return outbound;
    }

    public String getOutboundType() {
        return outboundType;
    }

    public String getRule() {
        return rule;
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

    public long getCreatedAt() {
        return createdAt;
    }

    public long getClosedAt() {
        return closedAt;
    }
}
