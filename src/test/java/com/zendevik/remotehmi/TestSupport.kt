package com.zendevik.remotehmi

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper (its clock with real time) until [condition] holds, or fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 15000, what: String = "condition", condition: () -> Boolean) {
    // The deadline uses wall time, since idleFor moves only the looper's own clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // Advancing the looper 10 ms and sleeping 10 ms keeps its clock close to real time, so
        // looper delays and worker threads stay in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** A touch event of [action] at ([x], [y]) on [v], at time [at] of a gesture that went down at [down]. */
fun touch(v: View, action: Int, x: Float, y: Float, at: Long, down: Long = at) =
    v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))

fun tap(v: View, x: Float, y: Float, t: Long = SystemClock.uptimeMillis()) {
    touch(v, MotionEvent.ACTION_DOWN, x, y, t)
    // The finger lifts 50 ms after going down.
    touch(v, MotionEvent.ACTION_UP, x, y, t + 50, t)
}

fun doubleTap(v: View, x: Float = 5f, y: Float = 5f) {
    val t = SystemClock.uptimeMillis()
    tap(v, x, y, t)
    // The second tap comes 150 ms after the first.
    tap(v, x, y, t + 150)
}

/** Past the safety notice, as after Accept on an earlier start. */
fun acceptedMainController(): ActivityController<MainActivity> {
    // commit() writes at once, so the flag is set before the activity reads it.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("UsePermission", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun acceptedMainActivity(): MainActivity = acceptedMainController().get()

/** The main screen shows a panel image. */
fun bitmapShown(m: MainActivity) = (m.findViewById<ImageView>(R.id.imageView).drawable as? BitmapDrawable)?.bitmap != null

/** The panel stand-in of stubs/, started as the README says, on a free loopback port. */
class Panel(vararg options: String) : AutoCloseable {
    /**
     * The port of a socket opened on port 0 and then closed, so it was free a moment ago.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    private val lines = LinkedBlockingQueue<String>()
    /**
     * The running JVM's java launcher runs the source file directly; error output is merged so it
     * reaches the line queue too.
     */
    private val process: Process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/PanelStub.java", "--port", port.toString()) + options
    ).redirectErrorStream(true).start()

    init {
        // A daemon thread, so a reader still blocked on the output does not keep the JVM alive.
        Thread {
            BufferedReader(InputStreamReader(process.inputStream)).forEachLine { lines.add(it) }
        }.apply { isDaemon = true }.start()
        // Nothing may connect before the panel reports LISTEN.
        expect("LISTEN")
    }

    /** Waits for the next line of the stand-in that starts with [prefix] (idling the main looper meanwhile). */
    fun expect(prefix: String, timeoutMs: Long = 20000): String {
        var found: String? = null
        idleUntil(timeoutMs, "panel line '$prefix'") {
            // Lines that do not start with the prefix are used up and dropped; a later expect
            // cannot see them.
            var line = lines.poll(0, TimeUnit.MILLISECONDS)
            while (line != null && found == null) {
                if (line.startsWith(prefix)) found = line else line = lines.poll()
            }
            found != null
        }
        return found!!
    }

    override fun close() {
        // Waits up to 5 s for the process to end.
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
