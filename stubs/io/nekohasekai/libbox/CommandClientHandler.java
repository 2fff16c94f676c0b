// Stands in for sing-box's libbox (native engine not rebuilt).
package io.nekohasekai.libbox;

// Callbacks of a CommandClient. The stand-in calls connected, disconnected, writeStatus and
// writeConnectionEvents; the others exist because the app implements them.
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void setDefaultLogLevel(int level);

    void clearLogs();

    void writeLogs(LogIterator messageList);

    void writeStatus(StatusMessage message);

    void writeOutbounds(OutboundGroupItemIterator outbounds);

    void writeGroups(OutboundGroupIterator groups);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);
}
