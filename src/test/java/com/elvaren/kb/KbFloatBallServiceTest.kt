/*
 * Drives the float ball service with a service controller and synthetic touches. It checks that
 * the window is added and removed, that a missing grant makes the service stop itself, and how
 * drags, snaps and taps behave.
 */
package com.elvaren.kb

import android.content.ComponentName
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

// Robolectric's default screen: 320x470 at density 1, so the 49px ball starts at 259, 301.
@RunWith(RobolectricTestRunner::class)
class KbFloatBallServiceTest {

  /**
   * Built per test instance; each test calls create itself, so one test can revoke the grant
   * first.
   */
  val controller = Robolectric.buildService(KbFloatBallService::class.java)

  @Before
  fun grant() = ShadowSettings.setCanDrawOverlays(true)

  fun touch(view: View, vararg moves: Triple<Int, Float, Float>) = moves.forEach { (action, x, y) ->
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
  }

  /**
   * A full gesture: down at 100,100, a move by dx across and 10 down, then up there. It does not
   * create the service.
   */
  fun drag(dx: Float) = controller.get().apply {
    touch(overlayView!!, Triple(MotionEvent.ACTION_DOWN, 100f, 100f),
      Triple(MotionEvent.ACTION_MOVE, 100f + dx, 110f), Triple(MotionEvent.ACTION_UP, 100f + dx, 110f))
  }

  @Test
  fun ballIsAddedAtItsCornerAndRemovedOnDestroy() {
    val service = controller.create().get()
    val windows = Shadow.extract<ShadowWindowManagerImpl>(service.windowManager)
    assertEquals(listOf<View>(service.overlayView!!), windows.views)
    assertEquals(259 to 301, service.layoutParams!!.x to service.layoutParams!!.y)
    controller.destroy()
    assertTrue(windows.views.isEmpty())
  }

  @Test
  fun withoutPermissionTheServiceStopsItself() {
    ShadowSettings.setCanDrawOverlays(false)
    val service = controller.create().get()
    assertNull(service.overlayView)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun dragMovesTheBallAndReleaseSnapsToTheNearerEdge() {
    controller.create()
    // Runs whatever the service posted on the main looper before touching.
    shadowOf(Looper.getMainLooper()).idle()
    // Starting from 259, a move of -200 gives x 59 and y 311; the release snaps left, which the
    // test expects at 12, and leaves y unchanged.
    assertEquals(12 to 311, drag(-200f).layoutParams!!.let { it.x to it.y })
    // From 12, a move of +200 gives 212, which is nearer the right edge, so the ball snaps to 259.
    assertEquals(259, drag(200f).layoutParams!!.x)
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
  }

  @Test
  fun tapWithinTheSlopOpensThePicker() {
    controller.create()
    val picker = ComponentName(RuntimeEnvironment.getApplication(), KbImePickerActivity::class.java)
    // Both gestures move 10 down and at most 5 across, and the test expects them to count as taps.
    assertEquals(picker, shadowOf(drag(0f)).nextStartedActivity.component)
    assertEquals(picker, shadowOf(drag(5f)).nextStartedActivity.component)
    assertEquals(259, controller.get().layoutParams!!.x)
  }
}
