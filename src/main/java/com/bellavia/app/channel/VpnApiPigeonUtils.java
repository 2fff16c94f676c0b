/*
 * Packs replies for the platform channel: a success is a one-element list, and an error is a
 * three-element list of code, message and details. VpnHostApi's handlers reply through these
 * helpers, and VpnFlutterApi reads the same shapes back from Dart.
 */
package com.bellavia.app.channel;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class VpnApiPigeonUtils {
  /**
   * VpnFlutterApi reports this error when a send gets back something other than a list.
   */
  static final FlutterError createConnectionError(final String channelName) {
    return new FlutterError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "");
  }

  static final List<Object> wrapError(final Throwable exception) {
    List<Object> result;
    if (exception instanceof FlutterError) {
      FlutterError flutterError = (FlutterError)exception;
      result = Arrays.asList(new Object[]{flutterError.getCode(), exception.getMessage(), flutterError.getDetails()});
    } else {
      // Any other throwable sends its class name, toString, and then cause and stack trace as
      // details.
      result = Arrays.asList(new Object[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
    }

    return result;
  }

  static final List<Object> wrapResult(final Object result) {
    return Collections.singletonList(result);
  }
}
