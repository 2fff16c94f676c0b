// Stands in for the Flutter embedding's StandardMethodCodec, which is not rebuilt here.
// A call is the method name then the arguments; a reply envelope is 0 then the result, or 1 then
// code, message and details. Buffers come back at position 0.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);

  private final StandardMessageCodec messageCodec;

  /**
   * The constructor is private, so INSTANCE is the only codec. Flutter's constructor is public and
   * accepts any StandardMessageCodec.
   */
  private StandardMethodCodec(StandardMessageCodec messageCodec) {
    this.messageCodec = messageCodec;
  }

  public ByteBuffer encodeMethodCall(MethodCall methodCall) {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    messageCodec.writeValue(stream, methodCall.method);
    messageCodec.writeValue(stream, methodCall.arguments);
    // The shared toBuffer flips this buffer too, so it is readable at once. Flutter's
    // encodeMethodCall leaves it at its write position.
    return StandardMessageCodec.toBuffer(stream);
  }

  public MethodCall decodeMethodCall(ByteBuffer methodCall) {
    methodCall.order(ByteOrder.nativeOrder());
    final Object method = messageCodec.readValue(methodCall);
    final Object arguments = messageCodec.readValue(methodCall);
    if (method instanceof String && !methodCall.hasRemaining()) {
      return new MethodCall((String) method, arguments);
    }
    throw new IllegalArgumentException("Method call corrupted");
  }

  public ByteBuffer encodeSuccessEnvelope(Object result) {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(0);
    messageCodec.writeValue(stream, result);
    return StandardMessageCodec.toBuffer(stream);
  }

  public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    stream.write(1);
    messageCodec.writeValue(stream, errorCode);
    messageCodec.writeValue(stream, errorMessage);
    messageCodec.writeValue(stream, errorDetails);
    return StandardMessageCodec.toBuffer(stream);
  }

  /** Returns the result of a success envelope; throws {@link FlutterException} for an error one. */
  public Object decodeEnvelope(ByteBuffer envelope) {
    envelope.order(ByteOrder.nativeOrder());
    final byte flag = envelope.get();
    if (flag == 0) {
      final Object result = messageCodec.readValue(envelope);
      if (!envelope.hasRemaining()) {
        return result;
      }
    } else if (flag == 1) {
      final Object code = messageCodec.readValue(envelope);
      final Object message = messageCodec.readValue(envelope);
      final Object details = messageCodec.readValue(envelope);
      if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
        throw new FlutterException((String) code, (String) message, details);
      }
    }
    throw new IllegalArgumentException("Envelope corrupted");
  }
}
