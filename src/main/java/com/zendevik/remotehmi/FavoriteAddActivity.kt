/*
 * Edits one favorite, a map of string fields, and stores it in the application's shared favorites
 * list. onCreate fills the form from one of three sources chosen by the intent extras: the main
 * activity's current tab-separated connection item, blank defaults, or the existing entry at the
 * given row. onClickDoneButton reads the form back and rejects a blank name, an address the
 * refresher marks as 0 or -1, or a name used by another row. It then writes the entry, refreshes
 * both list screens and saves. parsedAddress is shared with FavoriteListRefresher across the
 * joined threads.
 */
package com.zendevik.remotehmi

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import action.DelayedCall
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import app.browse.EditTextFocusListener
import app.browse.FavoriteListRefresher
import app.browse.FocusEditClickListener
import insets.InsetsListener

@SuppressLint("DefaultLocale")
class FavoriteAddActivity : AppCompatActivity() {
    var name = ""
    var panelName = ""
    @JvmField var ipAddress = ""
    var portNo = ""
    var userName = ""
    var password = ""
    var registerPassword = false
    /**
     * Set by FavoriteListRefresher while this activity waits on the joined thread; it is reset to
     * 0 before each run so a value from an earlier run is not read.
     */
    @JvmField var parsedAddress = 0
    var editMode = false
    /**
     * Index into myApp.favorites of the entry being edited, or -1 for a new entry.
     */
    var editRow = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val myApp = application as MyApplication
        myApp.favoriteAddActivity = this
        setContentView(R.layout.activity_favoriteadd)
        val linearLayout = findViewById<View>(R.id.favoriteadd)
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, InsetsListener(11))
        editMode = intent.getBooleanExtra("bEditMode", true)
        editRow = intent.getIntExtra("nEditRow", -1)
        // Any row of 0 or more means editing that row, whatever bEditMode says.
        setTitle(if (editRow < 0) R.string.add_favorite else R.string.edit_favorite)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (editRow < 0) {
            if (!editMode) {
                // Fields in order are name, panel name, address, port, user name, password and
                // register flag, matching the format built in onClickDoneButton; trailing empty
                // fields are dropped, so each index is checked against the size.
                val connectionFields =//split connection item
                    myApp.mainActivity!!.connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                panelName = myApp.panelName
                ipAddress = if (2 < connectionFields.size) connectionFields[2] else ""
                // When the connection item has no name, the port, user name and password come from
                // the application's current panel values instead, with the port formatted as a
                // decimal string.
                if ((if (connectionFields.isNotEmpty()) connectionFields[0] else "").isNotEmpty()) {
                    portNo = if (3 < connectionFields.size) connectionFields[3] else ""
                    userName = if (4 < connectionFields.size) connectionFields[4] else ""
                    password = if (5 < connectionFields.size) connectionFields[5] else ""
                } else {
                    portNo = String.format("%d", myApp.panelPort)
                    userName = myApp.userName
                    password = myApp.password
                }
                name = panelName
                // Picks the first free name: if "Panel" is taken it tries "Panel (1)", then "Panel
                // (2)", and each hit restarts the scan from row 0 with the next number.
                var nameNumber = 1
                var duplicated = true
                while (duplicated) {
                    duplicated = false
                    val numFavorites = myApp.favorites.size
                    for (row in 0 until numFavorites) {
                        val favorite = myApp.favorites[row]
                        if (favorite["Name"] == name) {
                            name = String.format("%s (%d)", panelName, nameNumber++)
                            duplicated = true
                            break
                        }
                    }
                }
            } else {
                name = ""
                panelName = ""
                ipAddress = ""
                // A blank new entry starts with the port from settings and an empty address and
                // name.
                portNo = String.format("%d", myApp.settings.port)
                userName = ""
                password = ""
            }
            registerPassword = false
        } else {
            val favorite =
                myApp.favorites[editRow]
            // Each key must be present in the stored map, or the !! throws.
            name = favorite["Name"]!!
            panelName = favorite["PanelName"]!!
            ipAddress = favorite["IPAddress"]!!
            portNo = favorite["PortNo"]!!
            userName = favorite["Username"]!!
            password = favorite["Password"]!!
            registerPassword = java.lang.Boolean.parseBoolean(favorite["Registerpassword"]!!)
        }
        val editTextName = findViewById<EditText>(R.id.editTextName)
        val editTextPortNo = findViewById<EditText>(R.id.editTextPortNo)
        val editTextIPAddress =
            findViewById<EditText>(R.id.editTextIPAddress)
        val editTextUserName =
            findViewById<EditText>(R.id.editTextUserName)
        val editTextPassword =
            findViewById<EditText>(R.id.editTextPassword)
        val checkBoxRegisterPassword =
            findViewById<CheckBox>(R.id.checkBoxRegisterPassword)
        editTextName.setText(name)
        editTextPortNo.setText(portNo)
        editTextIPAddress.setText(ipAddress)
        editTextUserName.setText(userName)
        editTextPassword.setText(password)
        checkBoxRegisterPassword.isChecked = registerPassword
        // Connection fields are locked when copying the current connection and, as set below, when
        // the edited entry resolves to the current panel's address while connected; only the name
        // then stays editable.
        var lockConnectionFields = false
        if (!editMode && editRow < 0) {
            lockConnectionFields = true
        }
        // The check runs on a separate thread but join blocks this one until it finishes. The
        // refresher sets parsedAddress.
        if (editRow >= 0 && myApp.mainActivity!!.connected) {
            // This runs only while connected; the refresher's result is compared below with the
            // current panel address.
            parsedAddress = 0
            val thread =
                Thread(FavoriteListRefresher(this, 1))
            thread.priority = Thread.MAX_PRIORITY
            thread.start()
            try {
                thread.join()
            } catch (e: InterruptedException) {
            }
            lockConnectionFields = parsedAddress == myApp.panelAddress
        }
        if (lockConnectionFields) {
            editTextPortNo.isEnabled = false
            editTextIPAddress.isEnabled = false
            editTextUserName.isEnabled = false
            editTextPassword.isEnabled = false
            editTextName.onFocusChangeListener =
                EditTextFocusListener(editTextPortNo, this)
        }
        // Example: panel name "P1" turns " - xxxxx" in the title into " - P1", while an empty
        // panel name removes that placeholder.
        var panelNameSuffix = panelName
        if (panelNameSuffix.isNotEmpty()) {
            panelNameSuffix = " - $panelName"
        }
        val textView = findViewById<TextView>(R.id.textView1)
        textView.text = resources.getString(R.string.title_panel_xxxxx).replace(" - xxxxx", panelNameSuffix)
        // With a name already filled in, the keyboard stays hidden and the cursor goes to the end
        // of the name.
        if (editTextName.length() != 0) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            )
            editTextName.setSelection(editTextName.length())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApp = application as MyApplication
        if (myApp.currentDialog != null && !myApp.isCurrentActivity(myApp.mainActivity)) {
            myApp.currentDialog!!.dismiss()
        }
        // Clears the reference only while it still points to this instance, so a newer registered
        // instance is kept.
        if (myApp.favoriteAddActivity === this) {
            myApp.favoriteAddActivity = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onClickDoneButton(view: View?) {
        //don't perform when exist modal dialog
        val myApp = application as MyApplication
        // Returning while a dialog is attached keeps a second tap from stacking another dialog.
        if (myApp.currentDialog != null) {
            return
        }

        //get input values
        val editTextName = findViewById<EditText>(R.id.editTextName)
        val editTextPortNo = findViewById<EditText>(R.id.editTextPortNo)
        val editTextIPAddress =
            findViewById<EditText>(R.id.editTextIPAddress)
        val editTextUserName =
            findViewById<EditText>(R.id.editTextUserName)
        val editTextPassword =
            findViewById<EditText>(R.id.editTextPassword)
        val checkBoxRegisterPassword =
            findViewById<CheckBox>(R.id.checkBoxRegisterPassword)
        name = editTextName.text.toString()
        portNo = editTextPortNo.text.toString()
        ipAddress = editTextIPAddress.text.toString()
        userName = editTextUserName.text.toString()
        password = editTextPassword.text.toString()
        registerPassword = checkBoxRegisterPassword.isChecked

        //check blank of name
        var nameIsValid = false
        // Characters below the space code and spaces don't count, so a name of only spaces or tabs
        // is blank while " a" is valid.
        for (c in name) {
            if (c.code < ' '.code || c == ' ') {
                continue
            }
            nameIsValid = true
            break
        }
        if (!nameIsValid) {
            // The dialog is shown only while the activity is not finishing.
            if (!isFinishing) {
                val dialog = AlertDialog.Builder(this)
                    .setMessage("Name is a blank.")
                    .setPositiveButton("OK", FocusEditClickListener(this, 0))
                    .show()
                myApp.attachDialog(this, dialog)
            }
            return
        }

        //check the address, then the same name
        parsedAddress = 0
        val thread =
            Thread(FavoriteListRefresher(this, 0))
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
        try {
            thread.join()
        } catch (e: InterruptedException) {
        }
        var row = -1
        // Both 0 and -1 count as an invalid address.
        if (parsedAddress != 0 && parsedAddress != -1) {
            val numFavorites = myApp.favorites.size
            for (i in 0 until numFavorites) {
                val favorite = myApp.favorites[i]
                if (favorite["Name"] == name) {
                    row = i
                    break
                }
            }

            //check exist same name
            if (row >= 0 && row != editRow) {
                if (!isFinishing) {
                    val dialog = AlertDialog.Builder(this)
                        .setMessage(String.format("'%s' already exists.", name))
                        .setPositiveButton("OK", FocusEditClickListener(this, 1))
                        .show()
                    myApp.attachDialog(this, dialog)
                }
                return
            }
        } else {
            if (!isFinishing) {
                val dialog = AlertDialog.Builder(this)
                    .setMessage("Invalid IP Address.")
                    .setPositiveButton("OK", FocusEditClickListener(this, 2))
                    .show()
                myApp.attachDialog(this, dialog)
            }
            return
        }
        // A blank port becomes 0, and the value is clamped to 0..65535. Text that is not a number
        // also becomes 0.
        val port = Math.max(0, portNo.toBigIntegerOrNull()?.min(65535.toBigInteger())?.toInt() ?: 0)

        //append or replace dictionary
        val favorite: MutableMap<String, String> = HashMap()
        favorite["Name"] = name
        // The panel name, user name and password are cut to at most 64 characters and the address
        // to 127; the name is stored uncut.
        favorite["PanelName"] = panelName.substring(0, Math.min(64, panelName.length))
        favorite["IPAddress"] = ipAddress.substring(0, Math.min(127, ipAddress.length))
        favorite["PortNo"] = port.toString()
        favorite["Username"] = userName.substring(0, Math.min(64, userName.length))
        favorite["Password"] = password.substring(0, Math.min(64, password.length))
        favorite["Registerpassword"] = registerPassword.toString()
        // Built from the stored, already cut values, so the main activity's copy matches the list
        // entry field for field.
        val connectionItem =
            String.format(
                "%s\t%s\t%s\t%s\t%s\t%s\t%s",
                favorite["Name"],
                favorite["PanelName"],
                favorite["IPAddress"],
                favorite["PortNo"],
                favorite["Username"],
                favorite["Password"],
                favorite["Registerpassword"]
            )
        if (editRow < 0) {
            myApp.favorites.add(favorite)
            // A copied current connection also replaces the main activity's connection item; a
            // blank new entry does not.
            if (!editMode) {
                myApp.mainActivity!!.connectionItem = connectionItem
            }
        } else {
            val oldFavorite = myApp.favorites[editRow]
            // If the edited entry is the current connection, the main activity's copy is updated
            // too and, while not connected, its panel address is resolved again.
            if (oldFavorite["Name"] == (myApp.mainActivity!!.connectionItem
                    .split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().firstOrNull() ?: "")
            ) {
                myApp.mainActivity!!.connectionItem = connectionItem
                if (!myApp.mainActivity!!.connected) {
                    val resolveThread = Thread(DelayedCall(myApp, favorite, 3))
                    resolveThread.priority = Thread.MAX_PRIORITY
                    resolveThread.start()
                    try {
                        resolveThread.join()
                    } catch (e: InterruptedException) {
                    }
                }
            }
            // The entry replaces the old one at the same index, keeping the list's order.
            myApp.favorites[editRow] = favorite
        }
        // Either list screen may be open, so each registered one has its adapter refreshed before
        // the list is saved.
        val favoriteEditActivity = myApp.favoriteEditActivity
        if (favoriteEditActivity != null) {
            favoriteEditActivity.adapter!!.notifyDataSetChanged()
        }
        val favoriteActivity = myApp.favoriteActivity
        if (favoriteActivity != null) {
            favoriteActivity.adapter!!.notifyDataSetChanged()
        }
        myApp.saveFavorites()
        finish()
    }

    /**
     * Leaves without touching the favorites list.
     */
    fun onClickCancelButton(view: View?) {
        finish()
    }
}
