// Stand-in for the Flutter engine's FlutterActivity: it makes one engine and lets the subclass
// configure it, as the real embedding does on create.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
        configureFlutterEngine(engine);
    }

    @Override
    protected void onDestroy() {
        engine.getPlugins().removeAll();
        super.onDestroy();
    }

    /**
     * Empty here; Flutter's default registers the app's generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return engine;
    }
}
