/*
 * Stand-in for the Flutter engine's activity, not Flutter's code: the engine is a host program that
 * is not rebuilt here. On create it makes a FlutterEngine and hands it to configureFlutterEngine;
 * on destroy it hands the same engine to cleanUpFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(engine);
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * Hands the engine to the Dart side, which reaches the channels through its messenger.
     */
    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
