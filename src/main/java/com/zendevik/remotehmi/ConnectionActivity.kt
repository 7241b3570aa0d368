/*
 * Shows a connection screen whose ListView lists three choices taken from string resources, and
 * sends item clicks to an ItemClickDispatcher. On creation the activity records itself in the
 * application's connectionActivity field. On destruction it clears that field and dismisses the
 * application's current dialog unless the main activity is current. The toolbar's up arrow
 * finishes the activity.
 */
package com.zendevik.remotehmi

import androidx.activity.enableEdgeToEdge
import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.widget.ListView
import app.ui.listener.ItemClickDispatcher
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayList
import insets.InsetsListener
import androidx.core.view.ViewCompat
import app.browse.ConnectionListAdapter

class ConnectionActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        val app = application as MyApplication
        app.connectionActivity = this
        setContentView(R.layout.activity_connection)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.connection), InsetsListener(9))
        setTitle(R.string.connection)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val listView = findViewById<ListView>(R.id.listView1)
        // The list always holds exactly these three entries, added in this order.
        val items = ArrayList<String>()
        items.add(resources.getString(R.string.favorite))
        items.add(resources.getString(R.string.browse))
        items.add(resources.getString(R.string.input_ip_address))

        listView.setAdapter(ConnectionListAdapter(this, items))

        // Set click handler
        listView.onItemClickListener = ItemClickDispatcher(3, this)
    }

    public override fun onDestroy() {
        super.onDestroy()

        val app = application as MyApplication
        val dialog: Dialog? = app.currentDialog
        if (dialog != null && !app.isCurrentActivity(app.mainActivity)) {
            dialog.dismiss()
        }
        // The identity check means that if a newer ConnectionActivity has already registered
        // itself, destroying this older instance does not clear it.
        if (app.connectionActivity === this) {
            app.connectionActivity = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                // App icon (up arrow) clicked; go back
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
