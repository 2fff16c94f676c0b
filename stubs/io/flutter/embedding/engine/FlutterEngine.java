// Stands in for the Flutter engine, which is not rebuilt here: it only carries the messenger.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
