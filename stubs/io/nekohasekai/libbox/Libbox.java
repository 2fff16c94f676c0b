// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Entry points: setup only keeps the options; the factories create the stand-in objects.
public final class Libbox {
    private static SetupOptions setupOptions;

    private Libbox() {
    }

    public static synchronized void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState();
    }

    public static Connections newConnections() {
        return new Connections();
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
