/*
 * Runs a background thread in one of two modes: a bare message loop, or the whole life of one
 * remote panel session. The session run connects to a panel address over a SocketChannel and sends
 * a fixed 64-byte hello, checking the 152-byte reply. It can then agree a common key and log in,
 * sends start packets, and reads packets until the link drops, when it reconnects. Progress and
 * prompts go to the activity's uiHandler as numbered messages. The activity, application and
 * RemoteSession state are shared with the UI thread. Every exit path clears the stop request with
 * setStopRequested(false).
 */
package app.browse

import android.os.Looper
import action.DelayedCall
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.util.concurrent.CountDownLatch
import app.handlers.ActivityHandler
import com.zendevik.remotehmi.MainActivity

class ConnectionThread : Thread {
    /**
     * Chosen by the constructor: 0 runs a Looper message loop, 1 runs the connection session.
     */
    @JvmField val mode: Int
    /**
     * Holds the RemoteSession in mode 1; in mode 0 runHandlerLoop replaces it with the
     * ActivityHandler built for this thread.
     */
    @JvmField var session: Any?
    lateinit var args: Any
    @JvmField var mainActivity: MainActivity? = null

    /* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
    override fun run() {
        // The mode is fixed at construction, so each thread object runs only one of the two
        // bodies.
        when (mode) {
            0 -> runHandlerLoop()
            else -> runSession()
        }
    }

    /**
     * Builds a thread for the message-loop mode; it has no session until run() creates the
     * handler.
     */
    constructor() {
        mode = 0
        session = null
    }

    /**
     * Builds a thread that runs the connection session for the given RemoteSession, which
     * runSession casts back and requires to be non-null.
     */
    constructor(session: RemoteSession?) {
        mode = 1
        this.session = session
    }

    private fun runHandlerLoop() {
        // Looper.prepare must come before the handler is built so that Looper.myLooper() returns
        // this thread's looper rather than null.
        Looper.prepare()
        // The handler is given this thread, its looper and the value 3, and it is stored in
        // session for other code to post to.
        session = ActivityHandler(this, Looper.myLooper()!!, 3)
        // Blocks for the rest of the thread's life, dispatching messages until the looper is quit.
        Looper.loop()
    }

