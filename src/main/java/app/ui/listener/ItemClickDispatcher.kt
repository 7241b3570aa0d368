/*
 * Routes list item taps to different actions, chosen by the integer kind and the activity passed
 * as target when the listener is built. Kind 2 reads a browse row's flag and either shows an error
 * dialog or schedules a connection probe. Kind 3 maps fixed row positions to the favorites screen,
 * the browse screen or an address dialog. Kind 4 turns a favorite row into one tab-separated
 * connection string for the main activity. Any other kind treats the target as the favorites
 * editor and splits taps into delete or edit by horizontal touch position.
 */
package app.ui.listener

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.ConnectionActivity
import com.zendevik.remotehmi.FavoriteActivity
import com.zendevik.remotehmi.FavoriteAddActivity
import com.zendevik.remotehmi.FavoriteEditActivity
import com.zendevik.remotehmi.MyApplication
import java.util.Timer
import app.browse.ConnectionProbeTask
import app.browse.FavoriteDeleteListener

/**
 * The kind must agree with the target's class; a mismatch throws ClassCastException at the cast
 * inside that branch.
 */
class ItemClickDispatcher(
    val kind: Int,
    val target: Any
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        when (kind) {
            2 -> { // BrowseActivity
                val ba = target as BrowseActivity
                val app = ba.application as MyApplication
                // While the application holds a current dialog, taps on browse rows do nothing.
                if (app.currentDialog != null) return
                @Suppress("UNCHECKED_CAST")
                val item = parent.getItemAtPosition(position) as MutableMap<String, String>
                // The !! throws if a row has no BrowseFlag entry; flags "2" and "1" show a
                // message, and any other value starts the probe.
                val flag = item["BrowseFlag"]!!
                if (flag == "2") {
                    // Showing a dialog on an activity that is already finishing is skipped, since
                    // its window may be gone.
                    if (!ba.isFinishing) {
                        val d = AlertDialog.Builder(ba)
                            .setMessage("Firmware version and remote client version do not match.")
                            .setPositiveButton("OK", null)
                            .show()
                        app.attachDialog(ba, d)
                    }
                } else if (flag == "1") {
                    if (!ba.isFinishing) {
                        val d = AlertDialog.Builder(ba)
                            .setMessage("Remote Access is NOT Enabled.")
                            .setPositiveButton("OK", null)
                            .show()
                        app.attachDialog(ba, d)
                    }
                } else {
                    // A new Timer is made on every tap; the probe task receives that timer along
                    // with the row and runs once after 200 ms.
                    val timer = Timer()
                    timer.schedule(ConnectionProbeTask(app, item, timer), 200)
                }
            }
            3 -> { // ConnectionActivity
                val ca = target as ConnectionActivity
                // Positions are a fixed row order; positions other than 0, 1 and 2 do nothing.
                when (position) {
                    0 -> {
                        val app = ca.application as MyApplication
                        // Favorites open only when storagePermission is 1 (granted) or on API 29
                        // and above; otherwise the tap does nothing.
                        if (app.storagePermission == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val intent = Intent(ca.applicationContext, FavoriteActivity::class.java)
                            ca.startActivity(intent)
                        }
                    }
                    1 -> {
                        val intent = Intent(ca.applicationContext, BrowseActivity::class.java)
                        ca.startActivity(intent)
                    }
                    2 -> {
                        val app = ca.application as MyApplication
                        val main = app.mainActivity
                        // When no main activity is registered, the tap is ignored.
                        if (main != null) {
                            main.uiHandler.showAddressDialog(ca, "")
                        }
                    }
                }
            }
            4 -> { // FavoriteActivity
                @Suppress("UNCHECKED_CAST")
                val item = parent.getItemAtPosition(position) as MutableMap<String, String>
                val app = (target as FavoriteActivity).application as MyApplication
                // The saved user name is cleared before the favorite is applied.
                app.userName = ""
                // Seven fields are joined by tabs in fixed order; for example Name "Home" and
                // PanelName "P1" give "Home\tP1\t..." and a missing key is written as "null".
                val connectionItem = String.format(
                    "%s\t%s\t%s\t%s\t%s\t%s\t%s",
                    item["Name"], item["PanelName"], item["IPAddress"], item["PortNo"],
                    item["Username"], item["Password"], item["Registerpassword"]
                )
                // Unlike the position 2 branch, this throws a NullPointerException when no main
                // activity is registered.
                app.mainActivity!!.applyConnectionItem(connectionItem)
            }
            else -> { // FavoriteEditActivity
                val fa = target as FavoriteEditActivity
                val app = fa.application as MyApplication
                if (app.currentDialog != null) return
                val textView = view!!.findViewById<TextView>(android.R.id.text1)
                // With compoundPaddingLeft of 60 px, for example, the delete zone covers touch x
                // values below 105.
                val deleteZoneEnd = textView.compoundPaddingLeft + 45
                // Left of the text start asks for deletion; elsewhere opens the editor
                if (fa.touchX < deleteZoneEnd) {
                    @Suppress("UNCHECKED_CAST")
                    val item = parent.getItemAtPosition(position) as MutableMap<String, String>
                    val name = item["Name"]!!
                    if (!fa.isFinishing) {
                        val d = AlertDialog.Builder(fa)
                            .setMessage(String.format("Delete '%s'?", name))
                            .setPositiveButton("Yes", FavoriteDeleteListener(app, name, position))
                            .setNegativeButton("No", null)
                            .show()
                        app.attachDialog(fa, d)
                    }
                } else {
                    val intent = Intent(fa.applicationContext, FavoriteAddActivity::class.java)
                    // These extras make the add screen open as an editor for the tapped row index.
                    intent.putExtra("bEditMode", true)
                    intent.putExtra("nEditRow", position)
                    fa.startActivity(intent)
                }
            }
        }
    }
}
