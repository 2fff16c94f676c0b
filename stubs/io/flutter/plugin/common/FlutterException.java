// Stands in for the Flutter embedding's FlutterException, which is not rebuilt here.
package io.flutter.plugin.common;

/** An error envelope, as thrown by {@link StandardMethodCodec#decodeEnvelope}. */
public class FlutterException extends RuntimeException {
  public final String code;
  public final Object details;

  FlutterException(String code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
