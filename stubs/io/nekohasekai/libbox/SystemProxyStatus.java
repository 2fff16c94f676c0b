// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Empty: the stand-in has no system proxy.
public class SystemProxyStatus {
}
