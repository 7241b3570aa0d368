/*
 * A one-shot TimerTask run by the Timer it is given. If a connection was saved, it first reapplies
 * the main activity's connectionItem. On the first layout, when not connected, it opens the
 * connection screen unless something else is showing. Last, it clears firstLayout, asks for the
 * controls to hide after 5000 ms, and cancels its own timer.
 */
package app.browse

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.widget.ImageView
import android.widget.TextView
import com.zendevik.remotehmi.ConnectionActivity
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R
import java.util.Timer
import java.util.TimerTask

class ConnectionRedirectTask(
    val activity: MainActivity,
    val timer: Timer
) : TimerTask() {
    override fun run() {
        val application = activity.application as MyApplication

        /*
         * restore the saved connection item on the main activity
         */
        if (application.wasConnected) {
            application.mainActivity!!.applyConnectionItem(application.mainActivity!!.connectionItem)
            // Clearing the flag makes the saved item apply only once.
            application.wasConnected = false
        }
        if (activity.firstLayout && !application.mainActivity!!.connected) {
            val image = activity.findViewById<ImageView>(R.id.imageView)
            val drawable = image.drawable
            // A non-null drawable must be a BitmapDrawable, or this cast throws.
            val bitmap = drawable?.let { (drawable as BitmapDrawable).bitmap }
            val tips = activity.findViewById<TextView>(R.id.textViewTips)

            /*
             * if we have a bitmap for the imageview or the tips are shown,
             * then we don't want to launch the connection activity.
             */
            if (bitmap == null && !tips.isShown && application.currentDialog == null &&
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ||
                        application.storagePermission != 0)
            ) {
                // The screen is reached only with no bitmap, hidden tips and no open dialog, and
                // then only on Q or later or when storagePermission is not 0.
                activity.startActivity(
                    Intent(
                        activity.applicationContext,
                        ConnectionActivity::class.java
                    )
                )
            }
        }
        // Cleared whether or not the screen was launched, so later runs skip this check.
        activity.firstLayout = false
        activity.scheduleHideControls(5000)
        // Cancelling stops the timer from running any further tasks.
        timer.cancel()
    }
}
