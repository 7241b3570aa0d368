package com.zendevik.remotehmi

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SetupTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Runs the main looper's tasks that are due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun message(dialog: AlertDialog?) = dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The value + unit texts the preference rows show through R.id.pref_textView. */
    private fun shown(setup: SetupActivity): List<String> {
        val list = setup.preferenceFragment!!.listView
        // Rows without a value text, such as checkboxes, are left out.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.pref_textView)?.text?.toString() }
    }

    /** Types [value] into the preference's edit dialog and presses OK; returns the dialog's edit text. */
    private fun edit(setup: SetupActivity, key: String, value: String): EditText {
        setup.preferenceFragment!!.findPreference<Preference>(key)!!.performClick()
        idle()
        // Earlier edit dialogs can still be in the fragment manager; the last one is the one just
        // opened.
        val fragment = setup.preferenceFragment!!.parentFragmentManager.fragments
            .filterIsInstance<EditTextPreferenceDialogFragmentCompat>().last()
        val dialog = fragment.dialog as androidx.appcompat.app.AlertDialog
        val editText = dialog.findViewById<EditText>(android.R.id.edit)!!
        editText.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return editText
    }

    @Test
    fun setupShowsLiveValuesAndLeavingAppliesTheEdits() {
        val main = acceptedMainActivity()
        // the panel's login reply overwrote these live values; a connected panel lets them be edited
        app.settings.quality = 80
        app.settings.screenTimeout = 1500
        main.connected = true
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val setup = controller.get()
        idle()
        // Rows in order: port, timeout, quality, screen timeout, object timeout.
        assertEquals(listOf("11102", "3000 ms", "80 %", "1500 ms", "200 ms"), shown(setup))

        val timeout = edit(setup, "Timeout", "4500")
        assertEquals(InputType.TYPE_CLASS_NUMBER, timeout.inputType)
        // Quality takes at most 3 characters and object timeout at most 5, so extra digits are
        // cut.
        assertEquals("123", edit(setup, "Quality", "1234").text.toString())
        assertEquals("12345", edit(setup, "Object", "123456").text.toString())
        // The click turns StatusBar off.
        setup.preferenceFragment!!.findPreference<CheckBoxPreference>("StatusBar")!!.performClick()
        // Edits show in the rows at once, before they are applied.
        assertEquals(listOf("11102", "4500 ms", "123 %", "1500 ms", "12345 ms"), shown(setup))

        // The edits are applied only when the screen is left.
        controller.pause().stop()
        idle()
        assertEquals(4500, app.settings.timeout)
        // Quality is kept as a byte; 123 fits below the byte limit of 127.
        assertEquals(123.toByte(), app.settings.quality)
        assertEquals(12345, app.settings.objectTimeout)
        assertFalse(app.settings.statusBar)
        // Status bar off hides linearLayout2 as INVISIBLE, so it keeps its space.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.linearLayout2).visibility)
    }

    @Test
    fun resetRestoresTheDefaultsAndAboutShowsNameAndVersion() {
        val main = acceptedMainActivity()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Non-default values that the reset must overwrite.
        prefs.edit().putString("Timeout", "9999").putBoolean("Beep", false).commit()
        app.settings.quality = 80
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val setup = controller.get()
        idle()
        // not connected: the panel-controlled fields are not editable, the rest are
        val fragment = setup.preferenceFragment!!
        // Not connected: only port and timeout can be edited.
        assertEquals(listOf(true, true, false, false, false), listOf("PortNo", "Timeout", "Quality", "Screen", "Object")
            .map { fragment.findPreference<Preference>(it)!!.isEnabled })

        assertTrue(shadowOf(setup).clickMenuItem(R.id.menu_reset))
        val ask = app.currentDialog
        assertEquals("Load Default Settings?", message(ask))
        ask!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("3000", prefs.getString("Timeout", null))
        assertTrue(prefs.getBoolean("Beep", false))
        // After a reset the screen finishes and starts itself again.
        assertTrue(setup.isFinishing)
        val restart = shadowOf(setup).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, restart.component!!.className)
        val again = Robolectric.buildActivity(SetupActivity::class.java, restart).setup().get()
        // The old screen is torn down only after the new one is built.
        controller.pause().stop().destroy()
        idle()
        // the recreated screen shows the defaults, not the live values
        assertEquals(listOf("11102", "3000 ms", "60 %", "2000 ms", "200 ms"), shown(again))

        assertTrue(shadowOf(again).clickMenuItem(R.id.menu_about))
        val aboutIntent = shadowOf(again).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, aboutIntent.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, aboutIntent).setup().get()
        assertEquals("Remote HMI\nVersion 1.0", about.findViewById<TextView>(R.id.textView1).text.toString())
        assertFalse(main.isFinishing)
    }

    @Test
    fun whatIsThisFromTheUnlockDialogLoadsTheHelpPage() {
        val main = acceptedMainActivity()
        val now = SystemClock.uptimeMillis()
        // Calling the listener directly skips the gesture detector's timing.
        main.unlockGestureListener.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val unlock = app.currentDialog!!
        unlock.findViewById<Button>(R.id.button2).performClick()
        idle()
        // The unlock dialog closes before the help page opens.
        assertFalse(unlock.isShowing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WhatisthisActivity::class.java.name, intent.component!!.className)
        val help = Robolectric.buildActivity(WhatisthisActivity::class.java, intent).setup().get()
        val content = help.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("file:///android_asset/MoveButton.html", shadowOf(content).lastLoadedUrl)
        assertTrue(help.assets.open("MoveButton.html").use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun saveScreenImageWritesOneJpegOrReportsTheError() {
        val main = acceptedMainActivity()
        idle()
        val buttons = listOf(R.id.saveImageButton, R.id.pausePlayButton, R.id.stopButton, R.id.addFavoriteButton)
            .map { main.findViewById<ImageButton>(it) }
        // Enabled by hand so the test can see them disabled during the write and enabled after it.
        buttons.forEach { it.isEnabled = true }
        main.findViewById<ImageView>(R.id.imageView).setImageBitmap(Bitmap.createBitmap(16, 8, Bitmap.Config.RGB_565))
        val resolver = shadowOf(main.contentResolver)
        resolver.setNextDatabaseIdForInserts(0) // the inserted row gets id 1
        // Records the buttons' state at the moment bytes are written.
        val written = object : ByteArrayOutputStream() {
            var enabledDuringWrite: List<Boolean>? = null
            override fun write(b: ByteArray, off: Int, len: Int) {
                enabledDuringWrite = buttons.map { it.isEnabled }
                super.write(b, off, len)
            }
            // Single-byte writes go through the array write so they are recorded too.
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        }
        // The inserted row's uri, so the image data lands in this stream.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), written)

        main.onClickSaveImageButton(null)
        assertEquals("Save Screen Image?", message(app.currentDialog))
        app.currentDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val row = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals("image/jpeg", row.contentValues.getAsString("mime_type"))
        assertEquals("DCIM/Remote HMI", row.contentValues.getAsString("relative_path"))
        assertEquals(listOf(0xFF, 0xD8), written.toByteArray().take(2).map { it.toInt() and 0xFF }) // JPEG
        // The buttons are disabled while the file is written and enabled again after it.
        assertEquals(listOf(false, false, false, false), written.enabledDuringWrite)
        assertEquals(listOf(true, true, true, true), buttons.map { it.isEnabled })
        assertEquals("Imaged Saved.", message(app.currentDialog))
        app.currentDialog!!.dismiss()
        idle()

        // With no bitmap shown the save has to fail.
        main.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
        // The second insert gets id 2.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), ByteArrayOutputStream())
        main.onClickSaveImageButton(null)
        app.currentDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Error Saving Screen Image.", message(app.currentDialog))
        // the row of the failed save is removed again, so no empty image is left in the gallery
        assertEquals(2, resolver.insertStatements.size)
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build()), resolver.deletedUris)
    }
}
