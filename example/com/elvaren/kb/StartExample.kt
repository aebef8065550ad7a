/*
 * Runs the app end to end under Robolectric, with the engine's messenger playing Dart. A VIEW
 * intent carrying a deep link creates MainActivity. Dart then listens on keyboard_active and sends
 * a fixed series of channel calls, and each answer is printed. The startFloatBall call leaves a
 * service intent on the shadow application, which builds the float ball service so its window
 * position can be printed.
 */
package com.elvaren.kb

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.EventChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The start: launches MainActivity as the launcher would, with a deep link, and plays Dart. */
@RunWith(RobolectricTestRunner::class)
class StartExample {

  @Test
  fun start() {
    // Granted before launch, so requestOverlayPermission answers true at once and the float ball
    // service has the permission it needs to show its window.
    ShadowSettings.setCanDrawOverlays(true)
    val launch = Intent(Intent.ACTION_VIEW, Uri.parse("elvarenkb://open/welcome"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    dart.listen("com.elvaren.kb/keyboard_active", object : EventChannel.EventSink {
      override fun success(event: Any?) = println("keyboard_active <- $event")
    })
    for ((channel, method) in listOf(
      "deeplink" to "getInitialLink",
      "keyboard" to "isMyImeEnabled",
      "keyboard" to "requestOverlayPermission",
      "keyboard" to "startFloatBall",
      "push_clear" to "clearAll",
    )) {
      println("$channel.$method -> ${dart.send("com.elvaren.kb/$channel", method).answer}")
    }
    // This is the intent that startFloatBall left behind; building the service from it creates the
    // ball as the system would.
    val started = shadowOf(activity.application).nextStartedService
    val ball = Robolectric.buildService(KbFloatBallService::class.java, started).create().get()
    println("float ball shown at x=${ball.layoutParams?.x}, y=${ball.layoutParams?.y}")
  }
}
