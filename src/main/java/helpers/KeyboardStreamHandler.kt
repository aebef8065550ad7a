/*
 * Ties the stream's lifetime to a settings observer. onListen stores the sink on the activity,
 * registers the activity's observer on the default input method setting, and sends the current
 * state. onCancel clears the sink and unregisters the observer.
 */
package helpers

import android.provider.Settings

import io.flutter.plugin.common.EventChannel

import com.elvaren.kb.MainActivity

/** The keyboard_active stream: while Dart listens, each change of the default keyboard is sent. */
class KeyboardStreamHandler(val activity: MainActivity) : EventChannel.StreamHandler {

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    activity.eventSink = events
    activity.contentResolver.registerContentObserver(
      Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
      false,
      activity.settingsObserver,
    )
    // Gives Dart a first value without waiting for a change.
    activity.notifyKeyboardActive(activity.isImeEnabled())
  }

  override fun onCancel(arguments: Any?) {
    activity.eventSink = null
    activity.contentResolver.unregisterContentObserver(activity.settingsObserver)
  }
}
