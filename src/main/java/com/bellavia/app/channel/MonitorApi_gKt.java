package com.bellavia.app.channel;

import K1.l_2;
import K1.m_2;

import android.util.Log;

import java.util.List;

public final class MonitorApi_gKt {
  static final FlutterError createConnectionError(final String channelName) {
    // Every channel shares the code "channel-error" and empty details; only the channel name in
    // the message varies.
    return new FlutterError("channel-error",  ("Unable to establish connection on channel: '" + channelName + "'."), "");
  }

  /**
   * Values always go in code, message, details order, whichever branch runs.
   */
  static final List<Object> wrapError(final Throwable exception) {
    List result;
    if (exception instanceof FlutterError) {
      FlutterError flutterError = (FlutterError)exception;
      // A FlutterError keeps its own code and details, in code, message, details order.
      result = m_2.i(new Object[]{flutterError.getCode(), exception.getMessage(), flutterError.getDetails()});
    } else {
      // A null cause prints as "null" through string concatenation.
      result = m_2.i(new Object[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
    }

    return result;
  }

  static final List<Object> wrapResult(final Object result) {
    return l_2.b(result);
  }
}
