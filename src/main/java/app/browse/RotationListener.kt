/*
 * Listens to the orientation sensor and keeps the image view and unlock button placed after the
 * view changes size. repositionPanel reads and writes shared state on MainActivity: view size,
 * scale, centre, fit scale and fit centre, and the unlock button position. onOrientationChanged
 * calls it on every report. For non-negative orientations it then posts a DelayedCall with code 11
 * and this listener to uiHandler after 600 ms.
 */
package app.browse

import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.zendevik.remotehmi.MainActivity
import action.DelayedCall

class RotationListener : OrientationEventListener {
    val activity: MainActivity
    val button: ImageButton
    val imageView: ImageView

    constructor(activity: MainActivity, imageView: ImageView, button: ImageButton) : super(
        activity,
        SensorManager.SENSOR_DELAY_NORMAL
    ) {
        this.activity = activity
        this.imageView = imageView
        this.button = button
    }

    /**
     * repositioning and resizing requires a bit of coordination...
     * 1) the image matrix needs to be adjusted to keep the same image center
     * 2) the unlock button needs to change its layout
     */
    fun repositionPanel(orientation: Int) {
        val view = imageView
        val vw = view.width
        val vh = view.height
        // The method only acts when the view size differs from the size last recorded; passing -2
        // forces a pass even if the size is the same.
        if (activity.viewWidth != vw || activity.viewHeight != vh || orientation == -2) {
            // While scaling is set, viewWidth and viewHeight are not updated, so the next call
            // still sees a changed size and tries again.
            if (!activity.scaling) {
                val iw = activity.imageWidth
                val ih = activity.imageHeight
                val cx = vw / 2
                val cy = vh / 2
                val ax = cx.toFloat()
                val ay = cy.toFloat()

                /*
                 * the new fit we use whichever one is more restrictive!
                 */
                val fit = kotlin.math.min(vw.toFloat() / iw, vh.toFloat() / ih)
                if (activity.fitted) {
                    activity.scale = fit
                    activity.centerX = ax
                    activity.centerY = ay
                    activity.fitScale = fit
                } else {
                    // When zoomed, the image's offset from the old anchor is kept and the centre
                    // is recomputed around the new view centre, with the current scale kept.
                    val halfWidth = activity.imageWidth * activity.scale / 2
                    val halfHeight = activity.imageHeight * activity.scale / 2
                    // The distance from the old fit centre to the image's left edge, cut to an
                    // int.
                    val shiftx = activity.fitCenterX - (activity.centerX - halfWidth).toInt()
                    val shifty = activity.fitCenterY - (activity.centerY - halfHeight).toInt()
                    // shiftx / scale * scale is shiftx, up to float rounding, so centerX =
                    // halfWidth - shiftx + ax.
                    activity.centerX =
                        halfWidth - (shiftx / activity.scale * activity.scale - ax)
                    activity.centerY =
                        halfHeight - (shifty / activity.scale * activity.scale - ay)
                    // fitScale is updated even while zoomed, so a later return to fit uses the new
                    // view size.
                    activity.fitScale = fit
                }
                activity.fitCenterX = ax
                activity.fitCenterY = ay
                activity.updateImageMatrix()
                activity.viewWidth = vw
                activity.viewHeight = vh
            }
            val ulw = activity.unlockWidth
            val ulh = activity.unlockHeight
            var upx = vw - ulw
            // The ratio places the button in the free space. For vw 1000, ulw 100 and ratio 0.5,
            // fracx is 450.
            val fracx = (activity.unlockRatioX * upx).toInt()
            var upy = vh - ulh
            val fracy = (activity.unlockRatioY * upy).toInt()
            // A negative result pins the button to 0. A result that would overflow the view leaves
            // upx at vw - ulw, which is the far edge.
            if (fracx < 0) upx = 0 else if (ulw + fracx <= vw) upx = fracx
            if (fracy < 0) upy = 0 else if (ulh + fracy <= vh) upy = fracy
            // Layout params are set only on a change, because setting them requests a new layout.
            if (activity.unlockLeft != upx || activity.unlockTop != upy) {
                activity.unlockLeft = upx
                activity.unlockTop = upy
                val lp = button.layoutParams as ViewGroup.MarginLayoutParams
                lp.leftMargin = activity.unlockLeft
                lp.topMargin = activity.unlockTop
                button.layoutParams = lp
            }
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        repositionPanel(orientation)
        // OrientationEventListener reports negative values such as ORIENTATION_UNKNOWN when the
        // device lies flat; these still reposition but do not schedule the delayed call.
        if (orientation < 0) {
            return
        }
        activity.uiHandler.postDelayed(DelayedCall(11, this), 600)
    }
}
