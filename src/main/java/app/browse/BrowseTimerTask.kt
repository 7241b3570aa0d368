/*
 * Timer callbacks for the browse search: kind 0 cancels the scheduled discovery and, while
 * pollCount is below 3, repeats the queries on a new maximum-priority thread through BrowseTask
 * kind 2; any other kind cancels the search timer and, if browseState is running, clears that flag
 * and closes the multicast socket.
 */
package app.browse

import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.MyApplication
import java.util.TimerTask

class BrowseTimerTask(private val activity: BrowseActivity, private val kind: Int) : TimerTask() {
    override fun run() {
        when (kind) {
            0 -> {
                activity.cancelScheduledDiscovery()
                if (activity.pollCount < 3) {
                    val t = Thread(BrowseTask(activity, 2))
                    t.priority = Thread.MAX_PRIORITY
                    t.start()
                }
            }
            else -> {
                activity.cancelSearchTimer()
                val app = activity.getApplication() as MyApplication
                val conn = app.browseState
                if (conn.isRunning()) {
                    conn.setRunning(false)
                    val sock = activity.multicastSocket
                    if (sock != null) {
                        activity.multicastSocket = null
                        // Closing the socket makes the receive call blocked in UdpRecvThread
                        // throw, which ends its loop.
                        sock.close()
                    }
                }
            }
        }
    }
}
