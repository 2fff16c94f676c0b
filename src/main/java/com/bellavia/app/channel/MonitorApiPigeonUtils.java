/*
 * Builds the lists sent back as replies: a success value becomes a one-element list, an exception
 * becomes a three-element [code, message, details] list, and createConnectionError makes the error
 * used when a named channel can't be reached.
 */
package com.bellavia.app.channel;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MonitorApiPigeonUtils {
  static final FlutterError createConnectionError(final String channelName) {
    return new FlutterError("channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "");
  }

  static final List<Object> wrapError(final Throwable exception) {
    List<Object> result;
    if (exception instanceof FlutterError) {
      FlutterError flutterError = (FlutterError)exception;
      result = Arrays.asList(new Object[]{flutterError.getCode(), exception.getMessage(), flutterError.getDetails()});
    } else {
      // For other exceptions the code is the class's simple name. For example,
      // IllegalStateException("x") yields "IllegalStateException", then
      // "java.lang.IllegalStateException: x", then the cause and stack trace text.
      result = Arrays.asList(new Object[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
    }

    return result;
  }

  static final List<Object> wrapResult(final Object result) {
    return Collections.singletonList(result);
  }
}
