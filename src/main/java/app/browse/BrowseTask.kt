/*
 * Runs one browse step chosen by kind: 0 closes the activity's multicast socket, 1 starts a
 * search, and any other value repeats the discovery queries. A search start records the local
 * address, marks browseState running, starts a UdpRecvThread, sends both panel queries, resets
 * pollCount to 1 and arms a ten-second BrowseTimerTask of kind 1 that ends the search.
 */
package app.browse

import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.MyApplication
import java.util.Timer

class BrowseTask(private val activity: BrowseActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val sock = activity.multicastSocket
                if (sock != null) {
                    // Clearing the field before close means a second closer reads null and skips
                    // the close.
                    activity.multicastSocket = null
                    sock.close()
                }
            }
            1 -> {
                activity.run {
                    val app = application as MyApplication
                    app.localAddress = NetUtils.localIpv4Address()
                    app.clientAddress = NetUtils.parseIpAddress(app.localAddress, null)
                    app.browseState.setRunning(true)
                    val recvThread = UdpRecvThread(activity)
                    app.browseState.setWorkerThread(recvThread)
                    app.browseState.getWorkerThread()!!.start()
                    try {
                        Thread.sleep(5L)
                    } catch (ignored: InterruptedException) {}
                    activity.sendPanelQuery()
                    activity.sendEa9PanelQuery()
                    pollCount = 1
                    // Cancelling the old search timer and installing the new one happen under the
                    // activity's lock.
                    synchronized(activity) {
                        activity.cancelSearchTimer()
                        activity.searchTimer = Timer()
                        activity.searchTimer?.schedule(BrowseTimerTask(activity, 1), 10000L)
                    }
                    activity.scheduleDiscovery()
                }
            }
            else -> {
                activity.sendPanelQuery()
                activity.sendEa9PanelQuery()
                activity.pollCount++
                activity.scheduleDiscovery()
            }
        }
    }
}
