package app.browse

import android.media.MediaPlayer
import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Timer
import java.util.concurrent.CountDownLatch

/**
 * The connection session of one MainActivity. ConnectionThread runs the connect, login and
 * receive loop on it, ActivityHandler (messages 1000-1005) and PeriodicTask call it from their
 * own threads, and it reaches the UI only through the activity's uiHandler (RetryHandler), using
 * that handler's message numbers.
 */
class RemoteSession(var activity: MainActivity?) {
    // Replaced by message 1003 for every new connection.
    var state: ConnectionState = ConnectionState()
    /**
     * When set, every packet goes through the AES streams and carries a header CRC.
     */
    var encrypted = false
    var protocolMismatch = false
    var panelVersion = 0
    var blockStatus = 0
    var waitStatus = 0

    // Client IPv4 in bytes 0-3 (filled by ConnectionThread), the rest zero; the client's part of
    // the common key exchange.
    val idBytes = ByteArray(16)

    // The channel of a connect() in progress, so that a stop can close it.
    @Volatile
    var pendingChannel: SocketChannel? = null
    var mediaPlayer: MediaPlayer? = null
    /**
     * The 16-char key of both streams. It must be filled before createCommonKey.
     */
    val passKey = CharArray(16)
    var timer: Timer? = null

    // AES-128-CTR state of each direction, set up by createCommonKey.
    private val sendContext = AesCtrContext()
    private val receiveContext = AesCtrContext()

    companion object {
        // Shown by showTips when the stream is resumed and no image is there yet.
        private const val TIPS_TEXT = "Waiting for the panel screen..."

        /**
         * Writes the buffer from position 0 to its limit. Returns the bytes written, or -1 with no
         * channel or on an error.
         */
        @JvmStatic
        fun send(ch: SocketChannel?, buf: ByteBuffer): Int {
            if (ch == null) return -1
            // A duplicate from position 0, so the caller's position and limit stay untouched and
            // the whole buffer up to its limit is sent.
            val out = buf.duplicate()
            out.position(0)
            var written = 0
            try {
                while (out.hasRemaining()) {
                    val n = ch.write(out)
                    if (n < 0) return -1
                    // A non-blocking channel may take nothing while its send buffer is full
                    if (n == 0) Thread.yield()
                    written += n
                }
            } catch (e: Exception) {
                return -1
            }
            return written
        }

        /**
         * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final
         * XOR) over the absolute bytes 0 until len. The result is sign-extended, because callers
         * compare it with getShort(..).toInt().
         */
        @JvmStatic
        fun computeCrc(buf: ByteBuffer, len: Int): Int {
            // Check value: the nine ASCII bytes "123456789" give 0x29B1.
            var crc = 0xFFFF
            for (i in 0 until len) {
                crc = crc xor ((buf.get(i).toInt() and 0xff) shl 8)
                for (bit in 0 until 8) {
                    crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                }
                crc = crc and 0xFFFF
            }
            // Sign extension: 0xFFFF returns -1 and 0x8000 returns -32768.
            return crc.toShort().toInt()
        }
    }

