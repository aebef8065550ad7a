/*
 * Supplies an outline computed from the view's size at the moment the outline is requested.
 */
package helpers

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Oval outline over the whole view, so the float ball's logo is clipped round. */
class BallOutlineProvider : ViewOutlineProvider() {

  override fun getOutline(view: View, outline: Outline) {
    // A square view, such as 49 by 49, gives a circle.
    outline.setOval(0, 0, view.width, view.height)
  }
}
