// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// What the engine asks of Android. The stand-in's CommandServer calls openTun,
// startDefaultInterfaceMonitor and closeDefaultInterfaceMonitor; the rest exist because the app
// implements them.
public interface PlatformInterface {
    int openTun(TunOptions options);

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options);

    LocalDNSTransport localDNSTransport();

    void clearDNSCache();

    void sendNotification(Notification notification);

    void cancelNotification(String identifier, int notificationId);

    void registerMyInterface(String name);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    boolean usePlatformShell();

    void checkPlatformShell();

    PlatformUser lookupUser(String username);

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols);

    String lookupSFTPServer();

    String readSystemSSHHostKey();

    String tailscaleHostname();

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
}
