/*
 * Reports over a Flutter event channel whether the device audio mode is a call or
 * voice-communication mode. When a listener subscribes, onListen sends the current state at once.
 * On Android S and later it also registers a mode-change listener that pushes each new state
 * through the main executor. onCancel unregisters that listener and clears the field, so it only
 * has work to do after onListen ran on S or later.
 */
package org.fenravik.app;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import io.flutter.plugin.common.EventChannel;

/**
 * Streams whether the audio mode currently reports a call or voice communication.
 */
final class PhoneCallStatusStreamHandler implements EventChannel.StreamHandler {
  public final Context appContext;
  public AudioManager.OnModeChangedListener modeListener;

  public PhoneCallStatusStreamHandler(Context context) {
    this.appContext = context.getApplicationContext();
  }

  public static AudioManager getAudioManager(Context context) {
    return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static boolean isInCallMode(int mode) {
    return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
  }

  public static boolean isInCall(Context context) {
    return isInCallMode(getAudioManager(context).getMode());
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      modeListener = mode -> eventSink.success(isInCallMode(mode));
      getAudioManager(appContext).addOnModeChangedListener(appContext.getMainExecutor(), modeListener);
    }
    // The initial value is sent after the listener is registered, so a mode change between the two
    // steps still reaches the sink.
    eventSink.success(isInCall(appContext));
  }

  @Override
  public void onCancel(Object arguments) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modeListener != null) {
      getAudioManager(appContext).removeOnModeChangedListener(modeListener);
      modeListener = null;
    }
  }
}
