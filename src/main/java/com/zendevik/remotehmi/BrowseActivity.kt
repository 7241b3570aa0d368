package com.zendevik.remotehmi

import androidx.activity.enableEdgeToEdge
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Looper
import android.view.MenuItem
import android.widget.ListView
import app.browse.PanelInterface
import app.handlers.ActivityHandler
import androidx.appcompat.app.AppCompatActivity
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Timer
import java.util.concurrent.CountDownLatch
import insets.InsetsListener
import app.ui.listener.ItemClickDispatcher
import androidx.core.view.ViewCompat
import app.browse.NetUtils
import app.browse.BrowseTask
import app.browse.BrowseTimerTask
import app.browse.ListRowAdapter

@SuppressLint("DefaultLocale")
class BrowseActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Parses a panel query reply and hands each new interface to the list handler,
         * waiting until the handler has inserted it.
         *
         * @param activity The BrowseActivity context
         * @param fields The reply fields
         */
        @JvmStatic
        fun dispatchPanelEntries(activity: BrowseActivity, fields: Array<String>) {
            // This stays empty when the reply lists no interfaces, and the loop below then adds
            // nothing.
            var entries: Array<PanelInterface?> = arrayOfNulls(0)

            val s_PanelName = if (3 < fields.size) fields[3] else ""

            val s_Port = if (4 < fields.size) fields[4] else ""
            if (s_Port.isNotEmpty()) s_Port.toInt()

            var s_Version = if (10 < fields.size) fields[10] else ""

            // Skip five pairs of fields
            var i = 11
            // This leaves i at 21, so the interface count is read from field 21 and the first
            // interface starts at field 22.
            for (k in 0 until 5) i += 2
            var index = i + 1

            /*
             * Number of interfaces.
             */
            val s_InterfaceNum: String = if (i < fields.size) fields[i] else ""
            // An empty count means no interfaces. A non-numeric count throws
            // NumberFormatException.
            var n_InterfaceNum = if (s_InterfaceNum.isEmpty()) 0 else s_InterfaceNum.toInt()
            // Six fields per interface; the reply cannot hold more interfaces than its fields allow
            n_InterfaceNum = minOf(n_InterfaceNum, maxOf(0, (fields.size - index + 5) / 6))

            /*
             * Build the list of interfaces, six fields each.
             */
            if (n_InterfaceNum > 0) {
                entries = arrayOfNulls(n_InterfaceNum)

                for (k in 0 until n_InterfaceNum) {
                    // Name and address start empty, so a missing field leaves an empty string
                    // rather than null.
                    val entry = PanelInterface()
                    entry.name = ""
                    entry.address = ""
                    entries[k] = entry

                    entry.name = NetUtils.getField(fields, index)
                    NetUtils.parseNumber(NetUtils.getField(fields, index + 1))
                    // IP address with dots
                    entry.address = NetUtils.getField(fields, index + 2)
                    NetUtils.getField(fields, index + 3)
                    NetUtils.getField(fields, index + 4)
                    NetUtils.getField(fields, index + 5)

                    // Fields 1, 3, 4 and 5 of each interface are read but not kept; only the name
                    // and address are used below.
                    index += 6
                }
            } else {
                n_InterfaceNum = 0
            }

            /*
             * Check for Extended query results.
             */
            val s_Extended = if (index < fields.size) fields[index] else ""
            // The extended marker sits in the first field after the last interface.
            val b_ExtQueryResult = s_Extended.equals("EX", ignoreCase = true)

            var n_Version: Int
            var n_BrowseFlag: Int

            if (b_ExtQueryResult) {
                // The extended reply may carry a newer version string
                val s_ExtVersion = if (index + 5 < fields.size) fields[index + 5] else ""
                if (s_ExtVersion.isNotEmpty()) {
                    s_Version = s_ExtVersion
                }

                var v0 = 0
                var v1 = 0
                var v2 = 0
                var v3 = 0
                if (s_Version.isNotEmpty()) {
                    val parts = s_Version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.isNotEmpty()) {
                        v0 = NetUtils.parseNumber(NetUtils.getField(parts, 0))
                        v1 = NetUtils.parseNumber(NetUtils.getField(parts, 1))
                        v2 = NetUtils.parseNumber(NetUtils.getField(parts, 2))
                        v3 = NetUtils.parseNumber(NetUtils.getField(parts, 3))
                    }
                }
                // Pack the four version parts into one int, most significant first
                n_Version = (((v3 and 0xff) or ((v2 and 0xff) shl 8)) and 0xffff) or
                        (((((v0 and 0xff) shl 8) or (v1 and 0xff)) and 0xffff) shl 16)

                // The status is seven fields past the marker. A non-zero status drops the whole
                // reply, so none of its interfaces are listed.
                val n_Status = NetUtils.parseNumber(NetUtils.getField(fields, index + 7))
                index += 8
                if (n_Status != 0) {
                    return
                }

                // Flags in hex
                val s_Flags = NetUtils.getField(fields, index)
                // An empty flag field counts as 0. Non-hex text throws NumberFormatException.
                val n_Flags = if (s_Flags.isEmpty()) 0 else s_Flags.toInt(16)

                // The browse flag is 0 or 1 for extended replies, depending on the version and
                // flag 0x8. Older or non-extended replies always get 2, so they sort after the
                // others.
                n_BrowseFlag = if (n_Version >= 38338560) {
                    if ((n_Flags and 8) == 0) 1 else 0
                } else {
                    2
                }
            } else {
                n_Version = 0
                n_BrowseFlag = 2
            }

            val handler = activity.handler

            // Now create the list of panel entries, at most two interfaces
            var k = 0
            // At most two interfaces per panel are offered, even when more were parsed.
            while (k < 2 && k < n_InterfaceNum) {
                val entry = entries[k]!!

                // Set the IP address.
                val address = entry.address

                // The port suffix is added only for panels whose packed version is below this
                // threshold and whose interface name is NE20001.
                val currentPanelName =
                    if (n_Version < 72351744 && entry.name.equals("NE20001", ignoreCase = true)) {
                        s_PanelName + String.format(
                            " (%s)",
                            if (entry.name.equals("NE20001", ignoreCase = true)) "CF1 SLOT" else "Ethernet Port"
                        )
                    } else {
                        s_PanelName
                    }

                var a0 = 0
                var a1 = 0
                var a2 = 0
                var a3 = 0
                val addressParts = address.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (addressParts.isNotEmpty()) {
                    a0 = NetUtils.parseNumber(NetUtils.getField(addressParts, 0))
                    a1 = NetUtils.parseNumber(NetUtils.getField(addressParts, 1))
                    a2 = NetUtils.parseNumber(NetUtils.getField(addressParts, 2))
                    a3 = NetUtils.parseNumber(NetUtils.getField(addressParts, 3))
                }
                val n_Address = (((a3 and 0xff) or ((a2 and 0xff) shl 8)) and 0xffff) or
                        (((((a0 and 0xff) shl 8) or (a1 and 0xff)) and 0xffff) shl 16)
                // An empty or unparseable address packs to 0, and that interface is skipped.
                if (n_Address == 0) {
                    k++
                    continue
                }

                // Scan the list for duplicates and find the sorted insert position.
                val n_Count = activity.panels!!.size
                var n_InsertPos = n_Count
                for (n_Elem in 0 until n_Count) {
                    val panel = activity.panels!![n_Elem]
                    val s_IP = panel["IPAddress"]!!

                    var e0 = 0
                    var e1 = 0
                    var e2 = 0
                    var e3 = 0
                    val elemParts = s_IP.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (elemParts.isNotEmpty()) {
                        e0 = NetUtils.parseNumber(NetUtils.getField(elemParts, 0))
                        e1 = NetUtils.parseNumber(NetUtils.getField(elemParts, 1))
                        e2 = NetUtils.parseNumber(NetUtils.getField(elemParts, 2))
                        e3 = NetUtils.parseNumber(NetUtils.getField(elemParts, 3))
                    }
                    val n_ElemIP = (((e3 and 0xff) or ((e2 and 0xff) shl 8)) and 0xffff) or
                            ((((e1 and 0xff) or ((e0 and 0xff) shl 8)) and 0xffff) shl 16)
                    // A duplicate address ends processing of the whole reply, not just this
                    // interface.
                    if (n_ElemIP == n_Address) return  // already listed

                    val s_Flag = panel["BrowseFlag"]!!
                    val n_SavedFlg = if (s_Flag.isEmpty()) 0 else s_Flag.toInt()

                    if (n_SavedFlg > n_BrowseFlag || (n_SavedFlg == n_BrowseFlag && n_ElemIP > n_Address)) {
                        n_InsertPos = n_Elem
                        break
                    }
                }

                // Send a msg to display the new entry and wait until it is inserted
                if ((activity.application as MyApplication).browseState.isRunning()) {
                    val o_data =
                        arrayOf<Any>(
                            currentPanelName,
                            address,
                            n_BrowseFlag.toString(),
                            CountDownLatch(1)
                        )
                    // what = 1 asks the handler to insert the entry, and arg1 is the insert
                    // position computed above.
                    val msg = handler.obtainMessage(
                        1, n_InsertPos, 0,
                        o_data
                    )
                    handler.sendMessage(msg)
                    try {
                        val latch = o_data[3] as CountDownLatch
                        // This blocks until the handler counts the latch down. The handler runs on
                        // the main looper, so calling this from the main thread would never
                        // return. An interrupt just moves on to the next interface.
                        latch.await()
                    } catch (ie: InterruptedException) {
                    }
                } else {
                    break // Interface loop
                }
                k++
            }
        }

        /**
         * Sends the specified multicast message.
         *
         * @param data The multicast data bytes
         * @param len The length of the multicast data
         */
        @JvmStatic
        fun sendMulticast(data: ByteArray?, len: Int) {
            try {
                val port_send = 11101
                val addr_send = "224.1.2.100"
                // The socket is bound to the same port it sends to. use() closes it even when send
                // fails, and any failure is ignored, so a lost query simply gets no reply.
                MulticastSocket(port_send).use { multicastSocket ->
                    multicastSocket.setTimeToLive(7)
                    val group = InetAddress.getByName(addr_send)
                    // ---- Send -----
                    val datagramPacket =
                        DatagramPacket(data, len, group, port_send)
                    multicastSocket.send(datagramPacket)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The handler is bound to the main looper, so list changes made by the browse thread run on
     * the UI thread.
     */
    val handler = ActivityHandler(this, Looper.getMainLooper(), 2)

    var panels: ArrayList<Map<String, String>>? = null
    var adapter: ListRowAdapter? = null

    // The search timer
    var searchTimer: Timer? = null

    // The timer for a scheduled discovery
    var scheduledTimer: Timer? = null

    var pollCount = 0

    var multicastSocket: MulticastSocket? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        val app = application as MyApplication
        app.browseActivity = this

        setContentView(R.layout.activity_browse)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.browse), InsetsListener(8))
        setTitle(R.string.browse)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val listView = findViewById<ListView>(R.id.listView1)
        panels = ArrayList()
        val from = arrayOf("PanelName", "IPAddress")
        val to = intArrayOf(android.R.id.text1, android.R.id.text2)
        adapter = ListRowAdapter(this, panels!!, from, to)
        listView.setAdapter(adapter)

        // Set CLICK handler
        listView.onItemClickListener = ItemClickDispatcher(2, this)
    }

    public override fun onDestroy() {
        super.onDestroy()

        val app = application as MyApplication
        val dialog: Dialog? = app.currentDialog
        if (dialog != null && !app.isCurrentActivity(app.mainActivity)) {
            dialog.dismiss()
        }
        if (app.browseActivity === this) {
            app.browseActivity = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                // App icon (up arrow) clicked; go back
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onPause() {
        super.onPause()

        val app = application as MyApplication

        // Stop the search timer
        cancelSearchTimer()

        // Stop the scheduler timer
        cancelScheduledDiscovery()

        // Stop browsing
        val state = app.browseState
        if (state.isRunning()) {
            state.setRunning(false)
            // Browsing is stopped on a background thread so that onPause does not block on network
            // work.
            val thread: Thread = Thread(BrowseTask(this, 0))
            thread.setPriority(Thread.MAX_PRIORITY)
            thread.start()
        }

        // Leave this activity
        if (!isFinishing) {
            // The browse screen is not kept in the back stack. Leaving it always ends it, and a
            // return starts a fresh search.
            finish()
        }
    }

    public override fun onResume() {
        super.onResume()

        // Start browsing on a background thread.
        var thread: Thread = Thread(BrowseTask(this, 1))
        // Every resume starts a new browse, including the first start after onCreate.
        thread.setPriority(Thread.MAX_PRIORITY)
        thread.start()
    }

    /**
     * Schedules a discovery task to run after 300 ms.
     */
    @Synchronized
    fun scheduleDiscovery() {
        // Cancel any pending scheduled task and create a new timer object
        cancelScheduledDiscovery()
        // A cancelled Timer cannot schedule again, so a new one is made each time.
        scheduledTimer = Timer()
        scheduledTimer!!.schedule(BrowseTimerTask(this, 0), 300)
    }

    @Synchronized
    fun cancelScheduledDiscovery() {
        if (scheduledTimer != null) {
            scheduledTimer!!.cancel()
            scheduledTimer = null
        }
    }

    @Synchronized
    fun cancelSearchTimer() {
        if (searchTimer != null) {
            searchTimer!!.cancel()
            searchTimer = null
        }
    }

    fun sendPanelQuery() {
        val app = application as MyApplication
        val n_Index = String.format("%d", DEFAULT_INDEX)

        // The size is 4 length digits, a tab, "PANEL", two tabs, the local address, a tab, and
        // the index. For address "10.0.0.5" and index "0", that is 13 + 1 + 8 = 22 bytes.
        val n_Size = 13 +
                n_Index.length +
                app.localAddress.length

        // Length header
        val data = ByteArray(n_Size)
        // The length field is always four decimal digits, so the message starts at byte 5 after
        // the tab. Sizes above 9999 would overflow the header.
        var s = String.format("%04d", n_Size)
        var data2 = s.toByteArray(StandardCharsets.UTF_8)
        System.arraycopy(data2, 0, data, 0, 4)
        data[4] = '\t'.code.toByte()

        // Message id
        run {
            s = "PANEL"
            data2 = s.toByteArray(StandardCharsets.UTF_8)
            System.arraycopy(data2, 0, data, 5, data2.size)
            var n: Int = data2.size + 5;
            data[n] = '\t'.code.toByte()
            ++n
            data[n] = '\t'.code.toByte()
            ++n
        }

        // Add the local address text and the index
        run {
            s = app.localAddress
            data2 = s.toByteArray(StandardCharsets.UTF_8)
            var j = data2.size
            // Byte 12 is where the local address begins, right after "PANEL" and its two tabs.
            System.arraycopy(data2, 0, data, 12, j)
            var n = 12 + j
            data[n] = '\t'.code.toByte()
            ++n
            s = n_Index
            data2 = s.toByteArray(StandardCharsets.UTF_8)
            j = data2.size
            System.arraycopy(data2, 0, data, n, j)
        }
        sendMulticast(data, n_Size)
    }

    // EA9 panel query
    fun sendEa9PanelQuery() {
        var n: Int
        val app = application as MyApplication
        val n_Index: String
        var s2 = "0"

        n_Index =
            String.format("%d", DEFAULT_INDEX)
        // The size is 16 header digits, a tab, "EA9_PANEL", two tabs, the local address, a tab,
        // the index, a tab, and s2. The address length plus 29 covers everything up to and
        // including the tab after it.
        val n_Size =
            app.localAddress.length + 29 +
                    n_Index.length + 1 +
                    s2.length
        var data = ByteArray(n_Size)

        // Header
        var s = String.format(
            "%04x%04x%04x%04x",
            1, 3, 0,
            n_Size
        )
        var data2 = s.toByteArray(StandardCharsets.UTF_8)
        System.arraycopy(data2, 0, data, 0, 16)
        data[16] =
            '\t'.code.toByte()
        s = "EA9_PANEL"
        data2 = s.toByteArray(StandardCharsets.UTF_8)
        System.arraycopy(data2, 0, data, 17, s.length)
        n = 17 + s.length
        data[n] = '\t'.code.toByte()
        ++n
        data[n] = '\t'.code.toByte()
        ++n

        n += NetUtils.putString(data, n,
            app.localAddress
        )
        data[n] = '\t'.code.toByte()
        ++n
        n += NetUtils.putString(data, n, n_Index) // <index>
        data[n] = '\t'.code.toByte()
        ++n
        NetUtils.putString(data, n, s2)
        // The packet is encoded last, after every field has been written.
        NetUtils.transformPacket(
            1,
            data,
            n_Size
        )

        sendMulticast(data, n_Size)
    }
}
