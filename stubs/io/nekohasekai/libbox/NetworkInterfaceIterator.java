// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Single-pass list of network interfaces, implemented by the app.
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
