// Stands in for the Flutter embedding's BasicMessageChannel, which is not rebuilt here.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
  private final BinaryMessenger messenger;
  private final String name;
  private final MessageCodec<T> codec;

  public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  /**
   * A null callback throws here when the reply arrives, unlike Flutter, which sends no reply
   * handler and drops the reply.
   */
  public void send(T message, Reply<T> callback) {
    messenger.send(name, codec.encodeMessage(message), reply -> callback.reply(codec.decodeMessage(reply)));
  }

  /** A null handler clears the channel. */
  public void setMessageHandler(MessageHandler<T> handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(name, (message, callback) ->
        handler.onMessage(codec.decodeMessage(message), reply -> callback.reply(codec.encodeMessage(reply))));
  }

  public interface MessageHandler<T> {
    void onMessage(T message, Reply<T> reply);
  }

  public interface Reply<T> {
    void reply(T reply);
  }
}
