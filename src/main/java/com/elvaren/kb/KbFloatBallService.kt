/*
 * Shows a round floating button above other apps through WindowManager and keeps it there while
 * the service runs. onCreate checks the overlay permission, builds a layered circular view, places
 * it near the bottom right of the screen and adds it to the window; if the permission is missing
 * or the add fails, the service stops itself. The window manager, the view and its layout params
 * are kept in fields so snapToEdge can move the ball later and onDestroy can remove it. Touch
 * input goes to a BallTouchListener that receives this service together with mutable holders for
 * drag state.
 */
package com.elvaren.kb

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import helpers.BallOutlineProvider
import helpers.BallTouchListener
import kotlin.jvm.internal.Ref

/**
 * 悬浮球 Service。
 *
 * 在最上层通过 `WindowManager` 显示一个 49dp 圆球，支持拖动和点击。
 *
 * Android 8.0+ (O) 使用 `TYPE_APPLICATION_OVERLAY`，更旧版本使用 `TYPE_PHONE`；
 * 需要 `Settings.canDrawOverlays(context)` 返回 true，否则 Service 停止自身。
 *
 * ## 生命周期
 * - `onCreate`：通过 `WindowManager.addView` 将悬浮球视图加入窗口。
 * - `onDestroy`：通过 `WindowManager.removeViewImmediate` 移除悬浮球。
 * - `onStartCommand` 返回 `START_STICKY`。
 *
 * ## 贴边
 * 按屏幕中点贴左 / 右边距。
 *
 * ## 圆形约束
 * 视图使用 `GradientDrawable(OVAL)` 背景控制视觉，logo 通过 outline 裁剪为圆形。
 */
class KbFloatBallService : Service() {

  /**
   * Assigned in onCreate before the layout params are built, because getScreenSize returns 0 to 0
   * while this is null; cleared again in onDestroy.
   */
  var windowManager: WindowManager? = null
  /**
   * Non-null only after addView has succeeded; snapToEdge and onDestroy do nothing with the view
   * while it is null.
   */
  var overlayView: FrameLayout? = null
  var layoutParams: WindowManager.LayoutParams? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()

    if (!Settings.canDrawOverlays(this)) {
      // 用户尚未授予悬浮窗权限，直接停止自身。
      Log.w("KbFloatBall", "Overlay permission not granted; stop self")
      stopSelf()
      return
    }

    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager = wm

    val sizeDp = 49f
    val borderDp = 1f
    val borderPx = dpToPx(borderDp)
    val sizePx = dpToPx(sizeDp)
    // Each layer is two border widths smaller than its parent, so the strokes sit side by side: at
    // density 3, 49dp gives 147 px, the border 3 px, the white ring 141 px and the logo 135 px.
    // coerceAtLeast keeps each size at least one border wide.
    val innerSizePx = (sizePx - borderPx * 2).coerceAtLeast(borderPx)
    val logoSizePx = (innerSizePx - borderPx * 2).coerceAtLeast(borderPx)

    val borderColor = Color.parseColor("#D7D7D7")
    val container = FrameLayout(this)

