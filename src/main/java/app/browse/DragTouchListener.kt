/*
 * Drags a view while the activity's unlock mode is on, and ends that mode on release. Each event
 * goes first to the gesture detector, and only events it does not consume reach the switch. Down
 * records the view's position and the raw finger position, and move shifts the view by the finger
 * delta, clamped inside the image view. Up may send a packed touch and exit unlock mode. The
 * positions, ratios and swallowTap flag are stored on the activity, so its other code shares them.
 */
package app.browse

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.R

class DragTouchListener(val gestureDetector: GestureDetector, val activity: MainActivity, val imageView: ImageView) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // A consumed event returns true at once, so it changes no drag state.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }

        val act = activity
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (act.unlockActive) {
                    act.dragLeft = view.left
                    act.dragTop = view.top
                    act.dragRawX = event.rawX.toInt()
                    act.dragRawY = event.rawY.toInt()
                    if (act.unlockActive) {
                         act.stopUnlockAnimation()
                         act.findViewById<ImageButton>(R.id.unlockButton).alpha = 0.5f
                    }
                }
                // Cleared on every down, so a true left by an earlier release does not carry into
                // this gesture.
                act.swallowTap = false
            }
            MotionEvent.ACTION_UP -> {
                if (act.orientationLocked) {
                    if (act.touchDown != 0) {
                        // Packs remoteY into the high 16 bits and remoteX into the low 16;
                        // e.g. 2 and 5 give 0x00020005.
                        act.sendTouchEvent(514, ((act.remoteY and 0xFFFF) shl 16) or (act.remoteX and 0xFFFF))
                    }
                }
                if (act.orientationLocked || act.unlockActive) {
                    act.exitUnlockMode()
                    act.swallowTap = true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (act.unlockActive) {
                    val containerW = imageView.width
                    val containerH = imageView.height
                    val rx = event.rawX.toInt()
                    val ry = event.rawY.toInt()
                    // Shifts by the finger delta since the last event; moving right 10 px raises
                    // dragLeft by 10.
                    act.dragLeft -= act.dragRawX - rx
                    act.dragTop -= act.dragRawY - ry
                    // The clamps keep the view inside the image view; with a width of 1000 and a
                    // view width of 200, a dragLeft of 900 becomes 800.
                    if (act.dragLeft < 0) { act.dragLeft = 0 }
                    if (act.dragTop < 0) { act.dragTop = 0 }
                    if (act.dragLeft + view.width > containerW) {
                        act.dragLeft = containerW - view.width
                    }
                    if (act.dragTop + view.height > containerH) {
                        act.dragTop = containerH - view.height
                    }
                    act.unlockLeft = act.dragLeft
                    act.unlockTop = act.dragTop
                    val maxX = containerW - view.width
                    val maxY = containerH - view.height
                    // The ratio is the position divided by the travel range; a dragLeft of 400
                    // with a range of 800 gives 0.5.
                    act.unlockRatioX = act.unlockLeft.toFloat() / maxX
                    act.unlockRatioY = act.unlockTop.toFloat() / maxY
                    val layout = view.layoutParams as ViewGroup.MarginLayoutParams
                    layout.leftMargin = act.unlockLeft
                    layout.topMargin = act.unlockTop
                    view.layoutParams = layout
                    // Saving the current finger position makes the next move measure its delta
                    // from here, not from the down point.
                    act.dragRawX = rx
                    act.dragRawY = ry
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false
    }
}
