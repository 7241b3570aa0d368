/*
 * Routes messages posted to a Looper into one of four handlers, chosen by the mode fixed at
 * construction. Mode 0 rebuilds a preference list, mode 1 forwards dialog button clicks or
 * dismisses a dialog, mode 2 inserts a discovered panel into the browse list, and any other mode
 * drives a remote session. The target field holds the object each handler casts and works on, so
 * mode and target must agree. In connection mode, codes 1000 to 1005 set up, exit, forward input,
 * start, toggle pause and stop a session, taking the MainActivity from msg.obj.
 */
package app.handlers

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import app.browse.ConnectionState
import app.browse.ConnectionThread
import app.browse.NetUtils
import app.browse.PacketBuilder
import app.browse.PeriodicTask
import app.browse.RemoteSession
import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.concurrent.CountDownLatch

class ActivityHandler : Handler {

    /**
     * Selects the branch in handleMessage. It cannot change after construction, so one instance
     * serves only one kind of message.
     */
    val mode: Int

    /**
     * Must be a PreferenceFragmentCompat for mode 0, a WeakReference to the dialog for mode 1, a
     * BrowseActivity for mode 2 and a ConnectionThread otherwise; a wrong type throws
     * ClassCastException when a message arrives.
     */
    var target: Any? = null

    /**
     * Messages are handled on the given looper's thread, and the view and UI calls in every branch
     * run there.
     */
    constructor(target: Any?, looper: Looper, mode: Int) : super(looper) {
        this.mode = mode
        this.target = target
    }

    /**
     * Binds to the calling thread's Looper and fixes the dialog mode; target stays null until it
     * is assigned.
     */
    constructor() : super() {
        mode = 1
    }

    /**
     * Values 0, 1 and 2 pick their own branch, and every other mode, negative values included,
     * goes to the connection branch.
     */
    override fun handleMessage(msg: Message) {
        when (mode) {
            0 -> handlePreferenceMsg(msg)
            1 -> handleDialogMsg(msg)
            2 -> handleBrowseMsg(msg)
            else -> handleConnectionMsg(msg)
        }
    }

    /**
     * Only what == 1 is acted on, and other codes are ignored.
     */
    private fun handlePreferenceMsg(msg: Message) {
        when (msg.what) {

            1 -> {

                val thisFragment = target as PreferenceFragmentCompat

                // When the manager has no preference screen, nothing is rebuilt.
                thisFragment.preferenceManager.preferenceScreen?.let {

                    // A fresh adapter is built from the current screen, and the screen's
                    // onAttached is called once the adapter is installed.
                    thisFragment.listView.adapter = PreferenceGroupAdapter(it)
                    it.onAttached()
                }
            }
        }
    }

    private fun handleDialogMsg(msg: Message) {
        when (msg.what) {

            // The three button constants are negative, so they cannot clash with the dismiss code
            // 1. For these codes msg.obj must be the listener to call.
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_POSITIVE -> {

                val userClickListener = msg.obj as DialogInterface.OnClickListener
                // The dialog is held weakly, so once it has been collected the listener receives
                // null as the dialog.
                val alertDialog = (target as WeakReference<*>).get() as DialogInterface?

                userClickListener.onClick(
                    alertDialog,
                    msg.what
                )
            }

            // Dismisses the dialog passed in msg.obj, not the one held in target.
            1 -> {
                (msg.obj as DialogInterface).dismiss()
            }
        }
    }

    /**
     * Requires a BrowseActivity whose panels and adapter are already set, and any code other than
     * 1 falls back to the base Handler.
     */
    private fun handleBrowseMsg(msg: Message) {
        val thisActivity = target as BrowseActivity

        when (msg.what) {

            1 -> {

                // arg1 is the insert position, and a value above the list size makes add throw.
                val index = msg.arg1
                // msg.obj holds the panel name, IP address and browse flag as strings, followed by
                // a CountDownLatch at index 3.
                val entryList = msg.obj as Array<*>

                // countDown sits in finally, so a thread waiting on the latch is released even if
                // a cast or the insert throws.
                try {
                    val entry: HashMap<String, String> = HashMap()
                    entry["PanelName"] = entryList[0] as String
                    entry["IPAddress"] = entryList[1] as String
                    entry["BrowseFlag"] = entryList[2] as String
                    // Inserting at index shifts the later panels down, and the adapter is then
                    // told to redraw the list.
                    thisActivity.panels!!.add(index, entry)
                    thisActivity.adapter!!.notifyDataSetChanged()
                } finally {
                    (entryList[3] as CountDownLatch).countDown()
                }
            }

            else -> super.handleMessage(msg)
        }
    }

