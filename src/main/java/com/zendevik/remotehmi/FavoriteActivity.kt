/*
 * Lists the saved favorites, with each row showing its "Name" and "IPAddress" values. Before
 * listing, it sorts the shared favorites list in place by name, ignoring case. The activity
 * registers itself on the application object so FavoriteAddActivity can refresh this adapter after
 * a save, and it unregisters in onDestroy. The options menu opens FavoriteAddActivity for a new
 * entry or FavoriteEditActivity.
 */
package com.zendevik.remotehmi

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import app.browse.ComparatorAdapter
import app.browse.ListRowAdapter
import insets.InsetsListener
import app.ui.listener.ItemClickDispatcher
import java.util.Collections

class FavoriteActivity : AppCompatActivity() {
    /**
     * Read by FavoriteAddActivity, which calls notifyDataSetChanged on it after adding or
     * replacing an entry.
     */
    @JvmField var adapter: ListRowAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val myApp = application as MyApplication
        myApp.favoriteActivity = this
        setContentView(R.layout.activity_favorite)
        val linearLayout = findViewById<View>(R.id.favorite)
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, InsetsListener(10))
        setTitle(R.string.favorite)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Sorting reorders the shared list itself, so row indexes used elsewhere refer to the
        // sorted order; for example "beta", "Alpha" become "Alpha", "beta".
        if (myApp.favorites.size > 1) //sort dictionary list
            Collections.sort(myApp.favorites, ComparatorAdapter(0, { o1: Any?, o2: Any? ->
                (o1 as Map<*, *>)["Name"].toString().compareTo((o2 as Map<*, *>)["Name"].toString(), ignoreCase = true)
            }))
        val from = arrayOf(
            "Name",
            "IPAddress"
        )
        val to = intArrayOf(android.R.id.text1, android.R.id.text2)
        val listView = findViewById<ListView>(R.id.listView1)
        adapter = ListRowAdapter(this, myApp.favorites, from, to)
        listView.adapter = adapter
        listView.onItemClickListener = ItemClickDispatcher(
            4,
            this
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add, menu)
        menuInflater.inflate(R.menu.edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApp = application as MyApplication
        if (myApp.currentDialog != null && !myApp.isCurrentActivity(myApp.mainActivity)) {
            myApp.currentDialog!!.dismiss()
        }
        // Clears the reference only while it still points to this instance, so a newer instance
        // that registered itself is left in place.
        if (myApp.favoriteActivity === this) {
            myApp.favoriteActivity = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        if (id == R.id.menu_add) {
            val myApp = application as MyApplication
            // At 500 or more entries the limit dialog is shown instead of the add screen.
            if (myApp.favorites.size >= 500) {
                myApp.mainActivity!!.showFavoriteLimitDialog(this)
                return true
            }
            val intent = Intent(applicationContext, FavoriteAddActivity::class.java)
            // Edit mode true with row -1 makes the add screen start with blank fields and the port
            // from settings.
            intent.putExtra("bEditMode", true)
            intent.putExtra("nEditRow", -1)
            startActivity(intent)
            return true
        }
        if (id == R.id.menu_edit) {
            val intent = Intent(
                applicationContext,
                FavoriteEditActivity::class.java
            )
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
