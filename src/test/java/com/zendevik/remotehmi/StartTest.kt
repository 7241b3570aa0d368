package com.zendevik.remotehmi

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.app.AlertDialog
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun safetyNoticeAcceptRestartsIntoMainScreenAndRejectCloses() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // On a first start, with UsePermission unset, the safety notice shows and the main layout
        // does not load.
        val notice = app.currentDialog as AlertDialog
        assertTrue(notice.isShowing)
        assertEquals(first.getString(R.string.usepermission), notice.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(null, first.findViewById<View>(R.id.imageView))

        // Accept stores UsePermission and restarts MainActivity.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("UsePermission", false))
        assertTrue(first.isFinishing)
        val restart = shadowOf(first).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertNotNull(main.findViewById<ImageView>(R.id.imageView))

        // With the flag cleared the notice shows again; Reject finishes the activity.
        prefs.edit().putBoolean("UsePermission", false).commit()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (app.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(again.isFinishing)
    }

    @Test
    fun mainScreenShowsItsControlsAndMenuAndOpensConnection() {
        val main = acceptedMainActivity()
        for (id in listOf(R.id.imageView, R.id.textViewTips, R.id.saveImageButton, R.id.pausePlayButton, R.id.stopButton,
                R.id.addFavoriteButton, R.id.unlockButton, R.id.imgSendStatus, R.id.imgRecvStatus, R.id.textPermissions,
                R.id.textConnectTime, R.id.linearLayoutConnecting)) {
            assertNotNull(main.findViewById<View>(id))
        }
        // The connection thread's session is set as soon as the activity is set up.
        assertNotNull("connection thread handler (message 1000)", main.connectionThread!!.session)
        // The Connection screen opens only after queued main looper work runs.
        idleUntil(what = "Connection screen") { shadowOf(main).peekNextStartedActivity() != null }
        // with nothing shown, the Connection screen opens by itself
        var started = shadowOf(main).nextStartedActivity
        assertEquals(ConnectionActivity::class.java.name, started.component!!.className)

        // A RoboMenu lets the menu be inflated and its titles read.
        val menu = RoboMenu(main)
        main.onCreateOptionsMenu(menu)
        assertEquals(main.getString(R.string.connection), menu.findItem(R.id.menu_connection).title.toString())
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_setup))
        started = shadowOf(main).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, started.component!!.className)
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_connection))
        assertEquals(ConnectionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(main.isFinishing)
    }
}
