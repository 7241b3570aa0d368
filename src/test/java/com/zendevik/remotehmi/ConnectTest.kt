package com.zendevik.remotehmi

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * JUnit builds a new instance for each test, so this is read once per test.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private var main: MainActivity? = null

    /** Setup values as SetupActivity stores them (PortNo marks them as saved), then the main screen. */
    private fun start(vararg prefs: Pair<String, Any>): MainActivity {
        // Pairs passed in are written afterwards, so a "PortNo" pair overrides 11102.
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PortNo", "11102")
        // Only Boolean and String values are handled; any other type fails the cast.
        for ((key, value) in prefs) if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String)
        editor.commit()
        return acceptedMainActivity().also { main = it }
    }

    private fun dialog() = app.currentDialog as AlertDialog?
    private fun message(d: AlertDialog?) = d?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun click(d: AlertDialog, which: Int) {
        d.getButton(which).performClick()
        // Idling the main looper lets the click's handlers and dismissal run before the caller
        // looks at the dialogs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connection screen row "Input IP Address", the "Panel Address" dialog, [address], OK. */
    private fun enterAddress(address: String) {
        val connection = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        val rows = connection.findViewById<ListView>(R.id.listView1)
        // Position 2 is the "Input IP Address" row, and no row view is needed for the click.
        rows.performItemClick(null, 2, 2L)
        val d = dialog()!!
        assertEquals("Panel Address", shadowOf(d).title.toString())
        (d.currentFocus as EditText).setText(address)
        click(d, DialogInterface.BUTTON_POSITIVE)
    }

    private fun connected(m: MainActivity, panel: Panel) {
        enterAddress("127.0.0.1:${panel.port}")
        // Waits for imageWidth to be set as well, not only for the title and the bitmap.
        idleUntil(what = "panel image") { m.title == "Remote HMI - Panel1" && bitmapShown(m) && m.imageWidth > 0 }
    }

    @After
    fun stopSession() {
        val m = main ?: return
        m.stopConnection(0)
        // This passes when the worker thread is null or dead, so the next test starts without a
        // live connection.
        idleUntil(what = "connection thread end") { m.remoteSession.state.workerState.getWorkerThread()?.isAlive != true }
    }

    @Test
    fun connectByAddressShowsPanelTitleImagePermissionAndTime() {
        Panel().use { panel ->
            val m = start()
            enterAddress("127.0.0.1:${panel.port}")
            val indicator = m.findViewById<View>(R.id.linearLayoutConnecting)
            var indicatorSeen = false
            idleUntil(what = "panel image") {
                // The indicator may be visible only briefly, so every poll records whether it was
                // seen.
                indicatorSeen = indicatorSeen || indicator.visibility == View.VISIBLE
                m.title == "Remote HMI - Panel1" && bitmapShown(m)
            }
            assertTrue("connecting indicator", indicatorSeen)
            panel.expect("START")
            assertTrue(m.findViewById<TextView>(R.id.textPermissions).text.contains("Full Control"))
            val time = m.findViewById<TextView>(R.id.textConnectTime)
            // Matches from one to nine seconds connected, so the clock has started but has not run
            // on.
            idleUntil(what = "connect time") { time.text.matches(Regex("00:00:0[1-9]")) }
        }
    }

    @Test
    fun remoteOperationSendsTouchesInPanelPixels() {
        Panel().use { panel ->
            val m = start()
            connected(m, panel)
            val button = m.findViewById<ImageButton>(R.id.unlockButton)
            idleUntil(what = "unlock button enabled") { button.isEnabled }
            // a double tap on the unlock button turns operation mode on
            doubleTap(button)
            assertTrue("operation mode", m.orientationLocked)
            val image = m.findViewById<ImageView>(R.id.imageView)
            // the panel's pixel (200, 90) of its 320x240 screen, where the app shows it
            val x = m.centerX + (200 - 160) * m.scale
            val y = m.centerY + (90 - 120) * m.scale
            tap(image, x, y)
            // startsWith is used because the press line may carry more after the coordinates.
            assertTrue(panel.expect("TOUCH press").startsWith("TOUCH press x=200 y=90"))
            assertEquals("TOUCH release x=200 y=90", panel.expect("TOUCH release"))
        }
    }

    @Test
    fun pausePlayAndStopButtons() {
        Panel().use { panel ->
            val m = start()
            connected(m, panel)
            val pausePlay = m.findViewById<ImageButton>(R.id.pausePlayButton)
            val stop = m.findViewById<ImageButton>(R.id.stopButton)
            // Tag "2" marks the pause icon and "1" the play icon.
            idleUntil(what = "pause enabled") { pausePlay.isEnabled && pausePlay.tag == "2" }
            assertTrue(stop.isEnabled)
            pausePlay.performClick()
            panel.expect("PAUSE")
            idleUntil(what = "play icon") { pausePlay.tag == "1" && pausePlay.isEnabled }
            pausePlay.performClick()
            panel.expect("PLAY")
            idleUntil(what = "pause icon") { pausePlay.tag == "2" }
            stop.performClick()
            panel.expect("STOP")
            idleUntil(what = "stopped controls") { !stop.isEnabled && pausePlay.tag == "1" }
            // After a stop, play stays enabled so that it can reconnect.
            assertTrue("play reconnects", pausePlay.isEnabled)
        }
    }

    @Test
    fun loginWrongPasswordIsRefusedThenTheRightOneConnects() {
        Panel("--user", "op", "--password", "secret").use { panel ->
            val m = start()
            enterAddress("127.0.0.1:${panel.port}")
            // On each attempt the panel logs its verdict: the wrong password fails, the right one
            // is accepted.
            for ((password, verdict) in listOf("wrong" to "LOGIN fail verdict=101", "secret" to "LOGIN ok")) {
                idleUntil(what = "Password dialog") { dialog()?.let { shadowOf(it).title == "Password" } == true }
                val d = dialog()!!
                d.findViewById<EditText>(R.id.editText1)!!.setText("op")
                d.findViewById<EditText>(R.id.editText2)!!.setText(password)
                click(d, DialogInterface.BUTTON_POSITIVE)
                assertTrue(panel.expect("LOGIN").startsWith(verdict))
                if (password == "wrong") {
                    idleUntil(what = "refusal") { message(dialog()) == "The account name or password is invalid." }
                    // OK on the refusal brings the Password dialog back, and the next pass waits
                    // for it.
                    click(dialog()!!, DialogInterface.BUTTON_POSITIVE)
                }
            }
            idleUntil(what = "panel image") { m.title == "Remote HMI - Panel1" && bitmapShown(m) && m.imageWidth > 0 }
            assertEquals("op - Full Control", m.findViewById<TextView>(R.id.textPermissions).text.toString())
        }
    }

    @Test
    fun encryptedPanelShowsFramesAndUnencryptedIsRefusedWhenNotAllowed() {
        Panel("--encrypted").use { panel ->
            val m = start("AllowUC" to false)
            connected(m, panel)
            panel.expect("KEY")
            panel.expect("FRAME partial")
            // a partial frame drawn onto the shown image: its header and body decrypted
            idleUntil(what = "partial frame shown") { m.uiHandler.overlayBitmap != null }
            assertTrue(m.findViewById<TextView>(R.id.textPermissions).text.contains("Full Control"))
        }
        // The first connection is ended here, before the second panel starts; the later @After
        // call finds the thread already gone.
        stopSession()
        Panel().use { panel ->
            enterAddress("127.0.0.1:${panel.port}")
            idleUntil(what = "refusal") { message(dialog())?.startsWith("The detected panel does not have firmware that supports encrypted") == true }
            click(dialog()!!, DialogInterface.BUTTON_POSITIVE)
            panel.expect("CLOSED") // the app closed the refused connection
            assertFalse(bitmapShown(main!!))
        }
    }

    @Test
    fun badAddressAndSilentPortGiveTheirMessages() {
        start("Timeout" to "500")
        // The port "80x" is not a number, so the message appears at once without waiting.
        enterAddress("127.0.0.1:80x")
        assertEquals("Invalid URL or IP Address.", message(dialog()))
        click(dialog()!!, DialogInterface.BUTTON_POSITIVE)
        // OK opens the address dialog again
        idleUntil(what = "address dialog again") { dialog()?.let { shadowOf(it).title == "Panel Address" } == true }
        // The port is closed again as soon as it is found free, so nothing listens there.
        val port = ServerSocket(0).use { it.localPort }
        (dialog()!!.currentFocus as EditText).setText("127.0.0.1:$port")
        click(dialog()!!, DialogInterface.BUTTON_POSITIVE)
        idleUntil(what = "connection failure") { message(dialog()) == "Cannot establish a connection." }
        val d = dialog()!!
        assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        assertEquals("Retry", d.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        click(d, DialogInterface.BUTTON_POSITIVE)
        // Retry opens the address dialog again with the same address
        idleUntil(what = "address dialog again") { dialog()?.let { shadowOf(it).title == "Panel Address" } == true }
        // Retry keeps the address that failed.
        assertEquals("127.0.0.1:$port", (dialog()!!.currentFocus as EditText).text.toString())
    }
}
