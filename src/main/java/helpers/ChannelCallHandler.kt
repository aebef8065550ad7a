/*
 * Dispatches on the pair of the handler's kind and the method name, so one class serves three
 * channels. A method sent on the wrong channel falls through to notImplemented. Most branches act
 * on the activity and answer at once. requestOverlayPermission may park the result on the
 * activity, and getInitialLink reads and sets the activity's one-shot flag.
 */
package helpers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import com.elvaren.kb.KbFloatBallService
import com.elvaren.kb.KbImePickerActivity
import com.elvaren.kb.MainActivity

/** Answers Dart's calls on the channel of [kind]: 0 push_clear, 1 keyboard, 2 deeplink. */
class ChannelCallHandler(val activity: MainActivity, val kind: Int) :
  MethodChannel.MethodCallHandler {

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (kind to call.method) {
      0 to "clearAll" -> {
        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        result.success(null)
      }
      1 to "isMyImeEnabled" -> activity.checkImeEnabled(result)
      // Already granted: answers true without opening settings.
      1 to "requestOverlayPermission" -> if (Settings.canDrawOverlays(activity)) {
        result.success(true)
      } else {
        // onResume answers once the user comes back from the settings screen.
        activity.pendingOverlayResult = result
        // The package URI opens the permission page for this app alone.
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + activity.packageName),
          ),
        )
      }
      1 to "showImePicker" -> {
        activity.startActivity(
          Intent(activity, KbImePickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        result.success(null)
      }
      1 to "startFloatBall" -> {
        // Answers null at once, before the service has been created.
        activity.startService(Intent(activity, KbFloatBallService::class.java))
        result.success(null)
      }
      1 to "stopFloatBall" -> {
        activity.stopService(Intent(activity, KbFloatBallService::class.java))
        result.success(null)
      }
      2 to "getInitialLink" -> {
        // The cold-launch link is answered once; later links reach Dart as onDeepLink.
        result.success(if (activity.initialLinkHandled) null else activity.initialLink)
        // Set only after answering, so the first call gets the link (or null if the launch carried
        // none) and every later call gets null.
        activity.initialLinkHandled = true
      }
      else -> result.notImplemented()
    }
  }
}
