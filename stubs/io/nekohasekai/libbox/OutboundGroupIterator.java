// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Empty: the stand-in sends no outbound groups to command clients.
public interface OutboundGroupIterator {
}
