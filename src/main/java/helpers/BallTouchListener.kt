package helpers

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

import com.elvaren.kb.KbFloatBallService
import com.elvaren.kb.KbImePickerActivity
import refs.BoolRef
import refs.FloatRef
import refs.IntRef

/**
 * Drags the float ball once the finger passes [touchSlop] and snaps it to the nearer edge on
 * release; a touch that stays within the slop is a tap, which opens the keyboard picker.
 */
class BallTouchListener(
  val service: KbFloatBallService,
  val initX: FloatRef,
  val initY: FloatRef,
  val initLayoutX: IntRef,
  val initLayoutY: IntRef,
  val isDrag: BoolRef,
  val touchSlop: Int,
) : View.OnTouchListener {

  override fun onTouch(view: View, event: MotionEvent): Boolean {
    val params = service.layoutParams ?: return false
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        initX.value = event.rawX
        initY.value = event.rawY
        initLayoutX.value = params.x
        initLayoutY.value = params.y
        isDrag.value = false
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = event.rawX - initX.value
        val dy = event.rawY - initY.value
        if (abs(dx) > touchSlop || abs(dy) > touchSlop) isDrag.value = true
        if (isDrag.value) {
          params.x = initLayoutX.value + dx.toInt()
          params.y = initLayoutY.value + dy.toInt()
          service.windowManager?.updateViewLayout(view, params)
        }
      }
      MotionEvent.ACTION_UP -> if (isDrag.value) {
        service.snapToEdge()
      } else {
        service.startActivity(
          Intent(service, KbImePickerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
    }
    return true
  }
}
