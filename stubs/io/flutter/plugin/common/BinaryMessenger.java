// Stands in for the Flutter engine's BinaryMessenger, which is not rebuilt here.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  void send(String channel, ByteBuffer message, BinaryReply callback);

  /** A null handler clears the channel. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    /** A null reply means no handler or a not-implemented method. */
    void reply(ByteBuffer reply);
  }
}
