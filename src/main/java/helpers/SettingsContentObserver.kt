/*
 * On every change, re-reads through the activity whether our keyboard is enabled and sends the
 * result.
 */
package helpers

import android.database.ContentObserver
import android.os.Handler

import com.elvaren.kb.MainActivity

/** Kind 0 watches the default keyboard and sends Dart whether it is ours. */
class SettingsContentObserver(val activity: MainActivity, handler: Handler, val kind: Int) :
  ContentObserver(handler) {

  override fun onChange(selfChange: Boolean) {
    // Runs on the handler given to the constructor; selfChange is not consulted.
    activity.notifyKeyboardActive(activity.isImeEnabled())
  }
}
