// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Empty: the app returns none, and the stand-in resolves nothing.
public interface LocalDNSTransport {
}
