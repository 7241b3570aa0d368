package com.zendevik.remotehmi

import android.app.AlertDialog
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Job 10: browse by multicast, with stand-ins answering on loopback addresses of their own. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun groupRoutedToLoopback() {
        // The error stream is merged so that any message from ip shows up in the failure text
        // below.
        val route = ProcessBuilder("ip", "route", "get", "224.1.2.100").redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        // The word boundaries keep an interface such as "dev lo0" from passing as lo.
        assertTrue("224.1.2.100 must be routed to lo (ip route replace 224.1.2.100/32 dev lo): $route",
            Regex("\\bdev lo\\b").containsMatchIn(route))
    }

    private fun open(): ActivityController<BrowseActivity> {
        val controller = Robolectric.buildActivity(BrowseActivity::class.java).setup()
        // Waiting for a running search means leave() always has a receiver to stop.
        idleUntil(what = "search started") { app.browseState.isRunning() }
        return controller
    }

    /** Leaves the browse screen; the search stops and its receiver ends. */
    private fun leave(controller: ActivityController<BrowseActivity>) {
        controller.pause()
        idleUntil(what = "receiver stopped") { app.browseState.getWorkerThread() == null }
    }

    /**
     * Browses and waits until rows for [addresses] are listed. The app sends its three polls within
     * 600 ms while its receiver starts; in a cold Robolectric sandbox (classes instrumented on first
     * load) the receiver needs over a second to join the group, so one browse is opened and left
     * first.
     */
    private fun browse(vararg addresses: String): Pair<ActivityController<BrowseActivity>, ListView> {
        leave(open())
        val controller = open()
        idleUntil(what = "browse rows for ${addresses.toList()}") {
            // containsAll rather than equality, because other panels answering the group may add
            // rows of their own.
            controller.get().panels!!.map { it["IPAddress"] }.containsAll(addresses.toList())
        }
        return controller to controller.get().findViewById(R.id.listView1)
    }

    private fun tap(list: ListView, address: String) {
        // first() throws if the address has no row, which fails the test at the tap.
        val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Map<*, *>)["IPAddress"] == address }
        // A fresh row view is built for the click, and the position also serves as the item id.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
    }

    @Test
    fun listsPanelsSortedByFlagWithTheirMarksAndTapsShowWhyTheyCannotConnect() {
        Panel("--name", "Green", "--address", "127.0.0.12").use {
            Panel("--name", "Yellow", "--address", "127.0.0.13", "--remote-access", "off").use {
                Panel("--name", "Red", "--address", "127.0.0.14", "--firmware", "38273024").use {
                    val (controller, list) = browse("127.0.0.12", "127.0.0.13", "127.0.0.14")
                    // Only the rows of the three test panels are kept, because other panels on the
                    // network may also be listed.
                    val mine = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
                        .filter { it.findViewById<TextView>(android.R.id.text2).text.toString() in listOf("127.0.0.12", "127.0.0.13", "127.0.0.14") }
                    // green (flag 0), yellow (flag 1: remote access off), red (flag 2: firmware older than 2.73)
                    assertEquals(listOf("Green", "Yellow", "Red"), mine.map { it.findViewById<TextView>(android.R.id.text1).text.toString() })
                    assertEquals(listOf("127.0.0.12", "127.0.0.13", "127.0.0.14"), mine.map { it.findViewById<TextView>(android.R.id.text2).text.toString() })
                    // Index 0 is the left compound drawable; its resource id tells the three flag
                    // icons apart.
                    assertEquals(listOf(R.drawable.small_green, R.drawable.small_yellow, R.drawable.small_red),
                        mine.map { shadowOf(it.findViewById<TextView>(android.R.id.text1).compoundDrawables[0]).createdFromResId })

                    for ((address, message) in listOf("127.0.0.13" to "Remote Access is NOT Enabled.",
                            "127.0.0.14" to "Firmware version and remote client version do not match.")) {
                        tap(list, address)
                        val dialog = app.currentDialog as AlertDialog
                        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
                        dialog.dismiss()
                        // The dialog must be gone before the next tap, or currentDialog could
                        // still hold the old one.
                        idleUntil(what = "dialog cleared") { app.currentDialog == null }
                    }

                    // leaving the screen ends it and stops the search: the receiver ends, its socket closed
                    leave(controller)
                    assertTrue(controller.get().isFinishing)
                    assertFalse(app.browseState.isRunning())
                    assertEquals(null, controller.get().multicastSocket)
                }
            }
        }
    }

    @Test
    fun tappingAnAccessiblePanelConnectsToItsAddress() {
        Panel("--name", "Line3", "--address", "127.0.0.22").use { panel ->
            // a browsed panel is connected on the Setup port
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PortNo", panel.port.toString()).commit()
            val main = acceptedMainActivity()
            val (_, list) = browse("127.0.0.22")
            tap(list, "127.0.0.22")
            // HELLO shows that the tap opened a connection to this panel.
            panel.expect("HELLO")
            idleUntil(what = "title") { main.title.toString() == main.getString(R.string.app_name) + " - Line3" }
        }
    }
}
