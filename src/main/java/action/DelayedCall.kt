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
class DelayedCall(private val target: Any?, private val arg: Any?, private val kind: Int) : Runnable {
    /**
     * For kinds that read only target (10 and 11). arg stays null, and a kind with no branch does
     * nothing.
     */
    constructor(kind: Int, target: Any?) : this(target, null, kind)

    override fun run() {
        when (kind) {
            // parseIpAddress gets no port array here, so an address written as "host:port" is
            // looked up whole and fails with -1.
            3 -> {
                // The edited favorite's address becomes the resolved panel address.
                val favorite = arg as Map<*, *>
                (target as MyApplication).panelAddress = NetUtils.parseIpAddress(favorite["IPAddress"] as String, null)
            }
            4 -> {
                // The unlock button's size is known only after its first layout.
                val activity = target as MainActivity
                val button = arg as ImageButton
                // Both values are 0 if this runs before the button has been laid out.
                activity.unlockWidth = button.width
                activity.unlockHeight = button.height
            }
            5 -> {
                // Index 2 of the tab-separated connection item is the host; a failed lookup gives -1.
                (target as MyApplication).panelAddress = NetUtils.parseIpAddress(NetUtils.getField(arg as Array<String>, 2), null)
            }
            6 -> (target as MainActivity).showFavoriteLimitDialog(arg as AppCompatActivity)
            7 -> (target as RetryHandler).showAddressDialog(arg as Activity, "")
            8 -> {
                // The thread's args hold [Activity, "host:port"], the layout message 19 expects.
                val handler = (target as RemoteSession).activity!!.uiHandler
                handler.sendMessage(handler.obtainMessage(19, (arg as ConnectionThread).args))
            }
            10 -> (target as View).visibility = View.GONE
            11 -> (target as RotationListener).onOrientationChanged(-2)
        }
    }
}
