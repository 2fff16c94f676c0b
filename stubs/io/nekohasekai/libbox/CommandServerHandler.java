// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Callbacks the app gives a CommandServer; the stand-in keeps the handler but never calls it.
public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean isEnabled);

    void writeDebugMessage(String message);

    void triggerNativeCrash();

    int connectSSHAgent();
}
