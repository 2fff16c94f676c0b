// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Empty: the platform bridge is never used by the app.
public interface BridgeSession {
}