    /**
     * Reads exactly len bytes into buf from index 0, waiting at most timeoutMs in all (0 waits
     * without limit). Returns len, or -1 on end of stream, error or timeout. Success refreshes
     * the activity's lastReceiveTime, which the 30 s watchdog of PeriodicTask checks; a failure
     * marks timedOut when the time ran out or the watchdog closed the channel.
     */
    fun receive(ch: SocketChannel?, buf: ByteBuffer, len: Int, timeoutMs: Int): Int {
        if (ch == null) return -1
        // With timeoutMs 0 the deadline is ignored, because every check also requires timeoutMs >
        // 0.
        val deadline = System.currentTimeMillis() + timeoutMs
        var done = 0
        var expired = false
        var selector: Selector? = null
        try {
            while (done < len) {
                val left = deadline - System.currentTimeMillis()
                if (timeoutMs > 0 && left <= 0) {
                    expired = true
                    break
                }
                val n: Int
                if (ch.isBlocking) {
                    // left is at least 1 here. A socket timeout of 0 would mean waiting forever.
                    ch.socket().soTimeout = if (timeoutMs > 0) left.toInt() else 0
                    // Blocking reads use the backing array, so buf must be array-backed (heap),
                    // not direct.
                    n = ch.socket().getInputStream().read(buf.array(), buf.arrayOffset() + done, len - done)
                } else {
                    if (selector == null) {
                        // Opened once per call and closed in finally. Registering needs the
                        // channel in non-blocking mode.
                        selector = Selector.open()
                        ch.register(selector, SelectionKey.OP_READ)
                    }
                    // No ready key, for example on a wakeup: the loop goes back and checks the
                    // deadline.
                    if (selector!!.select(if (timeoutMs > 0) left else 0L) == 0) continue
                    selector!!.selectedKeys().clear()
                    val view = buf.duplicate()
                    // Limit len stops the read from filling past len, and position done appends
                    // after a partial read.
                    view.limit(len)
                    view.position(done)
                    n = ch.read(view)
                }
                // End of stream: done stays short of len, so the call returns -1.
                if (n < 0) break
                done += n
            }
        } catch (e: SocketTimeoutException) {
            expired = true
        } catch (e: Exception) {
        } finally {
            try { selector?.close() } catch (e: IOException) {}
        }
        val now = System.currentTimeMillis()
        val act = activity
        if (done == len) {
            if (act != null) {
                act.lastReceiveTime = now
                act.timedOut = false
            }
            return len
        }
        // A channel closed by the watchdog raises a plain exception, not a timeout. The 30 s
        // silence check still marks timedOut.
        if (act != null) act.timedOut = expired || now - act.lastReceiveTime > 30000L
        return -1
    }

    /**
     * receive, then decrypts the len bytes in place with the receive stream.
     */
    fun receiveEncrypted(ch: SocketChannel?, buf: ByteBuffer, len: Int, timeoutMs: Int): Int {
        val result = receive(ch, buf, len, timeoutMs)
        // Only a complete read is decrypted and advances the receive counter.
        if (result == len) crypt(receiveContext, buf, buf, len)
        return result
    }

    /**
     * Encrypts a copy of the first len bytes with the send stream and writes it. Encrypting and
     * writing happen under one lock, so the stream stays in step when two threads send.
     */
    fun sendEncrypted(ch: SocketChannel?, buf: ByteBuffer, len: Int): Int {
        synchronized(sendContext) {
            // A new buffer, so the caller's plaintext is not overwritten.
            val out = ByteBuffer.allocate(len)
            crypt(sendContext, buf, out, len)
            return send(ch, out)
        }
    }

    // Runs the first len bytes of from through the stream of context into to (which may be from).
    private fun crypt(context: AesCtrContext, from: ByteBuffer, to: ByteBuffer, len: Int) {
        // Absolute reads from index 0 ignore the buffer's position. The mask keeps each signed
        // byte within 0-255.
        val data = CharArray(len) { (from.get(it).toInt() and 0xff).toChar() }
        NetUtils.ctrProcess(context, data, len)
        for (i in 0 until len) to.put(i, data[i].code.toByte())
    }

    /**
     * false before the timed hello read, true afterwards (blocking reads with a socket timeout).
     */
    fun setReadState(ch: SocketChannel, flag: Boolean) {
        try {
            ch.configureBlocking(flag)
        } catch (e: IOException) {
        }
    }