    val ringShell = FrameLayout(this).apply {
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.TRANSPARENT)
        setStroke(borderPx, Color.WHITE)
      }
    }
    val logo = ImageView(this).apply {
      setImageResource(R.drawable.kb_float_ball)
      scaleType = ImageView.ScaleType.CENTER_CROP
      clipToOutline = true
      outlineProvider = BallOutlineProvider()
    }
    ringShell.addView(
      logo,
      FrameLayout.LayoutParams(logoSizePx, logoSizePx)
        .apply { gravity = Gravity.CENTER },
    )
    container.addView(
      ringShell,
      FrameLayout.LayoutParams(innerSizePx, innerSizePx)
        .apply { gravity = Gravity.CENTER },
    )
    // The container draws the outer grey stroke around ringShell's white stroke, which gives a
    // double ring.
    container.background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.TRANSPARENT)
      setStroke(borderPx, borderColor)
    }
    container.elevation = dpToPx(4f).toFloat()

    container.layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)

    // From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY; older releases fall back to the
    // deprecated TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }

    // FLAG_NOT_FOCUSABLE leaves key input with the windows underneath, so the ball never takes
    // input focus.
    val params = WindowManager.LayoutParams(
      sizePx,
      sizePx,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With START|TOP gravity, x and y are offsets from the top-left corner. On a 1080 x 2400
      // screen at density 3, the ball starts at x = 1080 - 147 - 36 = 897 and y = 2400 - 147 - 360
      // = 1893.
      gravity = Gravity.START or Gravity.TOP
      val (sw, sh) = getScreenSize()
      x = sw - sizePx - dpToPx(12f)
      y = sh - sizePx - dpToPx(120f)
    }
    layoutParams = params

    val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    // Mutable holders handed to BallTouchListener, so their values persist across its calls;
    // touchSlop is the platform's movement threshold in pixels.
    val initX = Ref.FloatRef()
    val initY = Ref.FloatRef()
    val initLayoutX = Ref.IntRef()
    val initLayoutY = Ref.IntRef()
    val isDrag = Ref.BooleanRef()

    container.setOnTouchListener(
      BallTouchListener(
        this,
        initX,
        initY,
        initLayoutX,
        initLayoutY,
        isDrag,
        touchSlop,
      ),
    )

    try {
      wm.addView(container, params)
      // Assigned only after addView succeeds, so onDestroy never tries to remove a view that was
      // never added.
      overlayView = container
    } catch (e: Exception) {
      Log.e("KbFloatBall", "addView failed", e)
      stopSelf()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
    // again and re-adds the ball.
    return Service.START_STICKY
  }

  override fun onDestroy() {
    // The view is removed synchronously. The fields are then cleared so that any later snapToEdge
    // call returns early.
    overlayView?.let {
      try {
        windowManager?.removeViewImmediate(it)
      } catch (_: Exception) {
        // 视图可能已被移除；忽略。
      }
    }
    overlayView = null
    windowManager = null
    layoutParams = null
    super.onDestroy()
  }

  /**
   * Moves the ball horizontally to a 12dp margin on whichever half of the screen holds its centre;
   * y is left unchanged. With a 1080 px screen, a 147 px ball and a 36 px margin: x = 400 gives a
   * centre of 473, which is <= 540, so x becomes 36; x = 600 gives a centre of 673, so x becomes
   * 1080 - 147 - 36 = 897. A centre exactly on the midline snaps left.
   */
  fun snapToEdge() {
    val params = layoutParams ?: return
    val wm = windowManager ?: return
    val view = overlayView ?: return
    val (screenWidth, _) = getScreenSize()
    val marginPx = dpToPx(12f)
    val centerX = params.x + view.width / 2
    params.x = if (centerX <= screenWidth / 2) {
      marginPx
    } else {
      screenWidth - view.width - marginPx
    }
    try {
      wm.updateViewLayout(view, params)
    } catch (_: Exception) {
      // ignore
    }
  }

  /**
   * Returns the full window bounds on API 30+ and the real display size on older versions, both in
   * pixels; returns 0 to 0 before windowManager is set.
   */
  fun getScreenSize(): Pair<Int, Int> {
    val wm = windowManager ?: return 0 to 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val bounds = wm.currentWindowMetrics.bounds
      return bounds.width() to bounds.height()
    }
    @Suppress("DEPRECATION")
    val display = wm.defaultDisplay
    val displayMetrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    display.getRealMetrics(displayMetrics)
    return displayMetrics.widthPixels to displayMetrics.heightPixels
  }

  /**
   * Converts using the current display density and truncates toward zero, so 49dp at density 2.625
   * gives 128 px rather than 129.
   */
  fun dpToPx(dp: Float): Int =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      dp,
      resources.displayMetrics,
    ).toInt()
}
