/*
 * Receives UDP multicast replies during a browse search and passes matching panel entries to
 * BrowseActivity.dispatchPanelEntries. It holds a Wi-Fi multicast lock, joins the group on the
 * activity's multicastSocket and loops while browseState reports running; BrowseTimerTask or
 * BrowseTask ends the loop by clearing that flag or closing the socket. Each packet is checked
 * first as plain text for a PANEL tag, then after transformPacket for an EA9_PANEL tag, and only
 * replies whose address field resolves to this device's local address are dispatched.
 */
package app.browse

import android.content.Context
import android.net.wifi.WifiManager
import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.MyApplication
import kotlinx.coroutines.runBlocking
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.UnknownHostException

class UdpRecvThread(private val activity: BrowseActivity) : Thread() {
    override fun run() {
        val app = activity.application as MyApplication
        val conn = app.browseState
        conn.setStopRequested(true)
        val wm = app.browseActivity!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val lock = wm.createMulticastLock("multicastLock")
        lock.setReferenceCounted(true)
        // Android filters out incoming Wi-Fi multicast unless a multicast lock is held; the lock
        // is released once the loop has ended.
        lock.acquire()
        activity.multicastSocket = null
        // Datagrams longer than 512 bytes are truncated to the buffer size.
        val inBuf = ByteArray(512)
        val packet = DatagramPacket(inBuf, inBuf.size)

        try {
            activity.multicastSocket = MulticastSocket(11101)
            val group = InetAddress.getByName("224.1.2.100")
            // Blocks this thread until an empty block has run on the main dispatcher.
            runBlocking { collectCoroutine() }
            activity.multicastSocket!!.joinGroup(group)

            while (conn.isRunning()) {
                activity.multicastSocket!!.receive(packet)
                // A packet can arrive after running was cleared but before the socket closed; that
                // packet is dropped here.
                if (!conn.isRunning()) break
                // Re-resolved per packet because localAddress can change during the search.
                val localAddr = InetAddress.getByName(app.localAddress)
                // packets coming from this address are ignored
                if (packet.address == localAddr) continue
                val recvStr = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val fields = recvStr.split("\t".toRegex())
                val filtered = fields.dropLastWhile { it.isEmpty() }.toTypedArray()
                val firstTag = NetUtils.getField(filtered, 1)
                if (firstTag == "PANEL") {
                    val echoedAddress = NetUtils.getField(filtered, 2)
                    if (echoedAddress.isEmpty()) continue
                    try {
                        if (localAddr != InetAddress.getByName(echoedAddress)) continue
                    } catch (e: UnknownHostException) {
                        continue
                    }
                    BrowseActivity.dispatchPanelEntries(activity, filtered)
                    continue
                }
                // The buffer is decoded again after this call, so the EA9 check reads whatever
                // transformPacket left in packet.data.
                NetUtils.transformPacket(2, packet.data, packet.length)
                val decodedStr = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val decodedParts = decodedStr.split("\t".toRegex())
                val ea9Fields = decodedParts.dropLastWhile { it.isEmpty() }.toTypedArray()
                val ea9Tag = NetUtils.getField(ea9Fields, 1)
                if (ea9Tag == "EA9_PANEL") {
                    val echoedAddress = NetUtils.getField(ea9Fields, 2)
                    if (echoedAddress.isEmpty()) continue
                    try {
                        if (localAddr != InetAddress.getByName(echoedAddress)) continue
                    } catch (e: UnknownHostException) {
                        continue
                    }
                    BrowseActivity.dispatchPanelEntries(activity, ea9Fields)
                }
            }
        } catch (e: Exception) {
            // any socket error ends the receive loop
        } finally {
            // The socket is closed on every exit from the loop, including a socket error.
            val sock = activity.multicastSocket
            if (sock != null) {
                activity.multicastSocket = null
                sock.close()
            }
        }
        lock.release()
        conn.setStopRequested(false)
        conn.setWorkerThread(null)
    }
}
