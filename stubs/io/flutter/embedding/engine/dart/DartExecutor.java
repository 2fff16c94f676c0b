// Stands in for the Flutter engine's DartExecutor, which is not rebuilt here. No Dart runs: it is
// an in-process messenger that hands each message to the handler set on its channel, synchronously
// on the calling thread. Tests play Dart by setting handlers and sending on it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  /** A channel with no handler replies null. A null callback drops the reply. */
  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    final BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) {
      if (callback != null) {
        callback.reply(null);
      }
      return;
    }
    handler.onMessage(readable(message), reply -> {
      if (callback != null) {
        callback.reply(readable(reply));
      }
    });
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  // The receiver gets its own view at position 0: a buffer still at its write position (as
  // Flutter's codecs leave it) is flipped first.
  private static ByteBuffer readable(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }
    final ByteBuffer view = buffer.duplicate();
    if (view.position() != 0) {
      view.flip();
    }
    return view.order(ByteOrder.nativeOrder());
  }
}
