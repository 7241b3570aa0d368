package action

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import app.browse.ConnectionThread
import app.browse.NetUtils
import app.browse.RemoteSession
import app.browse.RetryHandler
import app.browse.RotationListener
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication

/**
 * A Runnable whose kind picks the job and how the two captured values are cast: 3 and 5 resolve
 * a panel address, 4 records the unlock button size, 6 shows the favorite limit dialog, 7 and 8
 * reopen the address dialog, 10 hides a view and 11 repeats a rotation pass.
 */
class DelayedCall(private val a: Any?, private val b: Any?, private val kind: Int) : Runnable {
    constructor(kind: Int, a: Any?) : this(a, null, kind)

    override fun run() {
        when (kind) {
            3 -> {
                // The edited favorite's address becomes the resolved panel address.
                val favorite = b as Map<*, *>
                (a as MyApplication).panelAddress = NetUtils.parseIpAddress(favorite["IPAddress"] as String, null)
            }
            4 -> {
                // The unlock button's size is known only after its first layout.
                val activity = a as MainActivity
                val button = b as ImageButton
                activity.unlockWidth = button.width
                activity.unlockHeight = button.height
            }
            5 -> {
                // Index 2 of the tab-separated connection item is the host; a failed lookup gives -1.
                (a as MyApplication).panelAddress = NetUtils.parseIpAddress(NetUtils.getField(b as Array<String>, 2), null)
            }
            6 -> (a as MainActivity).showFavoriteLimitDialog(b as AppCompatActivity)
            7 -> (a as RetryHandler).showAddressDialog(b as Activity, "")
            8 -> {
                // The thread's args hold [Activity, "host:port"], the layout message 19 expects.
                val handler = (a as RemoteSession).activity!!.uiHandler
                handler.sendMessage(handler.obtainMessage(19, (b as ConnectionThread).args))
            }
            10 -> (a as View).visibility = View.GONE
            11 -> (a as RotationListener).onOrientationChanged(-2)
        }
    }
}
