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
    @JvmField val mode: Int
    @JvmField var session: Any?
    lateinit var args: Any
    @JvmField var mainActivity: MainActivity? = null

    /* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
    override fun run() {
        when (mode) {
            0 -> run1Main()
            else -> run2Unlock()
        }
    }

    constructor() {
        mode = 0
        session = null
    }

    constructor(session: RemoteSession?) {
        mode = 1
        this.session = session
    }

    private fun run1Main() {
        Looper.prepare()
        session = ActivityHandler(this, Looper.myLooper()!!, 3)
        Looper.loop()
    }

    private fun run2Unlock() {
        val session2 = session as RemoteSession
        val mApplication = session2.activity!!.application as MyApplication
        session2.state.workerState.setStopRequested(true)
        val settings = mApplication.settings
        mApplication.panelPort = settings.port
        // The connection entry is tab separated; trailing empty fields are dropped
        var tokens: Array<String> = session2.activity!!.connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (tokens.size >= 4) {
            val portText = if (3 < tokens.size) tokens[3] else ""
            mApplication.panelPort = if (portText.isEmpty()) settings.port else Integer.parseInt(portText)
        }

        session2.state.firstAttempt = true
        val idApplication = session2.activity!!.application as MyApplication
        val idBytes = session2.idBytes
        idBytes.fill(0)
        val clientAddress = idApplication.clientAddress
        idBytes[0] = (clientAddress and 255).toByte()
        idBytes[1] = (clientAddress and 65535 shr 8 and 255).toByte()
        idBytes[2] = (clientAddress shr 16 and 255).toByte()
        idBytes[3] = (clientAddress shr 16 and 65535 shr 8 and 255).toByte()

        var lastSearchTime: Long = 0
        while (session2.state.workerState.isRunning()) { // Repeat until cancelled
            if (session2.state.firstAttempt) {
                session2.setStatusText("", 0L)
                // Wait until the UI thread has handled the message
                val latch = CountDownLatch(1)
                val closeMessage = session2.activity!!.uiHandler.obtainMessage(9, 0, 0, latch)
                session2.activity!!.uiHandler.sendMessage(closeMessage)
                try { latch.await() } catch (e: InterruptedException) {}
                session2.enableControls(false)
            } else {
                session2.activity!!.connected = false
                val activity = session2.activity!!
                if (activity.paused) { activity.paused = false; activity.refreshUiSync() }
                session2.activity!!.loginResult = 0
                session2.enableControls(true)
            }
            if (session2.state.errorCode.toInt() != 0) { // if previous connection error,
                if (System.currentTimeMillis() - lastSearchTime < 10000L) {
                    try { sleep(500L) } catch (e: InterruptedException) {} // Wait a moment
                    continue
                }
                // Wait for the network before trying again
                if (!mApplication.isNetworkReady(mApplication.network) || mApplication.pendingTask != null) {
                    try { sleep(3000L) } catch (e: InterruptedException) {} // Wait a moment.
                    continue
                }
            }
            session2.enableControls(false)
            val searchMessage = session2.activity!!.uiHandler.obtainMessage(15, 0, 0)
            session2.activity!!.uiHandler.sendMessage(searchMessage)
            val panelIP = session2.state.panelAddress
            val port = mApplication.panelPort
            val timeoutMS = settings.timeout
            val startSearchTime = System.currentTimeMillis()
            var channel: SocketChannel? = null
            while (true) {
                if (System.currentTimeMillis() - startSearchTime >= timeoutMS || !session2.state.workerState.isRunning()) {
                    channel = null
                    break
                }
                try {
                    // The panel address is kept as an int, most significant byte first
                    val address = String.format("%d.%d.%d.%d",
                        (panelIP shr 16 and 65535 shr 8 and 255).toShort(), (panelIP shr 16 and 255).toShort(),
                        (panelIP and 65535 shr 8 and 255).toShort(), (panelIP and 255).toShort())
                    channel = SocketChannel.open()
                    session2.pendingChannel = channel
                    val connected = channel.connect(InetSocketAddress(address, port))
                    session2.pendingChannel = null
                    if (connected) {
                        session2.activity!!.socketConnected = true
                        break
                    }
                    session2.closeChannel(channel) // close it.
                    channel = null
                } catch (e: Exception) {
                    session2.pendingChannel = null
                    if (channel != null) session2.closeChannel(channel)
                    channel = null
                }
            }
            lastSearchTime = System.currentTimeMillis()

            val connectState = session2.state
            val connectFail: Boolean = connectState.firstAttempt
            connectState.firstAttempt = false
            if (channel != null) { // connected.
                if (!connectState.workerState.isRunning()) { session2.closeChannel(channel); break } // cancelled by user interaction

                session2.activity!!.startTime = System.currentTimeMillis()

                val sessionApplication = session2.activity!!.application as MyApplication
                val mSettings = sessionApplication.settings
                val oldCredArrayState = session2.activity!!.ezVerType
                var result = -1

                while (true) {
                    session2.unlockRetry = false
                    session2.panelVersion = 0
                    sessionApplication.panelName = ""
                    session2.blockStatus = 0

                    val myBuffer = ByteBuffer.allocate(64)
                    myBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until myBuffer.limit()) myBuffer.put(i, 0)
                    myBuffer.putShort(0, myBuffer.limit().toShort())
                    myBuffer.put(2, 0x0D)
                    myBuffer.putInt(4, 1)
                    myBuffer.putInt(12, if (session2.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                    myBuffer.putInt(16, sessionApplication.clientAddress)
                    myBuffer.putInt(24, mSettings.screenTimeout)
                    myBuffer.putInt(32, mSettings.objectTimeout)
                    myBuffer.put(28, mSettings.quality)
                    if (RemoteSession.send(channel, myBuffer) != myBuffer.limit().toShort().toInt()) { result = -1; break }

                    session2.setReadState(channel, false)
                    val unlockBuffer = ByteBuffer.allocate(152)
                    unlockBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    for (i in 0 until unlockBuffer.limit()) unlockBuffer.put(i, 0) // clear buffer
                    result = session2.receive(channel, unlockBuffer, unlockBuffer.limit().toShort().toInt(), mSettings.timeout)
                    session2.setReadState(channel, true)
                    if (result != unlockBuffer.limit().toShort().toInt()) { result = -1; break }

                    session2.unlockRetry = unlockBuffer.getInt(0) and 0x00000001 != 0
                    val crcExist: Boolean = unlockBuffer.getShort(148).toInt() and 32768 != 0
                    if (crcExist && RemoteSession.computeCrc(unlockBuffer, unlockBuffer.limit().toShort() - 2) != unlockBuffer.getShort(150).toInt()) result = -1002
                    if (result < 0) break
                    if (session2.unlockRetry && oldCredArrayState == session2.activity!!.ezVerType) {
                        // Switch to the other protocol and ask again
                        session2.activity!!.ezVerType++
                        if (session2.activity!!.ezVerType > 1) session2.activity!!.ezVerType = 0
                        continue
                    }
                    session2.panelVersion = unlockBuffer.getInt(4)
                    var i = 0
                    val errorMsg = ByteArray(80)
                    while (i < 80) {
                        errorMsg[i] = unlockBuffer.get(8 + i)
                        if (errorMsg[i].toInt() == 0) break
                        i++
                    }
                    sessionApplication.panelName = if (i == 0) "" else String(errorMsg, 0, i, Charsets.UTF_8) // i is the length of the zero-terminated name
                    session2.blockStatus = unlockBuffer.getInt(88)
                    session2.waitStatus = unlockBuffer.getInt(96)
                    session2.encrypted = crcExist

                    break
                }

                if (result >= 0) {
                    val title: String = String.format("%s - %s",
                        session2.activity!!.resources.getString(R.string.app_name),
                        mApplication.panelName)
                    session2.activity!!.setTitleText(title)
                    session2.state.channel = channel
                    session2.state.errorCode = 0.toShort()
                    session2.setStatusText("", 0L)

                    if (!session2.state.workerState.isRunning()) {
                        session2.enableControls(!mApplication.wasConnected)
                        session2.state.workerState.setStopRequested(false)
                        return
                    }

                    session2.activity!!.connected = true
                    val activity = session2.activity!!
                    if (activity.paused) { activity.paused = false; activity.refreshUiSync() }
                    session2.activity!!.loginResult = 0
                    session2.activity!!.lastTime = System.currentTimeMillis()

                    if (!session2.unlockRetry && session2.panelVersion >= 38338560 && session2.blockStatus == 0) {

                        if (!session2.encrypted && !settings.allowUnencrypted) {
                            session2.showDialog("The detected panel does not have firmware that supports encrypted connections.\n\nTo continue, you may change the settings in the Remote HMI App>Setup to \"Allow Unencrypted Connections\" or update the Panel firmware to 6.60 or later (Recommended).\n\nNOTE: The C-more EA7 Series Panels do not support encrypted connections.", "OK", "")
                            session2.resetConnection()
                            session2.enableControls(!mApplication.wasConnected)
                            session2.state.workerState.setStopRequested(false)
                            return
                        }

                        // Store the reported panel name in the matching favorite
                        val favoriteCount = mApplication.favorites.size
                        for (i in 0 until favoriteCount) {
                            val entry = mApplication.favorites[i] as MutableMap<String, String>
                            if (NetUtils.parseIpAddress(entry["IPAddress"]!! as String, null) == session2.state.panelAddress) {
                                entry["PanelName"] = mApplication.panelName
                                mApplication.favorites[i] = entry
                                break
                            }
                        }

                        tokens = session2.activity!!.connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val loginMode: Int
                        if (tokens.size >= 7) {
                            val autoLogin = if (6 < tokens.size) tokens[6] else ""
                            if (if (autoLogin.isEmpty()) false else autoLogin.toBoolean()) {
                                mApplication.userName = if (4 < tokens.size) tokens[4] else ""
                                mApplication.password = if (5 < tokens.size) tokens[5] else ""
                                loginMode = 1
                            } else {
                                loginMode = 5
                            }
                        } else {
                            loginMode = 5
                        }

                        if (session2.encrypted && session2.createCommonKey(session2.state) < 0) {
                            session2.showDialog("Common key creation failed.", "OK", "")
                            session2.resetConnection()
                            session2.enableControls(!mApplication.wasConnected)
                            session2.state.workerState.setStopRequested(false)
                            return
                        }

                        if (session2.panelVersion >= 35258368) {
                            var defaultName = mApplication.userName
                            if (session2.encrypted && session2.waitStatus > 0) {
                                session2.showDialog("Unable to connect at this time.\nPlease operate after a while.", "OK", "")
                                session2.resetConnection()
                                session2.enableControls(!mApplication.wasConnected)
                                session2.state.workerState.setStopRequested(false)
                                return
                            }
                            var unlockCount = 1
                            while (session2.state.workerState.isRunning()) {
                                val loginLevel = shortArrayOf(0)
                                val ch: SocketChannel? = session2.state.channel
                                // Ask the panel for the required login level and the current settings
                                val result2: Int = if (ch != null) run levelRequest@{
                                    val levelApplication = session2.activity!!.application as MyApplication
                                    val levelSettings = levelApplication.settings
                                    val myBuffer = ByteBuffer.allocate(16)
                                    myBuffer.order(ByteOrder.LITTLE_ENDIAN)
                                    val packet = PacketBuilder()
                                    packet.setSize(packet.capacity)
                                    packet.setType(0x0C)
                                    packet.setSequenceId(1)
                                    packet.setProtocol(if (session2.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                                    packet.setClientAddress(levelApplication.clientAddress)
                                    packet.setScreenTimeout(levelSettings.screenTimeout)
                                    packet.setObjectTimeout(levelSettings.objectTimeout)
                                    packet.setQuality(levelSettings.quality)
                                    if (session2.encrypted) {
                                        packet.setCrcFlag()
                                        packet.setChecksum(RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort())
                                        if (session2.sendEncrypted(ch, packet.buffer, packet.capacity.toInt()) != packet.capacity.toInt() ||
                                            session2.receiveEncrypted(ch, myBuffer, myBuffer.limit(), levelSettings.timeout) != myBuffer.limit()) {
                                            return@levelRequest -1
                                        }
                                        if (myBuffer.getShort(12).toInt() and 32768 != 0) {
                                            val crc = (myBuffer.get(14).toInt() and 0xff or ((myBuffer.get(15).toInt() and 0xff) shl 8)).toShort()
                                            if (RemoteSession.computeCrc(myBuffer, myBuffer.limit() - 2) != crc.toInt()) return@levelRequest -1002
                                        }
                                        loginLevel[0] = myBuffer.get(10).toShort()
                                    } else {
                                        if (RemoteSession.send(ch, packet.buffer) != packet.capacity.toInt() ||
                                            session2.receive(ch, myBuffer, myBuffer.limit(), levelSettings.timeout) != myBuffer.limit()) {
                                            return@levelRequest -1
                                        }
                                        loginLevel[0] = myBuffer.get(0).toShort()
                                    }
                                    levelSettings.quality = myBuffer.get(1)
                                    levelSettings.screenTimeout = myBuffer.getInt(2)
                                    session2.activity!!.paused = myBuffer.get(4) != 0.toByte()
                                    val screenActivity = session2.activity!!
                                    val screenOn: Boolean = myBuffer.get(5) != 0.toByte()
                                    if (screenActivity.screenOn != screenOn) { screenActivity.screenOn = screenOn; screenActivity.refreshUiSync() }
                                    levelSettings.objectTimeout = myBuffer.getInt(6)
                                    session2.applySettings()
                                    0
                                } else -1

                                if (result2 < 0) {
                                    session2.handleError(session2.state, result2)
                                    val errorCode = session2.state.errorCode.toInt()
                                    session2.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
                                    break
                                }
                                val password: String
                                if (loginLevel[0].toInt() == 0) { // no credential required
                                    password = ""
                                    defaultName = ""
                                } else if ((loginMode != 5 || !mApplication.restored) && loginMode != 1) {
                                    // Ask the user for the credentials and wait for the answer
                                    session2.disableInput()
                                    val promptActivity = session2.activity
                                    val handoff = SessionHolder(promptActivity, session2.state)
                                    handoff.text1 = defaultName
                                    handoff.text2 = ""
                                    handoff.counter = 0
                                    val handler = promptActivity!!.uiHandler
                                    val promptMessage = handler.obtainMessage(6, 0, 0, handoff)
                                    handler.sendMessage(promptMessage)
                                    while (true) {
                                        if (!handoff.owner!!.workerState.isRunning() || handoff.counter != 0) break
                                        try { sleep(10L) } catch (e: InterruptedException) {}
                                    }

                                    val currentStatus: Int = handoff.counter
                                    if (session2.state.workerState.isRunning()) {
                                        try { sleep(300L) } catch (ignored: InterruptedException) {}
                                    }
                                    if (!session2.state.workerState.isRunning() || currentStatus == 2) {
                                        session2.activity!!.loginResult = 0 // cancelled by user interaction
                                        session2.resetConnection()
                                        session2.enableControls(!mApplication.wasConnected)
                                        session2.state.workerState.setStopRequested(false)
                                        return
                                    }

                                    defaultName = handoff.text1
                                    password = handoff.text2
                                    session2.enableInput()
                                } else {
                                    password = mApplication.password
                                }
                                session2.activity!!.lastTime = System.currentTimeMillis()

                                val unlockResult = session2.unlockCredential(session2.state.channel, defaultName, password, loginLevel[0])
                                if (unlockResult < 0) {
                                    session2.handleError(session2.state, unlockResult)
                                    val errorCode = session2.state.errorCode.toInt()
                                    session2.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
                                    break
                                }

                                // credentials accepted
                                if (session2.activity!!.loginResult.toInt() == 1) {
                                    mApplication.userName = defaultName
                                    mApplication.password = password
                                    break
                                }

                                // credentials rejected
                                val loginCancelOrRetry: String = when (session2.activity!!.loginResult.toInt()) {
                                    101 -> "The account name or password is invalid."
                                    102 -> "This Remote Control Account has been disabled."
                                    103 -> "This Account has Exceeded the Limit for the Maximum Number of Users.\n\nOther active remote users for this account will need to log out from the" +
                                            " C-more panel, or you will need to increase the maximum number of \"User Restrictions\" for this account in the project file Remote Access Setup."
                                    else -> ""
                                }
                                if (loginCancelOrRetry.length > 0) {
                                    session2.showDialog(loginCancelOrRetry, "OK", "")
                                }

                                if (session2.activity!!.loginResult.toInt() == 102) {
                                    session2.activity!!.loginResult = 0
                                    session2.resetConnection()
                                    session2.enableControls(!mApplication.wasConnected)
                                    session2.state.workerState.setStopRequested(false)
                                    return
                                }
                                if (session2.activity!!.loginResult.toInt() == 103) {
                                    session2.activity!!.loginResult = 0
                                    session2.resetConnection()
                                    session2.enableControls(!mApplication.wasConnected)
                                    session2.state.workerState.setStopRequested(false)
                                    return
                                }
                                if (unlockCount >= loginMode && session2.activity!!.loginResult.toInt() == 101) {
                                    // Too many wrong attempts
                                    session2.activity!!.loginResult = 0
                                    session2.resetConnection()
                                    session2.enableControls(!mApplication.wasConnected)
                                    session2.state.workerState.setStopRequested(false)
                                    return
                                }
                                unlockCount += 1
                            }
                        } else session2.activity!!.loginResult = 1
                        if (session2.activity!!.loginResult.toInt() == 1) {
                            val readyMessage = session2.activity!!.uiHandler.obtainMessage(17)
                            session2.activity!!.uiHandler.sendMessage(readyMessage)
                            val packet = PacketBuilder()
                            packet.setSize(packet.capacity); packet.setType(1); packet.setSequenceId(3)
                            packet.setProtocol(if (session2.activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
                            packet.setClientAddress(mApplication.clientAddress); packet.setScreenTimeout(settings.screenTimeout); packet.setObjectTimeout(settings.objectTimeout); packet.setQuality(settings.quality)
                            if (session2.encrypted) {
                                packet.setCrcFlag(); packet.setChecksum(RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort())
                                session2.sendEncrypted(session2.state.channel, packet.buffer, packet.capacity.toInt())
                                session2.state.startHeader.setCrcFlag()
                                session2.state.startHeader.setChecksum(RemoteSession.computeCrc(session2.state.startHeader.buffer, session2.state.startHeader.capacity.toInt() - 2).toShort())
                                session2.sendEncrypted(session2.state.channel, session2.state.startHeader.buffer, session2.state.startHeader.capacity.toInt())
                                session2.sendEncrypted(session2.state.channel, session2.state.startBody!!.buffer, session2.state.startHeader.payloadSize)
                            } else {
                                RemoteSession.send(session2.state.channel, packet.buffer)
                                RemoteSession.send(session2.state.channel, session2.state.startHeader.buffer)
                                RemoteSession.send(session2.state.channel, session2.state.startBody!!.buffer)
                            }

                            // Set until the first valid packet has been handled
                            var nFALServiceCallback: Int = 1

                            while (true) { // Regular loop
                                val received = session2.state.workerState.isRunning() &&
                                        (if (session2.encrypted) session2.receiveEncrypted(session2.state.channel, packet.buffer, packet.capacity.toInt(), settings.timeout)
                                        else session2.receive(session2.state.channel, packet.buffer, packet.capacity.toInt(), settings.timeout)) == packet.capacity.toInt()
                                val crcFailed = received && packet.buffer.getShort(60).toInt() and 32768 != 0 &&
                                        packet.buffer.getShort(62) != RemoteSession.computeCrc(packet.buffer, packet.capacity.toInt() - 2).toShort()
                                if (received && !crcFailed) {
                                    if (packet.buffer.getShort(0).toInt() != packet.capacity.toInt() || packet.buffer.getInt(8) != 0) continue
                                    when (packet.buffer.get(2).toInt()) {
                                        5 -> {
                                            val chunkState = session2.state
                                            if (packet.payloadSize != 0) {
                                                val chunkApplication = session2.activity!!.application as MyApplication
                                                val chunk = ByteBuffer.allocate(packet.payloadSize)
                                                chunk.order(ByteOrder.LITTLE_ENDIAN)
                                                session2.showProgress(1, true, "")
                                                val chunkResult = if (session2.encrypted) session2.receiveEncrypted(chunkState.channel, chunk, chunk.limit(), chunkApplication.settings.timeout)
                                                else session2.receive(chunkState.channel, chunk, chunk.limit(), chunkApplication.settings.timeout)
                                                session2.showProgress(1, false, "")
                                                if (chunkResult == chunk.limit()) {
                                                    val blockSize = (packet.buffer.get(29).toInt() and 0xff or ((packet.buffer.get(30).toInt() and 0xff) shl 8)).toShort()
                                                    if (blockSize.toInt() != 0) {
                                                        synchronized(chunkState.screenNumberLock) {
                                                            chunkState.screenNumber = blockSize
                                                        }
                                                    }
                                                    packet.buffer.get(3)
                                                    val dataMessage = session2.activity!!.uiHandler.obtainMessage(2, packet.buffer.getInt(4), packet.buffer.getShort(60).toInt(), chunk.array())
                                                    session2.activity!!.uiHandler.sendMessage(dataMessage)
                                                }
                                            }
                                        }
                                        10 -> session2.handleNotice(session2.state, packet)
                                        8 -> session2.handleUpdate(session2.state, packet)
                                        99 -> {
                                            session2.activity!!.hidden = packet.buffer.get(31) != 0.toByte()
                                            session2.applySettings()
                                        }
                                    }
                                    if (nFALServiceCallback != 0) {
                                        session2.disableInput()
                                        session2.clearScreen()
                                        session2.enableControls(true)
                                        nFALServiceCallback = 0
                                    }

                                    if (session2.activity!!.loginResult.toInt() != 102) continue
                                }

                                if (session2.state.channel != null) {
                                    session2.closeChannel(session2.state.channel)
                                    session2.state.channel = null
                                }
                                if (session2.state.workerState.isRunning()) {
                                    if (session2.activity!!.loginResult.toInt() == 1 && session2.activity!!.timedOut) {
                                        session2.state.errorCode = 1018.toShort()
                                        session2.setStatusText("Panel Communication Timeout.", 2000L)
                                        break
                                    }
                                    if (session2.activity!!.loginResult.toInt() == 102) {
                                        session2.showDialog("This Remote Control Account has been disabled.", "OK", "")
                                        session2.activity!!.loginResult = 0
                                        session2.resetConnection()
                                        session2.enableControls(!mApplication.wasConnected)
                                        session2.state.workerState.setStopRequested(false)
                                        return
                                    }
                                }
                                break
                            }
                        }
                        if (session2.state.channel != null) {
                            session2.closeChannel(session2.state.channel)
                            session2.state.channel = null
                        }
                        if (session2.state.workerState.isRunning()) { session2.disableInput(); session2.clearScreen() }
                        continue
                    }
                    if (session2.state.channel != null) {
                        session2.closeChannel(session2.state.channel)
                        session2.state.channel = null
                    }
                    session2.showDialog("Firmware version and remote client version do not match.", "OK", "")
                    session2.resetConnection()
                    session2.enableControls(!mApplication.wasConnected)
                    session2.state.workerState.setStopRequested(false)
                    return
                }
                session2.closeChannel(channel)
                session2.handleError(session2.state, result)
                val errorCode = session2.state.errorCode.toInt()
                session2.setStatusText((if (errorCode == 1021) "This panel is not supported." else if (errorCode == 1022) "CRC does not match." else "Panel Communication Timeout."), 2000L)
            } else { // connection failed
                if (!connectState.workerState.isRunning()) break // cancelled by user interaction
                if (connectFail) {
                    session2.disableInput()
                    if (session2.showDialog("Cannot establish a connection.", "Retry", "Cancel") == 0) {
                        val newItem = String.format("%s:%d", if (2 < tokens.size) tokens[2] else "", mApplication.panelPort)
                        if (session2.state.workerState.isRunning()) {
                            session2.activity!!.applyConnectionItem("")
                            session2.resetConnection()
                        }
                        args = arrayOfNulls<Any>(2)
                        (args as Array<Any?>)[0] = session2.activity!!
                        (args as Array<Any?>)[1] = newItem
                        session2.activity!!.uiHandler.postDelayed(DelayedCall(session2, this, 8), 200L)
                        break
                    }
                    if (session2.state.workerState.isRunning()) {
                        session2.activity!!.applyConnectionItem("")
                        session2.resetConnection()
                    }
                    break
                }
                session2.state.errorCode = 1018.toShort()
                session2.setStatusText("Panel Communication Timeout.", 2000L)
            }
        }
        session2.enableControls(!mApplication.wasConnected)
        session2.state.workerState.setStopRequested(false)
    }
}