    /**
     * Each handled case records its MainActivity on the thread. Clearing it first means an unknown
     * code leaves it null, and the priority reset at the end is then skipped.
     */
    private fun handleConnectionMsg(msg: Message) {
        val connectionThread: ConnectionThread = target as ConnectionThread
        connectionThread.mainActivity = null

        when (msg.what) {

            1000 -> {

                val mainAct = msg.obj as MainActivity
                connectionThread.mainActivity = mainAct

                val remoteSession: RemoteSession = mainAct.remoteSession
                val mainApp = remoteSession.activity!!.application as MyApplication

                // Refreshes the local IPv4 address and the client address parsed from it before
                // the session uses them.
                mainApp.localAddress = NetUtils.localIpv4Address()
                mainApp.clientAddress =
                    NetUtils.parseIpAddress(mainApp.localAddress, null)

                // MediaPlayer.create returns null when the player cannot be prepared.
                remoteSession.mediaPlayer = MediaPlayer.create(
                    mainApp,
                    R.raw.beep
                )

                // passKey must have at least 16 slots: indexes 0 to 14 get fixed characters, and
                // index 15 ends the text with NUL.
                val passKey = remoteSession.passKey
                passKey[0] = 'P'
                passKey[1] = 'L'
                passKey[2] = 'A'
                passKey[3] = 'C'
                passKey[4] = 'E'
                passKey[5] = 'H'
                passKey[6] = 'O'
                passKey[7] = 'L'
                passKey[8] = 'D'
                passKey[9] = 'E'
                passKey[10] = 'R'
                passKey[11] = '_'
                passKey[12] = 'K'
                passKey[13] = 'E'
                passKey[14] = 'Y'
                passKey[15] = '\u0000'
            }

            1001 -> {

                val mainAct = msg.obj as MainActivity
                connectionThread.mainActivity = mainAct

                val remoteSession: RemoteSession = mainAct.remoteSession
                // Exiting stops the session as Stop (1005) does, and its thread ends before the
                // activity is let go.
                remoteSession.state.workerState.setRunning(false)
                remoteSession.enableMenu(true)
                // join blocks this looper thread until the worker ends, and when there is no
                // worker thread nothing waits.
                remoteSession.state.workerState.workerThread?.join()
                remoteSession.activity = null
            }

            1002 -> {

                val args = msg.obj as Array<*>

                // Expected layout is the MainActivity, the input code, a zero, then the packed
                // position.
                val mainAct = args[0] as MainActivity
                connectionThread.mainActivity = mainAct

                // The last three array items must be Ints, or the casts throw.
                mainAct.remoteSession.sendInput(args[1] as Int, args[2] as Int, args[3] as Int)
            }

            1003 -> {

                val mainAct = msg.obj as MainActivity
                connectionThread.mainActivity = mainAct
                // The menu stays disabled while the session runs, and Stop (1005) and Exit (1001)
                // enable it again.
                mainAct.remoteSession.enableMenu(false)

                val remoteSession: RemoteSession = mainAct.remoteSession
                val activity: MainActivity? = remoteSession.activity

                val mainApp = activity!!.application as MyApplication

                mainApp.localAddress = NetUtils.localIpv4Address()
                mainApp.clientAddress =
                    NetUtils.parseIpAddress(mainApp.localAddress, null)

                // Builds a 24-byte body whose first int carries the panel address.
                val startBody = PacketBuilder(0)
                val startBodyBuffer = ByteBuffer.allocate(24)
                startBody.buffer = startBodyBuffer
                // order() changes the buffer object already stored on the line above, so later
                // reads and writes through startBody.buffer are little-endian.
                startBodyBuffer.order(ByteOrder.LITTLE_ENDIAN)

                // Writes zero at each of the 24 positions up to the limit.
                for (i in 0 until startBodyBuffer.limit()) {
                    startBody.buffer.put(i, 0)
                }

                // A fresh ConnectionState replaces any earlier one before the worker thread is
                // created, so the new thread gets the new header and body.
                remoteSession.state = ConnectionState()
                // The size field takes the header's own capacity.
                remoteSession.state.startHeader.setSize(remoteSession.state.startHeader.capacity)
                remoteSession.state.startHeader.setType(3)
                remoteSession.state.startHeader.setSequenceId(3)

                // An ezVerType of 0 selects the first value, and any other value selects the
                // second.
                remoteSession.state.startHeader.setProtocol(if (remoteSession.activity!!.ezVerType.toInt() == 0) {
                    0x2280000
                } else {
                    0x4510000
                })

                remoteSession.state.startHeader.setClientAddress(mainApp.clientAddress)

                remoteSession.state.startHeader.setScreenTimeout(mainApp.settings.screenTimeout)
                remoteSession.state.startHeader.setObjectTimeout(mainApp.settings.objectTimeout)
                remoteSession.state.startHeader.setQuality(mainApp.settings.quality)
                // Body size of the header, written at offset 20
                remoteSession.state.startHeader.buffer.putInt(20, startBody.buffer.limit().toShort().toInt())

                remoteSession.state.startBody = startBody
                // The value is written at offset 0 and read back as an int, so the state's
                // panelAddress equals the application's. For example, 0x1234 is stored as bytes
                // 34 12 00 00 and reads back as 0x1234.
                startBody.buffer.putInt(0, mainApp.panelAddress)
                remoteSession.state.panelAddress = startBody.buffer.getInt(0)
                startBody.buffer.getShort(4)
                remoteSession.state.ratio = 1.0
                remoteSession.state.workerState.setRunning(true)
                // Running is set before the thread starts, and Stop (1005) and Exit (1001) clear
                // it.
                remoteSession.state.workerState.setWorkerThread(ConnectionThread(remoteSession))
                val thread: Thread = remoteSession.state.workerState.getWorkerThread()!!
                thread.start()

                // Checking and setting under the session's lock schedules at most one Timer. Its
                // task first runs after 1000 ms and then every 1000 ms.
                synchronized(remoteSession) {
                    if (remoteSession.timer == null) {
                        remoteSession.timer = Timer().apply {
                            this.schedule(
                                PeriodicTask(
                                    1,
                                    remoteSession
                                ), 1000L, 1000L
                            )
                        }
                    }
                }

                // The status timer is started on the activity held by the application, which need
                // not be mainAct.
                mainApp.mainActivity!!.startStatusTimer()
            }

            1004 -> {

                val mainAct = msg.obj as MainActivity
                connectionThread.mainActivity = mainAct

                // Paused gives 1, so the requested state is 0, and the reverse when not paused.
                val wasPaused = if (mainAct.paused) 1 else 0
                // Request the opposite of the current paused state
                val requestPaused = wasPaused xor 1

                val session = mainAct.remoteSession

                // Nothing is sent or changed unless the session has an open channel.
                if (session.state.getChannel() != null) {

                    val activity: MainActivity? = session.activity
                    val application = activity!!.application as MyApplication
                    val settings = application.settings

                    // A zeroed 16-byte body, of which only the first byte is set below.
                    val body = ByteBuffer.allocate(16)
                    body.order(ByteOrder.LITTLE_ENDIAN)

                    for (i in 0 until body.limit()) {
                        body.put(i, 0)
                    }

                    // The pause header uses type 7 and sequence 1. It repeats the start header's
                    // protocol, address, timeout and quality fields and writes the body length of
                    // 16 at offset 20.
                    val header = PacketBuilder()

                    header.setSize(header.capacity)
                    header.setType(7)
                    header.setSequenceId(1)

                    header.setProtocol(if (session.activity!!.ezVerType.toInt() == 0) {
                        0x2280000
                    } else {
                        0x4510000
                    })

                    header.setClientAddress(application.clientAddress)

                    header.setScreenTimeout(settings.screenTimeout)
                    header.setObjectTimeout(settings.objectTimeout)
                    header.setQuality(settings.quality)
                    header.buffer.putInt(20, body.limit())

                    var transmitted = false

                    // The CRC flag is set first and the checksum last, because the checksum
                    // covers the first capacity − 2 header bytes.
                    if (session.encrypted) {

                        header.setCrcFlag()
                        header.setChecksum(
                            RemoteSession.computeCrc(
                                header.buffer,
                                header.capacity - 2
                            ).toShort()
                        )

                        // The body's first byte carries the requested paused state.
                        body.put(0, requestPaused.toByte())
                        // The whole header must go out before the body is sent, and lamp 2 is lit
                        // only around the body send.
                        if (session.sendEncrypted(session.state.getChannel(), header.buffer, header.capacity.toInt())
                            == header.capacity.toInt()
                        ) {

                            session.setLamp(2, true, "")

                            val result = session.sendEncrypted(
                                session.state.getChannel(),
                                body,
                                body.limit()
                            )

                            session.setLamp(2, false, "")

                            // Succeeds only when every body byte was sent, and a short header send
                            // leaves transmitted false.
                            transmitted = result == body.limit()
                        }

                    } else {

                        body.put(0, requestPaused.toByte())

                        // The plain path checks the header capacity and body limit the same way,
                        // but with no CRC flag, checksum or encryption.
                        if (RemoteSession.send(
                                session.state.getChannel(),
                                header.buffer
                            ) == header.capacity.toInt()
                        ) {

                            session.setLamp(2, true, "")
                            val result =
                                RemoteSession.send(
                                    session.state.getChannel(),
                                    body
                                )
                            session.setLamp(2, false, "")

                            transmitted = result == body.limit()
                        }
                    }

                    if (transmitted) {

                        // A 0 here means a pause was just requested, so the image is reset.
                        // Otherwise, tips appear only if no bitmap is shown and the tips are not
                        // already visible.
                        if (wasPaused == 0) {
                            session.clearScreen()
                            session.showImage()

                        } else {

                            val mainActivity = session.activity!!
                            val imageView = mainActivity.findViewById<ImageView>(R.id.imageView)
                            val textViewTips = mainActivity.findViewById<TextView>(R.id.textViewTips)

                            val imgDrawable = imageView.drawable
                            var bitmap: Bitmap? = null

                            if (imgDrawable != null) {
                                // Assumes any drawable in the image view is a BitmapDrawable.
                                bitmap = (imgDrawable as BitmapDrawable).bitmap
                            }

                            if (bitmap == null && !textViewTips.isShown()) {
                                session.showTips()
                            }
                        }

                        // For example, paused true gives wasPaused 1 and requestPaused 0. After a
                        // successful send, paused becomes false, the UI is refreshed and controls
                        // hide after 5000 ms.
                        if ((if (mainAct.paused) 1 else 0) != requestPaused) {
                            mainAct.paused = requestPaused != 0
                            mainAct.refreshUiSync()
                        }

                        // Controls auto-hide after 5000 ms only while not paused.
                        if (!mainAct.paused) {
                            mainAct.scheduleHideControls(5000L)
                        }
                    }
                }
            }

            1005 -> {

                val mainAct = msg.obj as MainActivity
                connectionThread.mainActivity = mainAct

                // Unlike Exit (1001), Stop clears the running flag without waiting for the worker
                // thread or clearing the session's activity.
                mainAct.remoteSession.state.workerState.setRunning(false)
                mainAct.setConnected(false)

                if (mainAct.paused) {
                    mainAct.paused = false
                    mainAct.refreshUiSync()
                }

                mainAct.remoteSession.enableMenu(true)

                // A locked orientation is released to unspecified, and the layout is then updated
                // with argument 1.
                if (mainAct.orientationLocked) {
                    mainAct.orientationLocked = false
                    mainAct.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    mainAct.updateLayout(1)
                }

                val actionBar = mainAct.supportActionBar!!

                // When the action bar is already hidden, hiding is scheduled again after 500 ms.
                if (!actionBar.isShowing) {
                    mainAct.scheduleHideControls(500L)
                }

                // arg1 == 1 keeps the saved password and restored flag, and any other value clears
                // them.
                if (msg.arg1 != 1) {
                    val application = mainAct.application as MyApplication
                    application.password = ""
                    application.restored = false
                }

                // Posts code 15 with arg1 1 and arg2 0 to the UI handler, so it runs after this
                // message has finished.
                val resetMessage = mainAct.uiHandler.obtainMessage(15, 1, 0)
                mainAct.uiHandler.sendMessage(resetMessage)

                // stopRequested is cleared before the final UI refresh.
                mainAct.stopRequested = false

                mainAct.refreshUiSync()
            }

            else -> super.handleMessage(msg)
        }

        // Only cases that recorded a MainActivity get past the null check. That activity's
        // connection thread must be non-null, and it is set back to normal priority.
        val current = connectionThread.mainActivity as MainActivity?
        if (current != null) {
            current.connectionThread!!.priority = Thread.NORM_PRIORITY
        }
    }
}
