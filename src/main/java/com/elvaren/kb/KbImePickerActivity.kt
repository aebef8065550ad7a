/*
 * Opens the system input method picker from a transparent, practically invisible activity, then
 * closes itself once the picker has taken over. onCreate sets up a focusable full-screen view and
 * schedules a delayed PickerTask. Gaining window focus posts another PickerTask to the decor view.
 * triggerPicker, guarded by pickerInvoked, calls showInputMethodPicker at most once and schedules
 * a later check. Losing window focus after that call finishes the activity and sets finishOnPause
 * so that onPause finishes it too; if the picker call throws, fallbackToSettings opens the input
 * method settings screen instead.
 */
package com.elvaren.kb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import helpers.PickerTask

/**
 * 一个不带可见 UI 的透明辅助 Activity，用于调用
 * `InputMethodManager.showInputMethodPicker()`。
 *
 * 在 `onWindowFocusChanged(hasFocus=true)` 时调用 picker；调用之后若本窗口
 * 失去焦点，认为 picker 已显示，随即 finish 自身，并以
 * `overridePendingTransition(0, 0)` 关闭出场动画。
 * 调用抛异常时打开系统 IME 设置页作为兜底。
 */
class KbImePickerActivity : Activity() {

    /**
     * Main-thread handler that holds the delayed PickerTasks; its pending tasks are cleared when
     * the picker is confirmed and in onDestroy.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set before the picker call and never reset, so repeated triggerPicker calls return at once.
     */
    var pickerInvoked = false
    var finishOnPause = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Disable the enter animation.
        overridePendingTransition(0, 0)
        // setShowWhenLocked and setTurnScreenOn exist from API 27. The window flags below are
        // added on every version as well, so the activity can appear over the lock screen and turn
        // the display on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // 透明窗口背景。
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = View(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Black placeholder with an alpha of 1, so it is practically invisible.
            setBackgroundColor(0x01000000)
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
        setContentView(root)
        Log.d(TAG, "onCreate: contentView attached, awaiting window focus")
        // Fallback in case the system never delivers window focus.
        handler.postDelayed(PickerTask(this, 0), OVERALL_TIMEOUT_MS)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d(TAG, "onWindowFocusChanged: hasFocus=$hasFocus, pickerInvoked=$pickerInvoked")
        // Until the picker has been invoked, each focus gain posts another attempt. After that,
        // focus gains are ignored and only a focus loss matters.
        if (hasFocus) {
            if (!pickerInvoked) {
                // Trigger the picker on the next pass of the decor view's queue.
                window.decorView.post(PickerTask(this, 1))
            }
        } else if (pickerInvoked) {
            // Losing focus after the picker call means the picker is on
            // screen; finish immediately without an exit animation.
            finishOnPause = true
            // Drops the pending delayed tasks, including the check scheduled by triggerPicker,
            // since the picker is now confirmed.
            handler.removeCallbacksAndMessages(null)
            Log.d(TAG, "picker confirmed (we lost window focus), finishing self")
            if (!isFinishing) finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Finishes on pause only after a focus loss has confirmed the picker; an ordinary pause
        // before that keeps the activity alive.
        if (finishOnPause && !isFinishing) finish()
    }

    override fun finish() {
        // overridePendingTransition has to follow finish to replace its exit animation; with 0, 0
        // there is none.
        super.finish()
        // Disable the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * pickerInvoked is set before the call, so even a throwing call counts as the one attempt, and
     * the settings fallback runs once.
     */
    fun triggerPicker(reason: String) {
        if (pickerInvoked) return
        pickerInvoked = true
        Log.d(TAG, "triggerPicker: reason=$reason")
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
            Log.d(TAG, "showInputMethodPicker dispatched")
            // Check again after 1500ms whether the picker took over.
            handler.postDelayed(
                PickerTask(this, 2),
                PICKER_VERIFY_MS
            )
        } catch (e: Exception) {
            Log.e(TAG, "showInputMethodPicker via picker activity failed", e)
            fallbackToSettings("imm-throw")
        }
    }

    fun fallbackToSettings(reason: String) {
        Log.d(TAG, "fallbackToSettings: reason=$reason")
        try {
            // NEW_TASK starts the settings screen in its own task. The activity finishes
            // afterwards whether or not the launch succeeded.
            startActivity(
                Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Log.e(TAG, "fallback open IME settings failed", e)
        }
        if (!isFinishing) finish()
    }

    /**
     * OVERALL_TIMEOUT_MS (600) bounds the wait for window focus after onCreate; PICKER_VERIFY_MS
     * (1500) bounds the wait after the picker call.
     */
    private companion object {
        const val TAG = "KbImePickerActivity"
        const val PICKER_VERIFY_MS = 1500L
        const val OVERALL_TIMEOUT_MS = 600L
    }
}
