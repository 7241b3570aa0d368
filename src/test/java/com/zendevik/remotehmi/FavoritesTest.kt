package com.zendevik.remotehmi

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * The map holds every field a stored favorite has; Registerpassword is kept as a string.
     */
    private fun favorite(name: String, ip: String, port: String) = hashMapOf("Name" to name, "PanelName" to "",
        "IPAddress" to ip, "PortNo" to port, "Username" to "", "Password" to "", "Registerpassword" to "false")

    /**
     * Searches the view tree depth first and returns the first button with this text, or null.
     */
    private fun findButton(view: View, text: String): Button? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    /** Opens the add/edit screen from [intent], fills the given fields and presses Done. */
    private fun fillAndDone(intent: Intent, vararg fields: Pair<Int, String>): FavoriteAddActivity {
        val add = Robolectric.buildActivity(FavoriteAddActivity::class.java, intent).setup().get()
        for ((id, text) in fields) add.findViewById<EditText>(id).setText(text)
        findButton(add.window.decorView, "Done")!!.performClick()
        // Lets the posted work from Done, such as a finish or a dialog, run before returning.
        shadowOf(Looper.getMainLooper()).idle()
        return add
    }

    private fun addFromMenu(vararg fields: Pair<Int, String>): FavoriteAddActivity {
        val list = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        assertTrue(shadowOf(list).clickMenuItem(R.id.menu_add))
        val intent = started(list, FavoriteAddActivity::class.java)!!
        // The default of 0 means a missing extra fails this check; -1 marks a new entry.
        assertEquals(-1, intent.getIntExtra("nEditRow", 0))
        return fillAndDone(intent, *fields)
    }

    /** The next started screen of [cls] (the main screen's own Connection screen is skipped), or null. */
    private fun started(activity: android.app.Activity, cls: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component!!.className == cls.name }

    private fun dialogMessage() = (app.currentDialog as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString()

    private fun rows(activity: android.app.Activity): List<Pair<String, String>> {
        val listView = activity.findViewById<ListView>(R.id.listView1)
        return (0 until listView.adapter.count).map {
            val row = listView.adapter.getView(it, null, listView)
            row.findViewById<TextView>(android.R.id.text1).text.toString() to row.findViewById<TextView>(android.R.id.text2).text.toString()
        }
    }

    @Test
    fun addedFavoritesAreListedSortedWithPortClampedAndFieldsCut() {
        acceptedMainActivity()
        val longUser = "u".repeat(70)
        // 99999999999 is beyond Int range and is stored clamped to 65535; the 70-character user
        // name is cut to 64.
        assertTrue(addFromMenu(R.id.editTextName to "Zeta", R.id.editTextIPAddress to "127.0.0.1",
            R.id.editTextPortNo to "99999999999", R.id.editTextUserName to longUser).isFinishing)
        addFromMenu(R.id.editTextName to "alpha", R.id.editTextIPAddress to "10.0.0.2")
        val list = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        // Sorting ignores case: "alpha" comes before "Zeta" even though 'Z' sorts before 'a' in
        // ASCII.
        assertEquals(listOf("alpha" to "10.0.0.2", "Zeta" to "127.0.0.1"), rows(list))
        // The stored list is sorted too, so Zeta is at index 1.
        val zeta = app.favorites[1]
        assertEquals("65535", zeta["PortNo"])
        assertEquals(longUser.substring(0, 64), zeta["Username"])
        assertEquals("11102", app.favorites[0]["PortNo"]) // a new entry starts with the setup port
    }

    @Test
    fun doneChecksBlankNameThenAddressThenDuplicateAndLimitOf500() {
        acceptedMainActivity()
        app.favorites.add(favorite("Line 1", "10.0.0.1", "11102"))
        val add = Robolectric.buildActivity(FavoriteAddActivity::class.java,
            Intent(app, FavoriteAddActivity::class.java).putExtra("nEditRow", -1)).setup().get()
        val done = findButton(add.window.decorView, "Done")!!
        val name = add.findViewById<EditText>(R.id.editTextName)
        val address = add.findViewById<EditText>(R.id.editTextIPAddress)
        // Checks run in this order: a blank name wins over a bad address, and a duplicate name is
        // checked only after the address is valid.
        for ((nameText, addressText, message) in listOf(
            Triple(" \t", "10.0.0.1:80", "Name is a blank."),
            Triple("Line 1", "10.0.0.1:80", "Invalid IP Address."),
            Triple("Line 1", "10.0.0.9", "'Line 1' already exists."))) {
            name.setText(nameText)
            address.setText(addressText)
            done.performClick()
            assertEquals(message, dialogMessage())
            (app.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(app.currentDialog)
            assertTrue((if (message.startsWith("Invalid")) address else name).isFocused) // OK returns to the faulty field
            // A failed Done never adds an entry.
            assertEquals(1, app.favorites.size)
        }
        assertFalse(add.isFinishing)

        // One existing entry plus 499 makes 500, the limit, so adding from the menu is refused.
        repeat(499) { app.favorites.add(favorite("F$it", "10.0.0.1", "1")) }
        val list = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.menu_add)
        assertNull(started(list, FavoriteAddActivity::class.java))
        assertEquals("Maximum 500 Limit is reached.\nUnable to add.", dialogMessage())
    }

    @Test
    fun editScreenEditsOnRowTapAndDeletesOnLeftZoneAfterPrompt() {
        acceptedMainActivity()
        app.favorites.add(favorite("One", "10.0.0.1", "11102"))
        app.favorites.add(favorite("Two", "10.0.0.2", "11102"))
        val editController = Robolectric.buildActivity(FavoriteEditActivity::class.java).setup()
        val edit = editController.get()
        val listView = edit.findViewById<ListView>(R.id.listView1)
        // Idling lets the list lay out its rows, so that getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle()
        val row = listView.getChildAt(1)
        // The ACTION_DOWN sets where the row was pressed before the item click: near the right
        // edge edits, the left zone deletes.
        val touch = { x: Float -> listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, row.top + 1f, 0)) }

        touch(listView.width - 2f)
        listView.performItemClick(row, 1, 1)
        val intent = started(edit, FavoriteAddActivity::class.java)!!
        assertEquals(1, intent.getIntExtra("nEditRow", -1))
        fillAndDone(intent, R.id.editTextName to "Two b", R.id.editTextIPAddress to "10.0.0.3")
        assertEquals(listOf("One" to "10.0.0.1", "Two b" to "10.0.0.3"), rows(edit))

        touch(1f)
        listView.performItemClick(listView.getChildAt(0), 0, 0)
        assertNull(started(edit, FavoriteAddActivity::class.java))
        assertEquals("Delete 'One'?", dialogMessage())
        (app.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Two b" to "10.0.0.3"), rows(edit))
        // Pausing and stopping the screen saves the list; clearing and reloading shows that it was
        // stored.
        editController.pause().stop() // leaving the screen saves
        app.favorites.clear()
        app.loadFavorites()
        assertEquals(listOf("Two b"), app.favorites.map { it["Name"] })
    }

    @Test
    fun savedFavoritesComeBackOnNextStart() {
        acceptedMainActivity()
        addFromMenu(R.id.editTextName to "B", R.id.editTextIPAddress to "10.0.0.2", R.id.editTextPassword to "pw")
        addFromMenu(R.id.editTextName to "A", R.id.editTextIPAddress to "10.0.0.1")
        // Copies are taken so the comparison does not depend on the maps the app holds.
        val saved = app.favorites.map { HashMap(it) }
        app.favorites = ArrayList()
        app.loadFavorites()
        assertEquals(saved, app.favorites)
        app.favorites = ArrayList()
        acceptedMainActivity() // a later start loads them once storage is usable
        assertEquals(saved, app.favorites)
    }

    @Test
    fun tapConnectsWithTheFavoriteAndAddButtonOffersNewOrEdit() {
        val main = acceptedMainActivity()
        Panel("--name", "Panel").use { panel ->
            app.favorites.add(favorite("Panel", "127.0.0.1", panel.port.toString()))
            val list = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
            list.findViewById<ListView>(R.id.listView1).performItemClick(null, 0, 0)
            panel.expect("HELLO")
            // The fields are tab-separated in map order: Name, PanelName (empty), IPAddress,
            // PortNo, Username and Password (both empty), Registerpassword.
            assertEquals("Panel\t\t127.0.0.1\t${panel.port}\t\t\tfalse", main.connectionItem)
            idleUntil(what = "connected") { main.connected && app.panelName == "Panel" }
            assertTrue(list.isFinishing)

            main.findViewById<View>(R.id.addFavoriteButton).performClick()
            assertEquals("Favorite", shadowOf(app.currentDialog as AlertDialog).title.toString())
            (app.currentDialog as AlertDialog).findViewById<Button>(R.id.button1).performClick()
            val add = Robolectric.buildActivity(FavoriteAddActivity::class.java, started(main, FavoriteAddActivity::class.java)).setup().get()
            // The name is suffixed with " (1)" because "Panel" already exists.
            assertEquals("Panel (1)", add.findViewById<EditText>(R.id.editTextName).text.toString())
            assertEquals(panel.port.toString(), add.findViewById<EditText>(R.id.editTextPortNo).text.toString())
            add.finish()

            main.findViewById<View>(R.id.addFavoriteButton).performClick()
            (app.currentDialog as AlertDialog).findViewById<Button>(R.id.button2).performClick()
            // The second button edits the existing favorite at row 0.
            assertEquals(0, started(main, FavoriteAddActivity::class.java)!!.getIntExtra("nEditRow", -1))
        }
    }

    @Test
    fun addButtonWithoutConnectionOpensAddScreenUnlessAt500() {
        val main = acceptedMainActivity()
        main.findViewById<View>(R.id.addFavoriteButton).performClick()
        // With no connection, the add screen opens directly, without a dialog.
        assertNull(app.currentDialog)
        assertEquals(-1, started(main, FavoriteAddActivity::class.java)!!.getIntExtra("nEditRow", 0))
        repeat(500) { app.favorites.add(favorite("F$it", "10.0.0.1", "1")) }
        main.findViewById<View>(R.id.addFavoriteButton).performClick()
        // The limit dialog is posted, so the test waits for it rather than reading it at once.
        idleUntil(what = "limit dialog") { app.currentDialog != null }
        assertEquals("Maximum 500 Limit is reached.\nUnable to add.", dialogMessage())
        assertNull(started(main, FavoriteAddActivity::class.java))
    }
}
