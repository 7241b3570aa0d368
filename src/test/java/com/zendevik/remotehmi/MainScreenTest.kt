package com.zendevik.remotehmi

import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.PreferenceManager
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Getters, not stored values, so each access asks RuntimeEnvironment afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Scale that fits a 320 by 240 frame inside the view; the smaller ratio wins so both sides
     * fit. A 480 by 320 view gives min(1.5, 1.333) = 1.333.
     */
    private fun fitOf(v: View) = Math.min(v.width / 320f, v.height / 240f)

    /**
     * The connection item is tab separated with an empty first field, then name, host and port.
     */
    private fun connect(main: MainActivity, panel: Panel) {
        main.applyConnectionItem("\tPanel1\t127.0.0.1\t${panel.port}")
        panel.expect("START")
        // START alone is not enough: scale checks need a shown bitmap and a known image width, or
        // fitScale is not yet set.
        idleUntil(what = "first frame fitted") { bitmapShown(main) && main.imageWidth > 0 }
    }

    /** Two fingers on a line through (160, 200), their distance going through [span]. */
    private fun pinch(v: View, vararg span: Float) {
        val t = SystemClock.uptimeMillis()
        // The fingers sit at 160 - s/2 and 160 + s/2, so their distance is s. For s = 200 they are
        // at 60 and 260.
        fun ev(action: Int, n: Int, s: Float, dt: Long) = MotionEvent.obtain(t, t + dt, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 160 + (it * 2 - 1) * s / 2; y = 200f } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // Pointer index 1 moved into the action bits, so POINTER_DOWN and POINTER_UP name the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        v.dispatchTouchEvent(ev(ACTION_DOWN, 1, span[0], 0))
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN or second, 2, span[0], 10))
        // One move per span, 20 ms apart from 20 ms on, so the distance steps through every given
        // value in order.
        span.forEachIndexed { i, s -> v.dispatchTouchEvent(ev(ACTION_MOVE, 2, s, 20 + i * 20L)) }
        // The second finger lifts first, then the last finger goes up 10 ms later, which ends the
        // gesture.
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP or second, 2, span.last(), 200))
        v.dispatchTouchEvent(ev(ACTION_UP, 1, span.last(), 210))
    }

    private fun back(main: MainActivity) {
        // Down and up both sent, as a real key press would deliver them.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleUntil { true }
    }

    @Test
    fun moveButtonTapOffersMoveThenDragIsKeptInsideStoredAndReadBack() {
        Panel("--permission", "0").use { panel ->
            val ctl = acceptedMainController()
            val main = ctl.get()
            connect(main, panel)
            val button = main.findViewById<ImageButton>(R.id.unlockButton)
            // A single tap is confirmed only after the double-tap timeout, so the dialog is waited
            // for.
            tap(button, 5f, 5f)
            idleUntil(what = "Unlock dialog") { app.currentDialog != null }
            val dialog = app.currentDialog!!
            assertEquals("Unlock", shadowOf(dialog).title.toString())
            assertEquals("What is this?", dialog.findViewById<Button>(R.id.button2).text.toString())
            val move = dialog.findViewById<Button>(R.id.button1)
            assertEquals("Move Button", move.text.toString())
            move.performClick()
            assertTrue(main.unlockActive)
            // -1 is Animation.INFINITE: the button keeps animating while move mode is on.
            assertEquals(-1, button.animation.repeatCount)

            // The drag is 2000 px right and 20 px down from (5, 5).
            val top = button.top
            val t = SystemClock.uptimeMillis()
            // All three events share down time t, so they form one gesture.
            touch(button, ACTION_DOWN, 5f, 5f, t)
            touch(button, ACTION_MOVE, 2005f, 25f, t + 50, t)
            touch(button, ACTION_UP, 2005f, 25f, t + 100, t)
            val params = button.layoutParams as MarginLayoutParams
            // dragged far to the right: kept inside the image
            assertEquals(main.findViewById<View>(R.id.imageView).width - button.width, params.leftMargin)
            assertEquals(top + 20, params.topMargin)
            assertFalse(main.unlockActive)

            // The place is written on pause and stop, as strings under "UnlockButton Left" and
            // "UnlockButton Top".
            ctl.pause().stop()
            idleUntil(what = "stored place") { prefs.getString("UnlockButton Left", null) == "${params.leftMargin}" }
            assertEquals("${top + 20}", prefs.getString("UnlockButton Top", null))
            // A new activity must lay the button out from the stored margins.
            val read = acceptedMainController().get().findViewById<View>(R.id.unlockButton).layoutParams as MarginLayoutParams
            assertEquals(listOf(params.leftMargin, top + 20), listOf(read.leftMargin, read.topMargin))
        }
    }

    @Test
    fun moveButtonDoubleTapTogglesRemoteOperationLongPressHoldsItAndPauseEndsMoving() {
        Panel("--permission", "0").use { panel ->
            val ctl = acceptedMainController()
            val main = ctl.get()
            connect(main, panel)
            val button = main.findViewById<ImageButton>(R.id.unlockButton)
            val image = main.findViewById<ImageView>(R.id.imageView)
            // The resource id the current icon was created from shows which lock state is drawn.
            fun icon() = shadowOf(button.drawable).createdFromResId
            // A double tap toggles remote operation: unlock02 while on, unlock01 while off.
            doubleTap(button)
            assertTrue(main.orientationLocked)
            assertEquals(R.drawable.unlock02, icon())
            // While on, a tap on the image reaches the panel as a press and a release.
            tap(image, 160f, 235f)
            panel.expect("TOUCH press")
            panel.expect("TOUCH release")
            doubleTap(button)
            assertFalse(main.orientationLocked)
            assertEquals(R.drawable.unlock01, icon())

            val t = SystemClock.uptimeMillis()
            touch(button, ACTION_DOWN, 5f, 5f, t)
            // Holding the button down turns operation on for as long as it is held, drawn with
            // unlock03.
            idleUntil(what = "long press") { main.orientationLocked }
            assertEquals(R.drawable.unlock03, icon())
            touch(button, ACTION_UP, 5f, 5f, SystemClock.uptimeMillis(), t)
            assertFalse(main.orientationLocked)

            idleUntil(what = "tap timeout") { true }
            tap(button, 5f, 5f)
            idleUntil(what = "Unlock dialog") { app.currentDialog != null }
            app.currentDialog!!.findViewById<Button>(R.id.button1).performClick()
            assertTrue(main.unlockActive)
            // Pausing ends move mode and stops the repeating animation (repeatCount back to 0).
            ctl.pause()
            assertFalse(main.unlockActive)
            assertEquals(0, button.animation.repeatCount)
        }
    }

    @Test
    fun zoomDoubleTapAndPinchChangeScaleAndReturnToFit() {
        Panel().use { panel ->
            val main = acceptedMainActivity()
            connect(main, panel)
            val image = main.findViewById<ImageView>(R.id.imageView)
            val fit = fitOf(image)
            assertEquals(fit, main.fitScale, 0.001f)
            // The first double tap doubles the scale from fit and the second returns to fit.
            doubleTap(image, 100f, 100f)
            assertEquals(2 * fit, main.scale, 0.001f)
            idleUntil(what = "zoom animation") { !main.animating }
            // Index 0 of the matrix values is the x scale.
            val m = FloatArray(9).also { image.imageMatrix.getValues(it) }
            assertEquals(2 * fit, m[0], 0.001f)
            doubleTap(image, 100f, 100f)
            assertTrue(main.fitted)
            assertEquals(fit, main.scale, 0.001f)

            idleUntil(what = "animation") { !main.animating }
            // The span grows from 200 to 480 and the scale must leave the fit.
            pinch(image, 200f, 240f, 480f)
            assertEquals(2 * fit, main.scale, 0.01f)
            assertFalse(main.fitted)
            pinch(image, 480f, 440f, 200f)
            // below the fit it snaps back
            assertTrue(main.fitted)
            assertEquals(fit, main.scale, 0.001f)
        }
    }

    @Test
    fun dragWhenZoomedSnapsBackRotationKeepsTheZoomAndSizeChangeRefits() {
        // The accelerometer is added before the activity is built, so it exists when the activity
        // looks for it.
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(accelerometer)
        Panel().use { panel ->
            val ctl = acceptedMainController()
            val main = ctl.get()
            connect(main, panel)
            val image = main.findViewById<ImageView>(R.id.imageView)
            doubleTap(image, 160f, 235f)
            idleUntil(what = "zoom animation") { !main.animating }
            // Event times start 400 ms later than the clock, clear of the double tap just sent.
            val t = SystemClock.uptimeMillis() + 400
            touch(image, ACTION_DOWN, 100f, 200f, t)
            touch(image, ACTION_MOVE, 150f, 200f, t + 30, t)
            // A 600 px drag pulls the zoomed image well past its edge.
            touch(image, ACTION_MOVE, 700f, 200f, t + 60, t)
            assertTrue(main.scrolling)
            touch(image, ACTION_UP, 700f, 200f, t + 90, t)
            // the left edge comes back to a third of the view
            assertEquals((main.viewWidth / 3).toFloat(), main.centerX - main.imageWidth / 2 * main.scale, 0.5f)

            idleUntil(what = "snap animation") { !main.animating }
            val zoom = main.scale
            RuntimeEnvironment.setQualifiers("+land")
            ctl.configurationChange()
            idleUntil(what = "rotated") { image.width > image.height }
            // 9.8 on x is gravity along the device's x axis, as when the device lies on its side.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(9.8f, 0f, 0f)).setTimestamp(1).build())
            idleUntil(what = "rotation pass") { main.viewWidth == image.width }
            // Rotation keeps the zoom while fitScale is recomputed for the new view size.
            assertEquals(zoom, main.scale, 0.001f)
            assertEquals(fitOf(image), main.fitScale, 0.001f)

            RuntimeEnvironment.setQualifiers("w480dp-h320dp")
            ctl.configurationChange()
            // w480dp at the default density gives a 480 px wide view.
            idleUntil(what = "relayout") { image.width == 480 }
            // A size change drops any zoom and returns to the fit.
            assertTrue(main.fitted)
            assertEquals(fitOf(image), main.scale, 0.001f)
        }
    }

    @Test
    fun fullScreenAfterDelayWhilePlayingAndATapBringsControlsBack() {
        Panel().use { panel ->
            val main = acceptedMainActivity()
            connect(main, panel)
            val controls = main.findViewById<View>(R.id.linearLayout1)
            val topBar = main.findViewById<View>(R.id.linearLayoutTopBar)
            // While a panel is playing, the bars and controls hide by themselves; up to 12 s is
            // allowed.
            idleUntil(12000, "full screen") { !main.supportActionBar!!.isShowing }
            assertEquals(View.INVISIBLE, controls.visibility)
            idleUntil(what = "top bar gone") { topBar.visibility == View.GONE }
            tap(main.findViewById(R.id.imageView), 100f, 100f)
            idleUntil(what = "bars back") { main.supportActionBar!!.isShowing }
            assertEquals(View.VISIBLE, controls.visibility)

            // The top bar takes the status bar's top inset, 37 px here, as its height.
            ViewCompat.dispatchApplyWindowInsets(main.window.decorView, WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 37, 0, 0)).build())
            assertEquals(37, topBar.layoutParams.height)
        }
    }

    @Test
    fun backShowsPromptSecondBackFinishesTouchOrTimeoutCancels() {
        Panel().use { panel ->
            val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
            sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
            val ctl = acceptedMainController()
            val main = ctl.get()
            connect(main, panel)
            // The activity holds one accelerometer listener while running.
            assertEquals(1, sensors.listeners.size)
            back(main)
            assertTrue(main.exitPending)
            val text = main.exitSnackbar!!.view.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals("Press again to exit.", text.text.toString())
            // An unanswered exit prompt expires within 6 s.
            idleUntil(6000, "prompt timeout") { !main.exitPending }
            back(main)
            // Any touch on the image cancels a pending exit.
            touch(main.findViewById(R.id.imageView), ACTION_DOWN, 10f, 10f, SystemClock.uptimeMillis())
            assertFalse(main.exitPending)
            back(main)
            assertFalse(main.isFinishing)
            // Only a second back while the prompt is pending finishes.
            back(main)
            assertTrue(main.isFinishing)
            ctl.destroy() // the exit leaves no orientation listener behind
            assertTrue(sensors.listeners.isEmpty())
            panel.expect("STOP") // and the connected session ends with its threads
            idleUntil(what = "connection thread ended") { !main.connectionThread!!.isAlive }
        }
    }

    @Test
    fun backWhileConnectingStopsTheConnection() {
        val main = acceptedMainActivity()
        // The port of a socket that is already closed, so the connection stays in its connecting
        // state.
        val port = ServerSocket(0).use { it.localPort }
        main.applyConnectionItem("\tPanel1\t127.0.0.1\t$port")
        val connecting = main.findViewById<View>(R.id.linearLayoutConnecting)
        idleUntil(what = "connecting") { connecting.isShown }
        back(main)
        // Back while connecting stops the connection and shows no exit prompt.
        assertNull(main.exitSnackbar)
        idleUntil(2000, "stopped") { !main.remoteSession.state.workerState.isRunning() && !main.connected }
        assertFalse(main.isFinishing)
    }

    @Test
    fun returnWithinFiveMinutesReconnectsWithTheSavedLoginLaterAsksAgain() {
        Panel("--user", "u", "--password", "p").use { panel ->
            val ctl = acceptedMainController()
            val main = ctl.get()
            main.applyConnectionItem("\tPanel1\t127.0.0.1\t${panel.port}")
            idleUntil(what = "password dialog") { app.currentDialog != null }
            val dialog = app.currentDialog!!
            dialog.findViewById<EditText>(R.id.editText1).setText("u")
            dialog.findViewById<EditText>(R.id.editText2).setText("p")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            panel.expect("LOGIN ok")
            panel.expect("START")

            ctl.pause().stop()
            panel.expect("STOP")
            // Coming back soon reuses the saved login: LOGIN ok arrives without a password dialog.
            ctl.restart().resume()
            panel.expect("LOGIN ok")
            panel.expect("START")
            assertNull(app.currentDialog)

            ctl.pause().stop()
            panel.expect("STOP")
            // 300000 ms is five minutes back, so the saved login no longer counts.
            app.lastActivityTime -= 300000
            ctl.restart().resume()
            idleUntil(what = "password asked again") { app.currentDialog != null }
            assertEquals("Password", shadowOf(app.currentDialog).title.toString())
        }
    }
}
