/*
 * Each instance is a Runnable posted by the picker activity that calls back into it according to
 * its kind; any other kind does nothing.
 */
package helpers

import com.elvaren.kb.KbImePickerActivity

/**
 * The picker activity's posted steps: kind 0 is the overall timeout and kind 1 the window-focus
 * trigger, both asking for the picker; kind 2 checks after the call whether the picker took over.
 */
class PickerTask(val activity: KbImePickerActivity, val kind: Int) : Runnable {

  override fun run() {
    when (kind) {
      // Kinds 0 and 1 differ only in the reason they pass.
      0 -> activity.triggerPicker("timeout")
      1 -> activity.triggerPicker("window-focus")
      // Still focused and not finishing: the picker never took over.
      2 -> if (activity.hasWindowFocus() && !activity.isFinishing) {
        activity.fallbackToSettings("picker-not-shown")
      }
    }
  }
}
