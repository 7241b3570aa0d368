/*
 * Shows the favorites in the same two-line list layout as FavoriteActivity, but for editing. It
 * registers on the application so FavoriteAddActivity can refresh its adapter, routes item clicks
 * through ItemClickDispatcher with code 5, and adds a ListTouchListener. It does not sort the
 * list, so rows keep whatever order the shared list already has.
 */
package com.zendevik.remotehmi

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import app.browse.ListRowAdapter
import insets.InsetsListener
import app.ui.listener.ItemClickDispatcher
import app.browse.ListTouchListener

class FavoriteEditActivity : AppCompatActivity() {
    @JvmField var adapter: ListRowAdapter? = null
    var touchX = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val myApp = application as MyApplication
        myApp.favoriteEditActivity = this
        // Reuses the favorites layout, so the same view ids are found below.
        setContentView(R.layout.activity_favorite)
        val linearLayout = findViewById<View>(R.id.favorite)
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, InsetsListener(12))
        setTitle(R.string.edit_favorite)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val from = arrayOf(
            "Name",
            "IPAddress"
        )
        val to = intArrayOf(android.R.id.text1, android.R.id.text2)
        val listView = findViewById<ListView>(R.id.listView1)
        adapter = ListRowAdapter(this, myApp.favorites, from, to)
        listView.adapter = adapter
        listView.onItemClickListener = ItemClickDispatcher(
            5,
            this
        )
        listView.setOnTouchListener(ListTouchListener(1, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        val myApp = application as MyApplication
        if (myApp.currentDialog != null && !myApp.isCurrentActivity(myApp.mainActivity)) {
            myApp.currentDialog!!.dismiss()
        }
        // Clears the reference only if no newer instance has replaced it.
        if (myApp.favoriteEditActivity === this) {
            myApp.favoriteEditActivity = null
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

    /**
     * Saves the shared list each time the screen stops, so changes made while it was visible are
     * written out.
     */
    override fun onStop() {
        super.onStop()
        (application as MyApplication).saveFavorites()
    }
}
