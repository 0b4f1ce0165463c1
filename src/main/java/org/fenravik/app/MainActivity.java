/*
 * Attaches the app's own channels to the engine's Dart executor messenger when the engine is
 * configured, after the base class has done its part. Dart code then reaches each one by its
 * channel name.
 */
package org.fenravik.app;

import com.milevex.bitbox_flutter.BitboxFlutterPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import org.fenravik.app.dex.DexChannel;

/**
 * The Flutter host: registers the swap channels, the phone-call status stream and the BitBox
 * plugin on the engine.
 */
public class MainActivity extends FlutterActivity {
  /**
   * Dart subscribes by this name. Tests use this constant to listen, so a rename keeps both in
   * step.
   */
  public static final String PHONE_CALL_EVENTS = "org.fenravik.app/phone_call_status";

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
    DexChannel.register(this, messenger);
    // The stream handler gets the activity as its Context. Each listener receives the current call
    // state first and then changes, as UsbAndPhoneTest expects.
    new EventChannel(messenger, PHONE_CALL_EVENTS).setStreamHandler(new PhoneCallStatusStreamHandler(this));
    flutterEngine.getPlugins().add(new BitboxFlutterPlugin());
  }
}
