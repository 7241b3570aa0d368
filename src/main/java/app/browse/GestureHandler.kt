package app.browse

import android.app.AlertDialog
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R

/**
 * mode selects the behaviour: 0 handles double tap, long press and tap-to-unlock; 1 handles down,
 * scroll and fling as image dragging and zoom. Other gestures fall back to the default listener.
 */
class GestureHandler(
    val activity: MainActivity,
    val mode: Int
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent): Boolean {
        when (mode) {
            1 -> {
                // touchCancelled is assigned from touchMoved after touchMoved is cleared, so both
                // end up false.
                activity.touchMoved = false
                activity.touchCancelled = activity.touchMoved
                // Any new touch dismisses a pending exit prompt and clears its flag.
                if (activity.exitPending) {
                    val snackbar = activity.exitSnackbar
                    if (snackbar != null) {
                        snackbar.dismiss()
                        activity.exitSnackbar = null
                    }
                    activity.exitPending = false
                }
                // Returning true only when unlocked lets the detector go on to deliver scroll and
                // double tap; when locked the gesture is declined from the start.
                if (!activity.orientationLocked) {
                    activity.pinching = false
                    // Same chained pattern: pinching and scrolling both end up false, and the
                    // down position becomes the reference for the first scroll delta.
                    activity.scrolling = activity.pinching
                    activity.lastTouchX = event.x
                    activity.lastTouchY = event.y
                    return true
                }
                return false
            }

            else -> return super.onDown(event)
        }
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        when (mode) {
            0 -> return true
            else -> return super.onDoubleTapEvent(event)
        }
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
        when (mode) {
            0 -> {
                /*
                 * double tap toggles the locked state
                 */
                var processed = false
                // The toggle is ignored while swallowTap is set, and false is returned so the
                // event is not consumed.
                if (!activity.swallowTap) {
                    activity.orientationLocked = !activity.orientationLocked
                    activity.lockOrientation(activity.orientationLocked)
                    activity.updateLayout(if (activity.orientationLocked) 2 else 1)

                    /*
                     * if it was off, then turn on...
                     */
                    if (activity.orientationLocked) {
                        activity.setFullscreen(true)
                    }
                    processed = true
                }
                return processed
            }

            else -> {
                /*
                 * if not locked, double tap will zoom in and zoom out...
                 */
                var processed = false
                if (!activity.orientationLocked) {
                    if (activity.animationsEnabled) {
                        // The start rectangle is the image at its current scale around
                        // centerX/centerY; the end rectangle uses the new scale and centre. For a
                        // 200-pixel-wide image at fit scale 1.5 around fitCenterX 300, endx =
                        // -100*1.5+300 = 150.
                        val width = activity.imageWidth.toFloat()
                        val left = -width / 2
                        val fit = activity.fitScale
                        val startX = activity.fitCenterX
                        var endx = (left * fit + startX).toInt()
                        val height = activity.imageHeight.toFloat()
                        val top = -height / 2
                        val startY = activity.fitCenterY
                        var endy = (top * fit + startY).toInt()
                        val scale = activity.scale
                        val oldx = (left * scale + activity.centerX).toInt()
                        val oldy = (top * scale + activity.centerY).toInt()
                        val oldwh = (width * scale).toInt()
                        val oldht = (height * scale).toInt()
                        val scale2: Float
                        // fitted marks the fitted state. From fit it zooms to twice
                        // fitScale, centring on the point mirrored from the tap (viewWidth - x);
                        // otherwise it returns to the fit scale and centre.
                        if (activity.fitted) {
                            activity.fitted = false
                            activity.scale = fit * 2
                            activity.centerX = activity.viewWidth - event.x
                            activity.centerY = activity.viewHeight - event.y
                            endx = (-activity.imageWidth.toFloat() / 2 * activity.scale + activity.centerX).toInt()
                            endy = (-activity.imageHeight.toFloat() / 2 * activity.scale + activity.centerY).toInt()
                            scale2 = 2f
                        } else {
                            activity.fitted = true
                            // Returning from 2x zoom: the animation scale is the ratio of the fit
                            // scale to the current zoomed scale.
                            scale2 = fit / scale
                            activity.scale = fit
                            activity.centerX = startX
                            activity.centerY = startY
                        }
                        activity.animateImageTransition(
                            3,
                            1.0f,
                            scale2,
                            oldx,
                            oldy,
                            oldwh,
                            oldht,
                            endx,
                            endy
                        )
                        processed = true
                    } else {
                        if (activity.fitted) {
                            activity.fitted = false
                            activity.scale = activity.fitScale * 2
                            activity.centerX = activity.viewWidth - event.x
                            activity.centerY = activity.viewHeight - event.y
                        } else {
                            activity.fitted = true
                            activity.scale = activity.fitScale
                            activity.centerX = activity.fitCenterX
                            activity.centerY = activity.fitCenterY
                        }
                        activity.updateImageMatrix()
                        processed = true
                    }
                }
                return processed
            }
        }
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        when (mode) {
            // Flings are consumed as unhandled in mode 1 so that a drag does not trigger the
            // default fling behaviour.
            1 -> return false
            else -> return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    /**
     * long press locks, unless already locked or unlocking; otherwise the super handles it.
     */
    override fun onLongPress(event: MotionEvent) {
        when (mode) {
            0 -> {
                // unlockActive prevents relocking while an unlock is in progress.
                if (!activity.orientationLocked && !activity.unlockActive) {
                    activity.orientationLocked = true
                    activity.lockOrientation(activity.orientationLocked)
                    activity.updateLayout(3)
                    activity.setFullscreen(true)
                } else {
                    super.onLongPress(event)
                }
            }

            else -> return
        }
    }

    /**
     * when not at fit, scrolling drags the image by the distance moved since the last event.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        when (mode) {
            1 -> {
                /*
                 * if we are locked, then nothing processes
                 */
                if (activity.orientationLocked) return false
                val x = e2.x
                val y = e2.y
                // Dragging only applies when zoomed (not fitted). A zero reference on either
                // axis is treated as having no reference point yet, and that event only records
                // the position.
                if (!activity.fitted && !activity.pinching &&
                    (activity.lastTouchX != 0f) && (activity.lastTouchY != 0f)
                ) {
                    activity.scrolling = true
                    activity.centerX += x - activity.lastTouchX
                    activity.centerY += y - activity.lastTouchY
                    activity.updateImageMatrix()
                }
                // The reference is updated every event, so each step moves by the delta since the
                // last event rather than since the down.
                activity.lastTouchX = x
                activity.lastTouchY = y
                return true
            }

            else -> return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }

    /**
     * tap shows the unlock button's dialog, unless the touch just ended a lock (swallowTap)
     */
    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        when (mode) {
            0 -> {
                var processed = false
                // do/while(false) lets break jump to the return without nesting.
                do {
                    if (activity.swallowTap) break
                    val app = activity.application as MyApplication
                    // Only one dialog is shown at a time. The tap counts as processed even when a
                    // dialog already exists or the activity is finishing.
                    if (app.currentDialog == null) {
                        val inflater = activity.layoutInflater
                        val layout = inflater.inflate(R.layout.alertdialog_unlock_button, null)
                        val button1 = layout.findViewById<Button>(R.id.button1)
                        val button2 = layout.findViewById<Button>(R.id.button2)
                        button1.setOnClickListener(ButtonClickListener(app, activity, 0))
                        button2.setOnClickListener(ButtonClickListener(app, activity, 1))
                        if (!activity.isFinishing) {
                            val builder = AlertDialog.Builder(activity)
                                .setTitle("Unlock")
                                .setView(layout)
                                .setNegativeButton("Cancel", null)
                            app.attachDialog(activity, builder.show())
                        }
                    }
                    processed = true
                } while (false)
                return processed
            }

            else -> {
                do {
                    if (activity.orientationLocked) break
                    val progress = activity.findViewById<LinearLayout>(R.id.linearLayoutConnecting)
                    // While the connecting indicator is visible the tap is consumed without
                    // changing fullscreen.
                    if (progress.isShown) return true
                    /*
                     * reflect the full screen state
                     */val state = activity.supportActionBar
                    // supportActionBar must not be null here, or the !! throws.
                    activity.setFullscreen(state!!.isShowing())
                } while (false)
                return true
            }
        }
    }
}
