/*
 * Hosts the Flutter UI and links it to native keyboard state through platform channels.
 * configureFlutterEngine registers three method channels, each with a ChannelCallHandler built
 * from this activity and a different integer, plus an event channel served by
 * KeyboardStreamHandler. The deep link channel is kept so that new intents can be forwarded to
 * Dart. While the activity is resumed it is published in instance; onResume also reports whether
 * this app's input method is selected and answers any pending overlay permission request.
 */
package com.elvaren.kb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import helpers.ChannelCallHandler
import helpers.KeyboardStreamHandler
import helpers.SettingsContentObserver

class MainActivity : FlutterActivity() {

  /**
   * Holds a result until the user returns; onResume answers it with the current overlay permission
   * and clears it.
   */
  var pendingOverlayResult: MethodChannel.Result? = null
  var deepLinkChannel: MethodChannel? = null
  /**
   * While this is null, notifyKeyboardActive sends nothing.
   */
  var eventSink: EventChannel.EventSink? = null
  val settingsObserver = SettingsContentObserver(this, Handler(Looper.getMainLooper()), 0)

  companion object {
    // Set in onResume and cleared in onPause, so it is non-null only while an instance is resumed;
    // @Volatile makes the latest value visible to other threads.
    @Volatile var instance: MainActivity? = null
    private const val PUSH_CLEAR_CHANNEL = "com.elvaren.kb/push_clear"
    private const val KEYBOARD_CHANNEL = "com.elvaren.kb/keyboard"
    private const val KEYBOARD_ACTIVE_CHANNEL = "com.elvaren.kb/keyboard_active"
    private const val DEEPLINK_CHANNEL = "com.elvaren.kb/deeplink"
  }

  var initialLink: String? = null
  var initialLinkHandled = false

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    val messenger = flutterEngine.dartExecutor.binaryMessenger

    MethodChannel(messenger, PUSH_CLEAR_CHANNEL).setMethodCallHandler(ChannelCallHandler(this, 0))

    MethodChannel(messenger, KEYBOARD_CHANNEL).setMethodCallHandler(ChannelCallHandler(this, 1))

    val dlChannel = MethodChannel(messenger, DEEPLINK_CHANNEL)
    dlChannel.setMethodCallHandler(ChannelCallHandler(this, 2))
    deepLinkChannel = dlChannel

    EventChannel(messenger, KEYBOARD_ACTIVE_CHANNEL).setStreamHandler(KeyboardStreamHandler(this))

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // 缓存 cold-launch intent 的 deep link。
    initialLink = intent?.data?.toString()
    super.onCreate(savedInstanceState)
  }

  override fun onPause() {
    // Cleared only if it still points to this instance, so another instance resumed in the
    // meantime is not wiped out.
    if (instance == this) instance = null
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    instance = this
    notifyKeyboardActive(isImeEnabled())

    val pending = pendingOverlayResult
    if (pending != null) {
      // Cleared before replying so the result is answered only once, even if success throws.
      pendingOverlayResult = null
      try {
        pending.success(Settings.canDrawOverlays(this))
      } catch (_: Exception) {}
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return this new intent from now on.
    setIntent(intent)
    handleDeepLinkIntent(intent)
  }

  // ── Deep Link ──────────────────────────────────────────────────────

  private fun handleDeepLinkIntent(intent: Intent) {
    val data = intent.data ?: return
    val uriStr = data.toString()
    // Does nothing when the intent has no data, or before configureFlutterEngine has set
    // deepLinkChannel.
    deepLinkChannel?.invokeMethod("onDeepLink", uriStr)
  }

  // ── Keyboard Status ────────────────────────────────────────────────

  fun notifyKeyboardActive(active: Boolean) {
    eventSink?.success(mapOf("active" to active))
  }

  /**
   * Checks the currently selected default input method, not only the enabled list. A missing
   * setting becomes an empty string and yields false.
   */
  fun isImeEnabled(): Boolean {
    val enabled = Settings.Secure.getString(
      contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
    ) ?: ""
    val myServiceName = ComponentName(
      applicationContext, KbInputMethodService::class.java
    ).flattenToShortString()
    return enabled == myServiceName || enabled.endsWith(myServiceName)
  }

  fun checkImeEnabled(result: MethodChannel.Result) {
    try {
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      val myServiceName = ComponentName(
        applicationContext, KbInputMethodService::class.java
      ).flattenToShortString()
      // Unlike isImeEnabled, this is true whenever the service is any enabled input method, even
      // if another one is selected. Failures reach Dart as IS_MY_IME_ENABLED_ERROR instead of
      // being thrown.
      val isEnabled = imm.getEnabledInputMethodList().any { it.id == myServiceName || it.id.endsWith(myServiceName) }
      result.success(isEnabled)
    } catch (e: Exception) {
      result.error("IS_MY_IME_ENABLED_ERROR", e.message, null)
    }
  }

}