    private fun runSession() {
        // The thread owns no state of its own here; all connection state lives in
        // remoteSession.state and the activity, and the UI thread shares both.
        val remoteSession = session as RemoteSession
        val app = remoteSession.activity!!.application as MyApplication
        // The outer loop below runs only while workerState reports running; each exit path later
        // calls setStopRequested(false).
        remoteSession.state.workerState.setStopRequested(true)
        val settings = app.settings
        // The port defaults to the settings value and is replaced only by a non-empty fourth field
        // of the connection item.
        app.panelPort = settings.port
        // The connection entry is tab separated; trailing empty fields are dropped
        var tokens: Array<String> = remoteSession.activity!!.connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (tokens.size >= 4) {
            val portText = if (3 < tokens.size) tokens[3] else ""
            app.panelPort = if (portText.isEmpty()) settings.port else Integer.parseInt(portText)
        }

        // firstAttempt marks the first search, so only a first failure shows the Retry/Cancel
        // dialog.
        remoteSession.state.firstAttempt = true
        val idBytes = remoteSession.idBytes
        // The id buffer is cleared and then its first four bytes take the client address, low byte
        // first.
        idBytes.fill(0)
        val clientAddress = app.clientAddress
        // For a client address of 0x0A0B0C0D the bytes become 0x0D, 0x0C, 0x0B, 0x0A. The masks
        // and shifts pick bytes 0 to 3 in turn.
        idBytes[0] = (clientAddress and 255).toByte()
        idBytes[1] = (clientAddress and 65535 shr 8 and 255).toByte()
        idBytes[2] = (clientAddress shr 16 and 255).toByte()
        idBytes[3] = (clientAddress shr 16 and 65535 shr 8 and 255).toByte()

        var lastSearchTime: Long = 0
        // Each pass makes one search, handshake and session; a dropped session or failed search
        // comes back here to try again.
        while (remoteSession.state.workerState.isRunning()) { // Repeat until cancelled
            // On the first pass the status is cleared and message 9 is posted to the UI; on later
            // passes the activity is marked disconnected and the menu enabled while the thread
            // waits to reconnect.
            if (remoteSession.state.firstAttempt) {
                remoteSession.setStatusText("", 0L)
                // Wait until the UI thread has handled the message
                val latch = CountDownLatch(1)
                // The latch travels as the message object, and the thread blocks at await until it
                // is counted down. This keeps the UI step ahead of the search; an interrupt ends
                // the wait early.
                val closeMessage = remoteSession.activity!!.uiHandler.obtainMessage(9, 0, 0, latch)
                remoteSession.activity!!.uiHandler.sendMessage(closeMessage)
                try { latch.await() } catch (e: InterruptedException) {}
                remoteSession.enableMenu(false)
            } else {
                remoteSession.activity!!.connected = false
                val activity = remoteSession.activity!!
                // If the activity was paused it is unpaused and refreshed synchronously before the
                // next attempt.
                if (activity.paused) { activity.paused = false; activity.refreshUiSync() }
                remoteSession.activity!!.loginResult = 0
                remoteSession.enableMenu(true)
            }
            // After an error, a new search waits until at least 10 s have passed since the last
            // one ended. It polls every 500 ms, so the top-of-loop steps repeat on each poll.
            if (remoteSession.state.errorCode.toInt() != 0) { // if previous connection error,
                if (System.currentTimeMillis() - lastSearchTime < 10000L) {
                    try { sleep(500L) } catch (e: InterruptedException) {} // Wait a moment
                    continue
                }
                // Wait for the network before trying again
                if (!app.isNetworkReady(app.network) || app.pendingTask != null) {
                    try { sleep(3000L) } catch (e: InterruptedException) {} // Wait a moment.
                    continue
                }
            }
            // Message 15 is sent to the UI as the search begins, with the menu disabled for its
            // duration.
            remoteSession.enableMenu(false)
            val searchMessage = remoteSession.activity!!.uiHandler.obtainMessage(15, 0, 0)
            remoteSession.activity!!.uiHandler.sendMessage(searchMessage)
            val panelIP = remoteSession.state.panelAddress
            val port = app.panelPort
            // The same settings.timeout bounds the whole connect search here and each handshake
            // and packet receive below.
            val timeoutMS = settings.timeout
            val startSearchTime = System.currentTimeMillis()
            var channel: SocketChannel? = null
            // Keeps opening new channels until one connects, the timeout passes or a stop is
            // requested. A failed or thrown connect just tries again, so a null channel after the
            // loop means the search failed.
            while (true) {
                if (System.currentTimeMillis() - startSearchTime >= timeoutMS || !remoteSession.state.workerState.isRunning()) {
                    channel = null
                    break
                }
                // An exception from open or connect lands in the catch, which closes any
                // half-opened channel before retrying.
                try {
                    // The panel address is kept as an int, most significant byte first
                    val address = String.format("%d.%d.%d.%d",
                        (panelIP shr 16 and 65535 shr 8 and 255).toShort(), (panelIP shr 16 and 255).toShort(),
                        (panelIP and 65535 shr 8 and 255).toShort(), (panelIP and 255).toShort())
                    channel = SocketChannel.open()
                    // pendingChannel is set only while connect is in progress and is cleared on
                    // success, on a false return and on an exception.
                    remoteSession.pendingChannel = channel
                    val connected = channel.connect(InetSocketAddress(address, port))
                    remoteSession.pendingChannel = null
                    if (connected) {
                        remoteSession.activity!!.socketConnected = true
                        break
                    }
                    remoteSession.closeChannel(channel) // close it.
                    channel = null
                } catch (e: Exception) {
                    remoteSession.pendingChannel = null
                    if (channel != null) remoteSession.closeChannel(channel)
                    channel = null
                }
            }
            // Taken after every search, whether it succeeded or not, so the 10 s throttle above
            // counts from the end of the last search.
            lastSearchTime = System.currentTimeMillis()

            val connectState = remoteSession.state
            // The flag is read before being cleared, so the failure branch below can still tell
            // whether this was the first search.
            val firstAttempt: Boolean = connectState.firstAttempt
            connectState.firstAttempt = false
            if (channel != null) { // connected.
                // A stop that arrives just as the connect succeeds closes the fresh channel and
                // leaves the outer loop for the shared cleanup.
                if (!connectState.workerState.isRunning()) { remoteSession.closeChannel(channel); break } // cancelled by user interaction

                remoteSession.activity!!.startTime = System.currentTimeMillis()

                // Remembered so the handshake below switches protocol at most once.
                val firstProtocol = remoteSession.activity!!.ezVerType
                var result = -1

                // Handshake loop: it ends with result < 0 on failure, or with result equal to the
                // reply length on success. It repeats only for a single protocol switch.
                while (true) {
                    remoteSession.protocolMismatch = false
                    remoteSession.panelVersion = 0
                    app.panelName = ""
                    remoteSession.blockStatus = 0

                    // Hello layout, little-endian: bytes 0-1 hold the length 64, byte 2 the type
                    // 0x0D, bytes 4-7 the value 1 and bytes 12-15 a protocol constant chosen by
                    // ezVerType. Bytes 16-19 hold the client address, 24-27 the screen timeout,
                    // byte 28 the quality and 32-35 the object timeout.
                    val hello = ByteBuffer.allocate(64)
                    hello.order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until hello.limit()) hello.put(i, 0)
                    hello.putShort(0, hello.limit().toShort())
                    hello.put(2, 0x0D)
                    hello.putInt(4, 1)
                    hello.putInt(12, if (remoteSession.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                    hello.putInt(16, app.clientAddress)
                    hello.putInt(24, settings.screenTimeout)
                    hello.putInt(32, settings.objectTimeout)
                    hello.put(28, settings.quality)
                    // Any short send fails the handshake with -1.
                    if (RemoteSession.send(channel, hello) != hello.limit().toShort().toInt()) { result = -1; break }

                    // setReadState(false) and setReadState(true) bracket the single reply read.
                    remoteSession.setReadState(channel, false)
                    val helloReply = ByteBuffer.allocate(152)
                    helloReply.order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until helloReply.limit()) helloReply.put(i, 0) // clear buffer
                    // The reply must be exactly 152 bytes within the timeout; any other count
                    // becomes -1.
                    result = remoteSession.receive(channel, helloReply, helloReply.limit().toShort().toInt(), settings.timeout)
                    remoteSession.setReadState(channel, true)
                    if (result != helloReply.limit().toShort().toInt()) { result = -1; break }

                    // Reply layout: bit 0 of the int at 0 flags a protocol mismatch. Bit 15 of the
                    // short at 148 says a CRC is present, and the short at 150 holds the CRC over
                    // the first 150 bytes; a CRC mismatch gives -1002.
                    remoteSession.protocolMismatch = helloReply.getInt(0) and 0x00000001 != 0
                    val crcExist: Boolean = helloReply.getShort(148).toInt() and 32768 != 0
                    if (crcExist && RemoteSession.computeCrc(helloReply, helloReply.limit().toShort() - 2) != helloReply.getShort(150).toInt()) result = -1002
                    if (result < 0) break
                    // Only the first mismatch switches protocol: ezVerType moves 0 to 1, or 1 back
                    // to 0. Once it differs from firstProtocol, a second mismatch falls through
                    // with protocolMismatch still set, which later leads to the firmware-mismatch
                    // dialog.
                    if (remoteSession.protocolMismatch && firstProtocol == remoteSession.activity!!.ezVerType) {
                        // Switch to the other protocol and ask again
                        remoteSession.activity!!.ezVerType++
                        if (remoteSession.activity!!.ezVerType > 1) remoteSession.activity!!.ezVerType = 0
                        continue
                    }
                    // The version is the int at 4, and the panel name is read from bytes 8-87.
                    remoteSession.panelVersion = helloReply.getInt(4)
                    var i = 0
                    val nameBytes = ByteArray(80)
                    // The loop stops at the first zero byte, so i is the name length. For example,
                    // "Line1" followed by 0 gives i = 5, and 80 bytes with no zero give the full
                    // 80.
                    while (i < 80) {
                        nameBytes[i] = helloReply.get(8 + i)
                        if (nameBytes[i].toInt() == 0) break
                        i++
                    }
                    app.panelName = if (i == 0) "" else String(nameBytes, 0, i, Charsets.UTF_8) // i is the length of the zero-terminated name
                    remoteSession.blockStatus = helloReply.getInt(88)
                    remoteSession.waitStatus = helloReply.getInt(96)
                    // A panel that sends a CRC in the hello reply is treated as supporting
                    // encryption.
                    remoteSession.encrypted = crcExist

                    break
                }

                // Success needs a non-negative result: here the reply length, since -1 and -1002
                // break out earlier.
                if (result >= 0) {
                    val title: String = String.format("%s - %s",
                        remoteSession.activity!!.resources.getString(R.string.app_name),
                        app.panelName)
                    remoteSession.activity!!.setTitleText(title)
                    // From here the channel lives in state.channel, which the later close steps
                    // check and null out.
                    remoteSession.state.channel = channel
                    remoteSession.state.errorCode = 0.toShort()
                    remoteSession.setStatusText("", 0L)

                    // A stop requested during the handshake returns at once with the menu
                    // restored.
                    if (!remoteSession.state.workerState.isRunning()) {
                        remoteSession.enableMenu(!app.wasConnected)
                        remoteSession.state.workerState.setStopRequested(false)
                        return
                    }

                    remoteSession.activity!!.connected = true
                    val activity = remoteSession.activity!!
                    if (activity.paused) { activity.paused = false; activity.refreshUiSync() }
                    remoteSession.activity!!.loginResult = 0
                    remoteSession.activity!!.lastReceiveTime = System.currentTimeMillis()

                    // The session goes on only with no protocol mismatch, a version at or above
                    // the given constant and a zero blockStatus. Anything else drops to the
                    // firmware-mismatch dialog at the end of this branch.
                    if (!remoteSession.protocolMismatch && remoteSession.panelVersion >= 38338560 && remoteSession.blockStatus == 0) {

                        // An unencrypted panel is refused unless allowUnencrypted is set; the
                        // connection is reset and the thread ends.
                        if (!remoteSession.encrypted && !settings.allowUnencrypted) {
                            remoteSession.showDialog("The detected panel does not have firmware that supports encrypted connections.\n\nTo continue, you may change the settings in the Remote HMI App>Setup to \"Allow Unencrypted Connections\" or update the Panel firmware to 6.60 or later (Recommended).\n\nNOTE: The C-more EA7 Series Panels do not support encrypted connections.", "OK", "")
                            remoteSession.resetConnection()
                            remoteSession.enableMenu(!app.wasConnected)
                            remoteSession.state.workerState.setStopRequested(false)
                            return
                        }

                        // Store the reported panel name in the matching favorite
                        val favoriteCount = app.favorites.size
                        // Only the first favorite whose parsed IPAddress equals the panel address
                        // has its PanelName updated.
                        for (i in 0 until favoriteCount) {
                            val entry = app.favorites[i] as MutableMap<String, String>
                            if (NetUtils.parseIpAddress(entry["IPAddress"]!! as String, null) == remoteSession.state.panelAddress) {
                                entry["PanelName"] = app.panelName
                                app.favorites[i] = entry
                                break
                            }
                        }

                        // The connection item is split again here because the login fields may be
                        // read from it.
                        tokens = remoteSession.activity!!.connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val maxLoginAttempts: Int
                        // A true auto-login field (toBoolean is case-insensitive, so "TRUE"
                        // counts) loads the user name and password from fields 4 and 5 and allows
                        // one attempt. Without it, or with fewer than 7 fields, five attempts are
                        // allowed.
                        if (tokens.size >= 7) {
                            val autoLogin = if (6 < tokens.size) tokens[6] else ""
                            if (if (autoLogin.isEmpty()) false else autoLogin.toBoolean()) {
                                app.userName = if (4 < tokens.size) tokens[4] else ""
                                app.password = if (5 < tokens.size) tokens[5] else ""
                                maxLoginAttempts = 1
                            } else {
                                maxLoginAttempts = 5
                            }
                        } else {
                            maxLoginAttempts = 5
                        }

                        // createCommonKey runs only for encrypted panels, before any login
                        // traffic, and a negative result ends the session.
                        if (remoteSession.encrypted && remoteSession.createCommonKey(remoteSession.state) < 0) {
                            remoteSession.showDialog("Common key creation failed.", "OK", "")
                            remoteSession.resetConnection()
                            remoteSession.enableMenu(!app.wasConnected)
                            remoteSession.state.workerState.setStopRequested(false)
                            return
                        }

                        // Panels below this version skip the login exchange and are treated as
                        // logged in (loginResult = 1) at the else.
                        if (remoteSession.panelVersion >= 35258368) {
                            var userName = app.userName
                            // A positive waitStatus from an encrypted panel means the panel
                            // refuses the connection for now, and the thread ends.
                            if (remoteSession.encrypted && remoteSession.waitStatus > 0) {
                                remoteSession.showDialog("Unable to connect at this time.\nPlease operate after a while.", "OK", "")
                                remoteSession.resetConnection()
                                remoteSession.enableMenu(!app.wasConnected)
                                remoteSession.state.workerState.setStopRequested(false)
                                return
                            }
                            var loginAttempts = 1
                            // Each attempt first asks for the login level again, then logs in. The
                            // loop ends on acceptance, on a communication error or by returning on
                            // a terminal login result.
                            while (remoteSession.state.workerState.isRunning()) {
                                val loginLevel = shortArrayOf(0)
                                val ch: SocketChannel? = remoteSession.state.channel
                                // Ask the panel for the required login level and the current settings
                                val levelResult: Int = if (ch != null) run levelRequest@{
                                    val levelReply = ByteBuffer.allocate(16)
                                    levelReply.order(ByteOrder.LITTLE_ENDIAN)
                                    val packet = PacketBuilder()
                                    packet.setSize(packet.capacity)
                                    // Level request: type 0x0C with sequence 1 and the same
                                    // protocol, address, timeout and quality fields as the hello.
                                    packet.setType(0x0C)
                                    packet.setSequenceId(1)
                                    packet.setProtocol(if (remoteSession.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                                    packet.setClientAddress(app.clientAddress)
                                    packet.setScreenTimeout(settings.screenTimeout)
                                    packet.setObjectTimeout(settings.objectTimeout)
                                    packet.setQuality(settings.quality)
                                    if (remoteSession.encrypted) {
                                        packet.setCrcFlag()
                                        // In encrypted mode the packet's CRC covers all but its
                                        // last two bytes and is set before sending.
                                        packet.setChecksum(RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort())
                                        if (remoteSession.sendEncrypted(ch, packet.buffer, packet.capacity.toInt()) != packet.capacity.toInt() ||
                                            remoteSession.receiveEncrypted(ch, levelReply, levelReply.limit(), settings.timeout) != levelReply.limit()) {
                                            return@levelRequest -1
                                        }
                                        // Encrypted reply: bit 15 of the short at 12 flags a CRC,
                                        // which is in bytes 14-15, low byte first. The login level
                                        // is byte 10.
                                        if (levelReply.getShort(12).toInt() and 32768 != 0) {
                                            val crc = (levelReply.get(14).toInt() and 0xff or ((levelReply.get(15).toInt() and 0xff) shl 8)).toShort()
                                            if (RemoteSession.computeCrc(levelReply, levelReply.limit() - 2) != crc.toInt()) return@levelRequest -1002
                                        }
                                        loginLevel[0] = levelReply.get(10).toShort()
                                    } else {
                                        if (RemoteSession.send(ch, packet.buffer) != packet.capacity.toInt() ||
                                            remoteSession.receive(ch, levelReply, levelReply.limit(), settings.timeout) != levelReply.limit()) {
                                            return@levelRequest -1
                                        }
                                        // In plain mode the login level is byte 0 of the 16-byte
                                        // reply.
                                        loginLevel[0] = levelReply.get(0).toShort()
                                    }
                                    // Both modes then take settings from the reply: quality from
                                    // byte 1, screen timeout from the int at 2, paused from byte
                                    // 4, screen-on from byte 5 and object timeout from the int at
                                    // 6. applySettings runs after all of them are stored.
                                    settings.quality = levelReply.get(1)
                                    settings.screenTimeout = levelReply.getInt(2)
                                    remoteSession.activity!!.paused = levelReply.get(4) != 0.toByte()
                                    val screenActivity = remoteSession.activity!!
                                    val screenOn: Boolean = levelReply.get(5) != 0.toByte()
                                    // The UI is refreshed only when the screen-on state actually
                                    // changes.
                                    if (screenActivity.screenOn != screenOn) { screenActivity.screenOn = screenOn; screenActivity.refreshUiSync() }
                                    settings.objectTimeout = levelReply.getInt(6)
                                    remoteSession.applySettings()
                                    0
                                } else -1

                                // After a level-request failure, handleError maps the code to
                                // errorCode 1021, 1022 or other, and the break leaves loginResult
                                // unset. That path closes the channel and reconnects through the
                                // outer loop.
                                if (levelResult < 0) {
                                    remoteSession.handleError(remoteSession.state, levelResult)
                                    val errorCode = remoteSession.state.errorCode.toInt()
                                    remoteSession.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
                                    break
                                }
                                val password: String
                                // A login level of 0 means no credentials are needed, so both are
                                // sent empty.
                                if (loginLevel[0].toInt() == 0) { // no credential required
                                    password = ""
                                    userName = ""
                                } else if ((maxLoginAttempts != 5 || !app.restored) && maxLoginAttempts != 1) {
                                    // Ask the user for the credentials and wait for the answer
                                    remoteSession.hideConnecting()
                                    val promptActivity = remoteSession.activity
                                    // The SessionHolder is passed with message 6, and the UI fills
                                    // in its userName, password and result. The thread polls every
                                    // 10 ms until result is non-zero or the worker stops.
                                    val handoff = SessionHolder(promptActivity, remoteSession.state)
                                    handoff.userName = userName
                                    handoff.password = ""
                                    handoff.result = 0
                                    val handler = promptActivity!!.uiHandler
                                    val promptMessage = handler.obtainMessage(6, 0, 0, handoff)
                                    handler.sendMessage(promptMessage)
                                    while (true) {
                                        if (!handoff.owner!!.workerState.isRunning() || handoff.result != 0) break
                                        try { sleep(10L) } catch (e: InterruptedException) {}
                                    }

                                    val currentStatus: Int = handoff.result
                                    if (remoteSession.state.workerState.isRunning()) {
                                        // A short pause, taken only while the worker is still
                                        // running, before the answer is used.
                                        try { sleep(300L) } catch (ignored: InterruptedException) {}
                                    }
                                    // A result of 2, or a stop during the prompt, ends the session
                                    // as a user cancel.
                                    if (!remoteSession.state.workerState.isRunning() || currentStatus == 2) {
                                        remoteSession.activity!!.loginResult = 0 // cancelled by user interaction
                                        remoteSession.resetConnection()
                                        remoteSession.enableMenu(!app.wasConnected)
                                        remoteSession.state.workerState.setStopRequested(false)
                                        return
                                    }

                                    userName = handoff.userName
                                    password = handoff.password
                                    remoteSession.showConnecting()
                                } else {
                                    password = app.password
                                }
                                remoteSession.activity!!.lastReceiveTime = System.currentTimeMillis()

                                // login's return reports only communication failures; whether the
                                // panel accepted the credentials is read from activity.loginResult
                                // afterwards.
                                val loginStatus = remoteSession.login(remoteSession.state.channel, userName, password, loginLevel[0])
                                if (loginStatus < 0) {
                                    remoteSession.handleError(remoteSession.state, loginStatus)
                                    val errorCode = remoteSession.state.errorCode.toInt()
                                    remoteSession.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
                                    break
                                }

                                // credentials accepted
                                if (remoteSession.activity!!.loginResult.toInt() == 1) {
                                    // Only accepted credentials are saved back to the application.
                                    app.userName = userName
                                    app.password = password
                                    break
                                }

                                // credentials rejected
                                val loginMessage: String = when (remoteSession.activity!!.loginResult.toInt()) {
                                    101 -> "The account name or password is invalid."
                                    102 -> "This Remote Control Account has been disabled."
                                    103 -> "This Account has Exceeded the Limit for the Maximum Number of Users.\n\nOther active remote users for this account will need to log out from the" +
                                            " C-more panel, or you will need to increase the maximum number of \"User Restrictions\" for this account in the project file Remote Access Setup."
                                    else -> ""
                                }
                                if (loginMessage.length > 0) {
                                    remoteSession.showDialog(loginMessage, "OK", "")
                                }

                                // A disabled account (102) or a full user limit (103) ends the
                                // session at once, whatever the attempt count.
                                if (remoteSession.activity!!.loginResult.toInt() == 102) {
                                    remoteSession.activity!!.loginResult = 0
                                    remoteSession.resetConnection()
                                    remoteSession.enableMenu(!app.wasConnected)
                                    remoteSession.state.workerState.setStopRequested(false)
                                    return
                                }
                                if (remoteSession.activity!!.loginResult.toInt() == 103) {
                                    remoteSession.activity!!.loginResult = 0
                                    remoteSession.resetConnection()
                                    remoteSession.enableMenu(!app.wasConnected)
                                    remoteSession.state.workerState.setStopRequested(false)
                                    return
                                }
                                // Wrong credentials (101) end the session after the allowed
                                // attempts: after 1 with auto-login, after 5 otherwise. Any other
                                // non-accepted code simply loops again.
                                if (loginAttempts >= maxLoginAttempts && remoteSession.activity!!.loginResult.toInt() == 101) {
                                    // Too many wrong attempts
                                    remoteSession.activity!!.loginResult = 0
                                    remoteSession.resetConnection()
                                    remoteSession.enableMenu(!app.wasConnected)
                                    remoteSession.state.workerState.setStopRequested(false)
                                    return
                                }
                                loginAttempts += 1
                            }
                        } else remoteSession.activity!!.loginResult = 1
                        // After login, message 17 goes to the UI, then a type 1 packet with
                        // sequence 3, and then the stored start header and body from state.
                        if (remoteSession.activity!!.loginResult.toInt() == 1) {
                            val readyMessage = remoteSession.activity!!.uiHandler.obtainMessage(17)
                            remoteSession.activity!!.uiHandler.sendMessage(readyMessage)
                            val packet = PacketBuilder()
                            packet.setSize(packet.capacity); packet.setType(1); packet.setSequenceId(3)
                            packet.setProtocol(if (remoteSession.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                            packet.setClientAddress(app.clientAddress); packet.setScreenTimeout(settings.screenTimeout); packet.setObjectTimeout(settings.objectTimeout); packet.setQuality(settings.quality)
                            if (remoteSession.encrypted) {
                                // In encrypted mode the start header also gets a CRC flag and
                                // checksum, and only payloadSize bytes of the body are sent.
                                packet.setCrcFlag(); packet.setChecksum(RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort())
                                remoteSession.sendEncrypted(remoteSession.state.channel, packet.buffer, packet.capacity.toInt())
                                remoteSession.state.startHeader.setCrcFlag()
                                remoteSession.state.startHeader.setChecksum(RemoteSession.computeCrc(remoteSession.state.startHeader.buffer, remoteSession.state.startHeader.capacity.toInt() - 2).toShort())
                                remoteSession.sendEncrypted(remoteSession.state.channel, remoteSession.state.startHeader.buffer, remoteSession.state.startHeader.capacity.toInt())
                                remoteSession.sendEncrypted(remoteSession.state.channel, remoteSession.state.startBody!!.buffer, remoteSession.state.startHeader.payloadSize)
                            } else {
                                RemoteSession.send(remoteSession.state.channel, packet.buffer)
                                RemoteSession.send(remoteSession.state.channel, remoteSession.state.startHeader.buffer)
                                RemoteSession.send(remoteSession.state.channel, remoteSession.state.startBody!!.buffer)
                            }

                            // Set until the first valid packet has been handled
                            var firstPacket: Int = 1

                            // Each pass reads one fixed-size packet. A short read, a stop or a CRC
                            // mismatch (flag bit 15 of the short at 60, CRC in the short at 62)
                            // falls through to closing the channel.
                            while (true) { // Regular loop
                                val received = remoteSession.state.workerState.isRunning() &&
                                        (if (remoteSession.encrypted) remoteSession.receiveEncrypted(remoteSession.state.channel, packet.buffer, packet.capacity.toInt(), settings.timeout)
                                        else remoteSession.receive(remoteSession.state.channel, packet.buffer, packet.capacity.toInt(), settings.timeout)) == packet.capacity.toInt()
                                val crcFailed = received && packet.buffer.getShort(60).toInt() and 32768 != 0 &&
                                        packet.buffer.getShort(62) != RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort()
                                if (received && !crcFailed) {
                                    // A packet whose length field is not the full capacity, or
                                    // whose int at 8 is non-zero, is skipped. It does not count as
                                    // the first valid packet.
                                    if (packet.buffer.getShort(0).toInt() != packet.capacity.toInt() || packet.buffer.getInt(8) != 0) continue
                                    // Byte 2 selects the handling: 5 is a data chunk, 10 a notice,
                                    // 8 a permission change and 99 a hidden flag in byte 31. Other
                                    // types are ignored but still count as received.
                                    when (packet.buffer.get(2).toInt()) {
                                        5 -> {
                                            val chunkState = remoteSession.state
                                            // The chunk of payloadSize bytes follows the header on
                                            // the same channel, and lamp 1 is lit only while it is
                                            // read.
                                            if (packet.payloadSize != 0) {
                                                val chunk = ByteBuffer.allocate(packet.payloadSize)
                                                chunk.order(ByteOrder.LITTLE_ENDIAN)
                                                remoteSession.setLamp(1, true, "")
                                                val chunkResult = if (remoteSession.encrypted) remoteSession.receiveEncrypted(chunkState.channel, chunk, chunk.limit(), settings.timeout)
                                                else remoteSession.receive(chunkState.channel, chunk, chunk.limit(), settings.timeout)
                                                remoteSession.setLamp(1, false, "")
                                                if (chunkResult == chunk.limit()) {
                                                    // A non-zero little-endian short in bytes 29-30 is
                                                    // stored as the screen number under
                                                    // screenNumberLock, which the UI thread can read at
                                                    // the same time.
                                                    val blockSize = (packet.buffer.get(29).toInt() and 0xff or ((packet.buffer.get(30).toInt() and 0xff) shl 8)).toShort()
                                                    if (blockSize.toInt() != 0) {
                                                        synchronized(chunkState.screenNumberLock) {
                                                            chunkState.screenNumber = blockSize
                                                        }
                                                    }
                                                    // Message 2 carries the int at 4 as arg1, the flags
                                                    // short at 60 as arg2 and the chunk bytes as obj. It
                                                    // is sent only when the chunk was read in full.
                                                    val dataMessage = remoteSession.activity!!.uiHandler.obtainMessage(2, packet.buffer.getInt(4), packet.buffer.getShort(60).toInt(), chunk.array())
                                                    remoteSession.activity!!.uiHandler.sendMessage(dataMessage)
                                                }
                                            }
                                        }
                                        10 -> remoteSession.handleNotice(remoteSession.state, packet)
                                        8 -> remoteSession.handlePermissionChange(remoteSession.state, packet)
                                        99 -> {
                                            remoteSession.activity!!.hidden = packet.buffer.get(31) != 0.toByte()
                                            remoteSession.applySettings()
                                        }
                                    }
                                    // The first valid packet, of any handled type, clears the
                                    // connecting view and the screen and enables the menu once.
                                    if (firstPacket != 0) {
                                        remoteSession.hideConnecting()
                                        remoteSession.clearScreen()
                                        remoteSession.enableMenu(true)
                                        firstPacket = 0
                                    }

                                    // Reading goes on unless loginResult has become 102, which
                                    // falls through to closing the channel.
                                    if (remoteSession.activity!!.loginResult.toInt() != 102) continue
                                }

                                if (remoteSession.state.channel != null) {
                                    remoteSession.closeChannel(remoteSession.state.channel)
                                    remoteSession.state.channel = null
                                }
                                if (remoteSession.state.workerState.isRunning()) {
                                    // A timeout flagged on the activity after a good login sets
                                    // errorCode 1018 and reconnects after the throttle above.
                                    if (remoteSession.activity!!.loginResult.toInt() == 1 && remoteSession.activity!!.timedOut) {
                                        remoteSession.state.errorCode = 1018.toShort()
                                        remoteSession.setStatusText("Panel Communication Timeout.", 2000L)
                                        break
                                    }
                                    if (remoteSession.activity!!.loginResult.toInt() == 102) {
                                        remoteSession.showDialog("This Remote Control Account has been disabled.", "OK", "")
                                        remoteSession.activity!!.loginResult = 0
                                        remoteSession.resetConnection()
                                        remoteSession.enableMenu(!app.wasConnected)
                                        remoteSession.state.workerState.setStopRequested(false)
                                        return
                                    }
                                }
                                // Any other loss of the link also breaks out and reconnects
                                // through the outer loop.
                                break
                            }
                        }
                        if (remoteSession.state.channel != null) {
                            remoteSession.closeChannel(remoteSession.state.channel)
                            remoteSession.state.channel = null
                        }
                        // If the worker is still running, the screen is reset before the outer
                        // loop reconnects.
                        if (remoteSession.state.workerState.isRunning()) { remoteSession.hideConnecting(); remoteSession.clearScreen() }
                        continue
                    }
                    if (remoteSession.state.channel != null) {
                        remoteSession.closeChannel(remoteSession.state.channel)
                        remoteSession.state.channel = null
                    }
                    // Reached when the protocol still mismatched, the version was too low or
                    // blockStatus was non-zero; the session ends.
                    remoteSession.showDialog("Firmware version and remote client version do not match.", "OK", "")
                    remoteSession.resetConnection()
                    remoteSession.enableMenu(!app.wasConnected)
                    remoteSession.state.workerState.setStopRequested(false)
                    return
                }
                // A handshake failure closes the channel, maps result to an error code and status
                // text, and the outer loop retries after the throttle.
                remoteSession.closeChannel(channel)
                remoteSession.handleError(remoteSession.state, result)
                val errorCode = remoteSession.state.errorCode.toInt()
                remoteSession.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
            } else { // connection failed
                if (!connectState.workerState.isRunning()) break // cancelled by user interaction
                // Only the first failed search asks Retry or Cancel; later failures set errorCode
                // 1018 and keep retrying.
                if (firstAttempt) {
                    remoteSession.hideConnecting()
                    if (remoteSession.showDialog("Cannot establish a connection.", "Retry", "Cancel") == 0) {
                        val newItem = String.format("%s:%d", if (2 < tokens.size) tokens[2] else "", app.panelPort)
                        if (remoteSession.state.workerState.isRunning()) {
                            remoteSession.activity!!.applyConnectionItem("")
                            remoteSession.resetConnection()
                        }
                        // args is filled before the DelayedCall is posted, since the call receives
                        // this thread 200 ms later. The break then ends this run.
                        args = arrayOfNulls<Any>(2)
                        (args as Array<Any?>)[0] = remoteSession.activity!!
                        (args as Array<Any?>)[1] = newItem
                        remoteSession.activity!!.uiHandler.postDelayed(DelayedCall(remoteSession, this, 8), 200L)
                        break
                    }
                    if (remoteSession.state.workerState.isRunning()) {
                        remoteSession.activity!!.applyConnectionItem("")
                        remoteSession.resetConnection()
                    }
                    break
                }
                remoteSession.state.errorCode = 1018.toShort()
                remoteSession.setStatusText("Panel Communication Timeout.", 2000L)
            }
        }
        // Shared cleanup for every break out of the outer loop; early returns repeat the same two
        // calls themselves.
        remoteSession.enableMenu(!app.wasConnected)
        remoteSession.state.workerState.setStopRequested(false)
    }
}
