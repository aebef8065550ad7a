/*
 * Runs KbImePickerActivity on a paused main looper, with a shadow that counts picker calls. It
 * checks the timing of the activity's posted steps: the focus trigger, the 600 ms timeout, and the
 * 1500 ms check that falls back to input method settings. It also checks that losing focus
 * finishes the activity.
 */
package com.elvaren.kb

import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/** Counts picker calls, and throws from them when [fail] is set. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
  @Implementation
  fun showInputMethodPicker() {
    shown++
    if (fail) throw IllegalStateException("no picker")
  }

  /**
   * Static, so reset clears it before each test.
   */
  companion object {
    var shown = 0
    var fail = false
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class])
class KbImePickerActivityTest {

  /**
   * Resumed but neither visible nor focused, so only the timeout asks for the picker until a test
   * gives focus.
   */
  val controller = Robolectric.buildActivity(KbImePickerActivity::class.java).create().start().resume()
  val activity = controller.get()

  @Before
  fun reset() {
    PickerShadow.shown = 0
    PickerShadow.fail = false
  }

  fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun settingsOpened() = shadowOf(activity).nextStartedActivity?.action == Settings.ACTION_INPUT_METHOD_SETTINGS

  @Test
  fun focusShowsThePickerOnceAndLosingFocusFinishes() {
    // A second focus gain must not ask again.
    controller.visible().windowFocusChanged(true).windowFocusChanged(true)
    // Runs the tasks due now without advancing the clock.
    idleFor(0)
    assertEquals(1, PickerShadow.shown)
    controller.windowFocusChanged(false)
    assertTrue(activity.isFinishing)
    // Well past both the timeout and the check, the finished activity neither asks again nor opens
    // settings.
    idleFor(2000)
    assertEquals(1, PickerShadow.shown)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun timeoutShowsThePickerWithoutFocus() {
    // The timeout is due at 600 ms, not one millisecond earlier.
    idleFor(599)
    assertEquals(0, PickerShadow.shown)
    idleFor(1)
    assertEquals(1, PickerShadow.shown)
  }

  @Test
  fun pickerThatNeverTakesOverFallsBackToSettings() {
    controller.visible().windowFocusChanged(true)
    // The shadow never takes focus away, so the check still sees focus and falls back at 1500 ms.
    idleFor(1499)
    assertFalse(settingsOpened() || activity.isFinishing)
    idleFor(1)
    assertTrue(settingsOpened() && activity.isFinishing)
  }

  @Test
  fun pickerThatThrowsOpensSettingsAtOnce() {
    PickerShadow.fail = true
    controller.visible().windowFocusChanged(true)
    idleFor(0)
    assertTrue(settingsOpened() && activity.isFinishing)
  }
}
