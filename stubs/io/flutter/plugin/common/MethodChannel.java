// Stands in for the Flutter embedding's MethodChannel, which is not rebuilt here.
package io.flutter.plugin.common;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** A null handler clears the channel. notImplemented() replies null, as Flutter does. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    // An exception thrown by the handler propagates to the sender's thread here, unlike Flutter,
    // which catches it and replies with an error envelope.
    messenger.setMessageHandler(name, (message, reply) ->
        handler.onMethodCall(codec.decodeMethodCall(message), new Result() {
          @Override
          public void success(Object result) {
            reply.reply(codec.encodeSuccessEnvelope(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        }));
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
