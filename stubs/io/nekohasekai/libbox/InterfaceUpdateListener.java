// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// The platform reports the default network interface through this; the stand-in's
// CommandServer records what it is given.
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