    fun closeChannel(ch: SocketChannel?) {
        try {
            ch?.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Message 7: shows the text in the tips view ("" hides it), then keeps it up for holdMs.
     */
    fun setStatusText(text: String, holdMs: Long) {
        val latch = CountDownLatch(1)
        val handler = activity!!.uiHandler
        // The handler counts down the latch. Calling this on the handler's own thread would wait
        // forever.
        handler.sendMessage(handler.obtainMessage(7, arrayOf<Any>(text, latch)))
        try { latch.await() } catch (e: InterruptedException) {}
        if (holdMs > 0) {
            try { Thread.sleep(holdMs) } catch (e: InterruptedException) {}
        }
    }

    /**
     * Message 11: true enables the menu (idle), false marks the session busy. A true from outside
     * the session's worker thread is the stop path (messages 1001 and 1005): it also closes a
     * connect in progress and cancels the 1 s timer.
     */
    fun enableMenu(b: Boolean) {
        if (b && Thread.currentThread() !== state.workerState.getWorkerThread()) {
            closeChannel(pendingChannel)
            // Cancelled and cleared under the session lock, so later callers find timer null.
            synchronized(this) {
                timer?.cancel()
                timer = null
            }
        }
        val latch = CountDownLatch(1)
        val handler = activity!!.uiHandler
        handler.sendMessage(handler.obtainMessage(11, arrayOf<Any>(b, latch)))
        try { latch.await() } catch (e: InterruptedException) {}
    }

    // Message 10: hides the connecting indicator.
    fun hideConnecting() {
        sendAndWait(10, 0)
    }

    // Message 9: shows the connecting indicator again.
    fun showConnecting() {
        sendAndWait(9, 0)
    }

    // Message 3: clears the shown image.
    fun clearScreen() {
        sendAndWait(3, 0)
    }

    // Message 7 with "": hides the tips over the image.
    fun showImage() {
        setStatusText("", 0L)
    }

    // Message 7 with the tips text.
    fun showTips() {
        setStatusText(TIPS_TEXT, 0L)
    }

    /**
     * Message 8: a message box with one button (neg "") or two. Waits for the answer: 0 positive,
     * 1 negative or cancelled. A box that could not be shown answers like a dismissed one.
     */
    fun showDialog(msg: String, pos: String, neg: String): Int {
        val result = IntArray(1)
        result[0] = -1
        val params = arrayOf<Any?>(msg, pos, neg, result)
        val handler = activity!!.uiHandler
        handler.sendMessage(handler.obtainMessage(8, params))
        // Polls instead of awaiting, so a session that stops running stops waiting.
        while (result[0] < 0 && state.workerState.isRunning()) {
            try { Thread.sleep(10L) } catch (e: InterruptedException) {}
        }
        // Stopped while the box was open: a two-button box answers 1, a one-button box 0.
        if (result[0] < 0) return if (neg.isNotEmpty()) 1 else 0
        return result[0]
    }

    // Message 12: the UI stops the connection if it is still marked connected. The session's
    // channel is closed first, so a refused or ended handshake leaves no socket open.
    fun resetConnection() {
        // Closed before message 12 is sent, so the UI never sees a still-open channel.
        closeChannel(state.getChannel())
        state.setChannel(null)
        val handler = activity!!.uiHandler
        handler.sendMessage(handler.obtainMessage(12))
    }

    // Message 16: lamp 1 receive, 2 send; tag "Force" skips the 100 ms hold.
    fun setLamp(lamp: Int, on: Boolean, tag: String) {
        val handler = activity!!.uiHandler
        handler.sendMessage(handler.obtainMessage(16, lamp, if (on) 1 else 0, tag))
    }

    /**
     * Turns a negative result into the error code the caller shows: -1002 (CRC) 1022, -1021 (an
     * answer this client does not know) 1021, anything else 1018 (timeout).
     */
    fun handleError(state: ConnectionState, result: Int) {
        state.errorCode = (when (result) {
            -1002 -> 1022
            -1021 -> 1021
            else -> 1018
        }).toShort()
    }

    /**
     * Common key: sends idBytes (16 bytes, clear) and reads the panel's 16-byte nonce (clear).
     * Both directions use AES-128-CTR keyed with passKey: panel to client counts from the nonce,
     * client to panel from nonce XOR idBytes with the top bit of byte 0 flipped, so the two key
     * streams never overlap. Returns 0, or -1 when the exchange fails.
     */
    fun createCommonKey(state: ConnectionState): Int {
        val ch = state.getChannel() ?: return -1
        val settings = (activity!!.application as MyApplication).settings
        // The nonce is read only after the whole id has been sent.
        if (send(ch, ByteBuffer.wrap(idBytes.copyOf())) != idBytes.size) return -1
        val nonce = ByteBuffer.allocate(16)
        if (receive(ch, nonce, nonce.limit(), settings.timeout) != nonce.limit()) return -1
        val receiveCounter = CharArray(16)
        val sendCounter = CharArray(16)
        for (i in 0 until 16) {
            receiveCounter[i] = (nonce.get(i).toInt() and 0xff).toChar()
            // Worked byte 0: nonce 0x12 XOR id 0xC0 gives 0xD2, and the flip at the next step
            // gives 0x52.
            sendCounter[i] = ((nonce.get(i).toInt() xor idBytes[i].toInt()) and 0xff).toChar()
        }
        sendCounter[0] = (sendCounter[0].code xor 0x80).toChar()
        // The same lock as sendEncrypted, so no send uses a half-expanded key.
        synchronized(sendContext) {
            NetUtils.expandKey(sendContext, passKey, sendCounter)
        }
        NetUtils.expandKey(receiveContext, passKey, receiveCounter)
        return 0
    }

    /**
     * Login: a header of type 0x0E (login level at 36, body size 512 at 20) and a 512-byte body
     * with the name in bytes 0-255 and the password in 256-511. The 16-byte answer holds the
     * verdict (int at 0: 1 accepted, 101 wrong name or password, 102 disabled, 103 too many
     * users), the permission at 4 (0 full control, 1 view only, 2 view only except screen
     * change) and, when flagged at 12, a CRC at 14. The verdict goes to loginResult. Returns 0,
     * -1 on a communication error, -1002 on a CRC mismatch, -1021 on an unknown verdict.
     */
    fun login(ch: SocketChannel?, name: String, password: String, level: Short): Int {
        val act = activity!!
        val settings = (act.application as MyApplication).settings
        val header = newHeader(0x0E)
        val body = PacketBuilder(0)
        body.buffer = ByteBuffer.allocate(512)
        body.buffer.order(ByteOrder.LITTLE_ENDIAN)
        body.setName(name.toByteArray(Charsets.UTF_8))
        body.setPassword(password.toByteArray(Charsets.UTF_8))
        // Body size 512 at 20 and login level at 36, as the doc above states.
        header.buffer.putInt(20, body.capacity.toInt())
        header.buffer.putInt(36, level.toInt())
        val reply = ByteBuffer.allocate(16)
        reply.order(ByteOrder.LITTLE_ENDIAN)
        if (encrypted) {
            header.setCrcFlag()
            // The flag is set before the sum is computed, so the CRC covers the header as sent. It
            // spans all but the last 2 bytes.
            header.setChecksum(computeCrc(header.buffer, header.capacity - 2).toShort())
            if (sendEncrypted(ch, header.buffer, header.capacity.toInt()) != header.capacity.toInt() ||
                sendEncrypted(ch, body.buffer, body.capacity.toInt()) != body.capacity.toInt() ||
                receiveEncrypted(ch, reply, reply.limit(), settings.timeout) != reply.limit()) return -1
        } else {
            if (send(ch, header.buffer) != header.capacity.toInt() ||
                send(ch, body.buffer) != body.capacity.toInt() ||
                receive(ch, reply, reply.limit(), settings.timeout) != reply.limit()) return -1
        }
        // Bit 15 of the short at 12 flags a CRC over bytes 0-13, compared with the short at 14.
        // Both sides are sign-extended.
        if (reply.getShort(12).toInt() and 32768 != 0 && computeCrc(reply, reply.limit() - 2) != reply.getShort(14).toInt()) return -1002
        val verdict = reply.getInt(0)
        if (verdict != 1 && verdict !in 101..103) return -1021
        // The permission is taken only on acceptance, as the low byte of the little-endian int at
        // 4.
        if (verdict == 1) act.accessMode = reply.get(4)
        act.loginResult = verdict.toByte()
        return 0
    }

    /**
     * After the panel reported its settings or its hidden state (packet 99): a hidden panel
     * screen clears the image, then the controls are refreshed (message 5).
     */
    fun applySettings() {
        if (activity!!.hidden) clearScreen()
        sendAndWait(5, 0)
    }

    /**
     * Packet 10, code in the int at 4: 1 beep (when Beep is on in Setup), 102 this account has
     * been disabled (the receive loop then ends the session).
     */
    fun handleNotice(state: ConnectionState, packet: PacketBuilder) {
        when (packet.buffer.getInt(4)) {
            1 -> {
                val settings = (activity!!.application as MyApplication).settings
                val player = mediaPlayer
                if (settings.beep && player != null) {
                    // Restarting a sound that is still playing keeps a repeated beep from being
                    // dropped.
                    if (player.isPlaying) player.seekTo(0) else player.start()
                }
            }
            102 -> activity!!.loginResult = 102
        }
    }

    /**
     * Packet 8: the permission in the int at 4 changed (0 full control, 1 view only, 2 view only
     * except screen change). Shows it (message 17) and refreshes the controls (message 5).
     */
    fun handlePermissionChange(state: ConnectionState, packet: PacketBuilder) {
        // Only the low byte of the int is kept.
        activity!!.accessMode = packet.buffer.getInt(4).toByte()
        val handler = activity!!.uiHandler
        handler.sendMessage(handler.obtainMessage(17))
        sendAndWait(5, 0)
    }

    /**
     * Input event, sent like message 1004: a header of type 6 with body size 16 at 20 and the
     * last screen number of the panel's frames at 29, then the body: code at 0 (513 press,
     * 512 move, 514 release, 0 settings changed, the settings being in the header), zero at 4,
     * position at 8 as (y shl 16) or x in panel pixels. The position arrives in image pixels
     * and is corrected by the offset and scale RetryHandler stored with the last frame.
     */
    fun sendInput(code: Int, zero: Int, packedPos: Int) {
        val ch = state.getChannel() ?: return
        val offsetX: Int
        synchronized(state.offsetXLock) {
            offsetX = state.offsetX
        }
        val ratio = state.getRatio()
        // Example: x 300, offset 20, ratio 2.0 gives 560. The mask keeps 16 bits, so x 10 with
        // offset 20 gives -20, sent as 65516.
        val x = ((((packedPos and 0xFFFF) - offsetX) * ratio).toInt()) and 0xFFFF
        // ushr takes y as the unsigned top 16 bits.
        val y = ((((packedPos ushr 16) - state.getOffsetY()) * ratio).toInt()) and 0xFFFF
        val screen = state.getScreenNumber()
        val header = newHeader(6)
        // The screen number goes to bytes 29-30, little-endian, before the CRC is computed.
        header.buffer.put(29, (screen.toInt() and 0xff).toByte())
        header.buffer.put(30, (screen.toInt() shr 8 and 0xff).toByte())
        val body = ByteBuffer.allocate(16)
        body.order(ByteOrder.LITTLE_ENDIAN)
        body.putInt(0, code)
        body.putInt(4, zero)
        body.putInt(8, (y shl 16) or x)
        header.buffer.putInt(20, body.limit())
        if (encrypted) {
            header.setCrcFlag()
            header.setChecksum(computeCrc(header.buffer, header.capacity - 2).toShort())
        }
        // One lock over header and body, so another sender cannot slip in between
        synchronized(sendContext) {
            val sent = if (encrypted) sendEncrypted(ch, header.buffer, header.capacity.toInt()) else send(ch, header.buffer)
            // The body goes only after the whole header went out. Lamp 2 is lit while it is sent.
            if (sent == header.capacity.toInt()) {
                setLamp(2, true, "")
                // sendEncrypted takes the sendContext lock again, which works because JVM monitors
                // are reentrant.
                if (encrypted) sendEncrypted(ch, body, body.limit()) else send(ch, body)
                setLamp(2, false, "")
            }
        }
    }

    // A 64-byte header of the given packet type with the client's protocol, address and settings.
    private fun newHeader(type: Int): PacketBuilder {
        val application = activity!!.application as MyApplication
        val settings = application.settings
        val header = PacketBuilder()
        // The size field is the header's own capacity.
        header.setSize(header.capacity)
        header.setType(type.toByte())
        header.setSequenceId(1)
        header.setProtocol(if (activity!!.ezVerType.toInt() == 0) 36175872 else 72417280)
        header.setClientAddress(application.clientAddress)
        header.setScreenTimeout(settings.screenTimeout)
        header.setObjectTimeout(settings.objectTimeout)
        header.setQuality(settings.quality)
        return header
    }

    private fun sendAndWait(what: Int, arg1: Int) {
        val latch = CountDownLatch(1)
        val handler = activity!!.uiHandler
        // arg2 is 0 and obj is the latch the handler counts down.
        handler.sendMessage(handler.obtainMessage(what, arg1, 0, latch))
        try { latch.await() } catch (e: InterruptedException) {}
    }
}
