/*
 * Launches MainActivity and plays Dart on the engine's messenger to check each channel. The tests
 * cover registration, the enabled-keyboard answer, and the keyboard_active stream against the
 * default input method setting. They also cover the parked overlay result answered on resume,
 * service and picker starts, cold and warm deep links, and clearAll. Each test launches its own
 * activity through launch, which sets controller for later lifecycle calls.
 */
package com.elvaren.kb

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  val app = RuntimeEnvironment.getApplication()
  /**
   * The flattened component form that DEFAULT_INPUT_METHOD holds for our keyboard.
   */
  val ourIme = "com.elvaren.kb/.KbInputMethodService"
  lateinit var controller: ActivityController<MainActivity>

  fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): BinaryMessenger {
    // setup() creates, starts and resumes the activity, so onCreate has already configured the
    // engine and its channels.
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    return controller.get().flutterEngine!!.dartExecutor.binaryMessenger
  }

  @Test
  fun launchRegistersChannels() {
    val messenger = launch()
    assertEquals(
      setOf("com.elvaren.kb/push_clear", "com.elvaren.kb/keyboard", "com.elvaren.kb/deeplink"),
      messenger.methodHandlers.keys,
    )
    assertEquals(setOf("com.elvaren.kb/keyboard_active"), messenger.streamHandlers.keys)
  }

  @Test
  fun isMyImeEnabledAnswersFromEnabledInputMethods() {
    val messenger = launch()
    // No enabled input methods are set yet, so the answer is false.
    assertEquals("success(false)", messenger.send("com.elvaren.kb/keyboard", "isMyImeEnabled").answer)
    val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // An entry with our package and service class name is enough to make the answer true.
    shadowOf(imm).setEnabledInputMethodInfoList(
      listOf(InputMethodInfo("com.elvaren.kb", KbInputMethodService::class.java.name, "KB", null)),
    )
    assertEquals("success(true)", messenger.send("com.elvaren.kb/keyboard", "isMyImeEnabled").answer)
  }

  @Test
  fun keyboardActiveStreamFollowsDefaultKeyboardUntilCancelled() {
    val messenger = launch()
    val events = ArrayList<Any?>()
    messenger.listen("com.elvaren.kb/keyboard_active", object : EventChannel.EventSink {
      override fun success(event: Any?) { events += event }
    })
    Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ourIme)
    shadowOf(Looper.getMainLooper()).idle()
    controller.pause().resume()
    // The first false comes from onListen's initial send and the true from the observer after
    // idling; the test expects the second true from the resume.
    assertEquals(listOf(mapOf("active" to false), mapOf("active" to true), mapOf("active" to true)), events)

    // After cancel, neither the setting change nor the resume may send anything, so the count
    // stays at 3.
    messenger.cancel("com.elvaren.kb/keyboard_active")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "other/.Ime")
    shadowOf(Looper.getMainLooper()).idle()
    controller.pause().resume()
    assertEquals(3, events.size)
  }

  @Test
  fun requestOverlayPermissionOpensSettingsAndAnswersOnResume() {
    ShadowSettings.setCanDrawOverlays(false)
    val messenger = launch()
    val reply = messenger.send("com.elvaren.kb/keyboard", "requestOverlayPermission")
    // Null because the result is parked until resume rather than answered.
    assertNull(reply.answer)
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
    assertEquals(Uri.parse("package:com.elvaren.kb"), opened.data)

    ShadowSettings.setCanDrawOverlays(true)
    controller.pause().resume()
    // The resume answers the parked reply once the grant is on.
    assertEquals("success(true)", reply.answer)
    // With the grant on, a new call answers at once and starts no activity.
    assertEquals("success(true)", messenger.send("com.elvaren.kb/keyboard", "requestOverlayPermission").answer)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun keyboardChannelStartsWhatItNames() {
    val messenger = launch()
    val ball = ComponentName(app, KbFloatBallService::class.java)
    messenger.send("com.elvaren.kb/keyboard", "startFloatBall")
    assertEquals(ball, shadowOf(app).nextStartedService.component)
    messenger.send("com.elvaren.kb/keyboard", "stopFloatBall")
    assertEquals(ball, shadowOf(app).nextStoppedService.component)
    messenger.send("com.elvaren.kb/keyboard", "showImePicker")
    val picker = shadowOf(app).nextStartedActivity
    assertEquals(ComponentName(app, KbImePickerActivity::class.java), picker.component)
    // Checks only the NEW_TASK bit among the flags.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, picker.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun deepLinksReachDart() {
    val messenger = launch(Intent(Intent.ACTION_VIEW, Uri.parse("elvarenkb://open/cold")))
    assertEquals("success(elvarenkb://open/cold)", messenger.send("com.elvaren.kb/deeplink", "getInitialLink").answer)
    // The cold-launch link is handed out once.
    assertEquals("success(null)", messenger.send("com.elvaren.kb/deeplink", "getInitialLink").answer)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("elvarenkb://open/warm")))
    // A warm link reaches Dart as onDeepLink rather than through getInitialLink.
    assertEquals(listOf("com.elvaren.kb/deeplink onDeepLink(elvarenkb://open/warm)"), messenger.invokedOnDart)
  }

  @Test
  fun clearAllCancelsNotificationsAndUnknownMethodsAreNotImplemented() {
    val messenger = launch()
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // One posted notification, so clearAll has something to cancel.
    nm.notify(7, Notification())
    assertEquals("success(null)", messenger.send("com.elvaren.kb/push_clear", "clearAll").answer)
    assertEquals(0, shadowOf(nm).size())
    assertEquals("notImplemented", messenger.send("com.elvaren.kb/push_clear", "nope").answer)
    // getInitialLink exists only on deeplink, so on keyboard it is notImplemented.
    assertEquals("notImplemented", messenger.send("com.elvaren.kb/keyboard", "getInitialLink").answer)
  }
}
