// Stands in for the Flutter embedding's FlutterActivity, which is not rebuilt here: it creates an
// engine in onCreate and hands it to configureFlutterEngine, then to cleanUpFlutterEngine in
// onDestroy.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(flutterEngine);
    super.onDestroy();
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
  }

  /** The engine made in onCreate; null before it. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
