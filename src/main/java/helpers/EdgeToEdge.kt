package helpers

import android.app.Activity

/** Lets the picker activity show over the lock screen and wake the screen (API 27+). */
object EdgeToEdge {

  fun showWhenLocked(activity: Activity) = activity.setShowWhenLocked(true)

  fun turnScreenOn(activity: Activity) = activity.setTurnScreenOn(true)
}
