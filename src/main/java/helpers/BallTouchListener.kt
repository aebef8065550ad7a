/*
 * Handles one gesture at a time through Ref holders passed in by whoever creates the listener.
 * Down records the finger's screen position and the window's origin. Each move offsets the window
 * from that origin. Up hands off either to the service's snap or to the picker activity.
 */
package helpers

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs

import com.elvaren.kb.KbFloatBallService
import com.elvaren.kb.KbImePickerActivity

/**
 * Drags the float ball once the finger passes [touchSlop] and snaps it to the nearer edge on
 * release; a touch that stays within the slop is a tap, which opens the keyboard picker.
 */
class BallTouchListener(
  val service: KbFloatBallService,
  val initX: Ref.FloatRef,
  val initY: Ref.FloatRef,
  val initLayoutX: Ref.IntRef,
  val initLayoutY: Ref.IntRef,
  val isDrag: Ref.BooleanRef,
  val touchSlop: Int,
) : View.OnTouchListener {

  override fun onTouch(view: View, event: MotionEvent): Boolean {
    // With no layout params, the touch is left unconsumed.
    val params = service.layoutParams ?: return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        initX.element = event.rawX
        initY.element = event.rawY
        initLayoutX.element = params.x
        initLayoutY.element = params.y
        isDrag.element = false
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = event.rawX - initX.element
        val dy = event.rawY - initY.element
        // Once set, isDrag stays true until the next down, so moving back inside the slop keeps
        // dragging. For example, with a slop of 8 and dx of 12 the gesture becomes a drag and the
        // window's x becomes the start x plus 12.
        if (abs(dx) > touchSlop || abs(dy) > touchSlop) isDrag.element = true
        if (isDrag.element) {
          // Raw screen coordinates are used because they do not shift as the window moves under
          // the finger.
          params.x = initLayoutX.element + dx.toInt()
          params.y = initLayoutY.element + dy.toInt()
          service.windowManager?.updateViewLayout(view, params)
        }
      }
      // Only ACTION_UP ends a gesture; a cancel neither snaps nor opens the picker.
      MotionEvent.ACTION_UP -> if (isDrag.element) {
        service.snapToEdge()
      } else {
        service.startActivity(
          Intent(service, KbImePickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
    }
    // Every event is consumed, including unhandled ones, so the down is kept and later moves
    // arrive.
    return true
  }
}
