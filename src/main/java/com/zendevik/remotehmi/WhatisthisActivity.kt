/*
 * Shows a bundled HTML help page full screen in a WebView, kept clear of the system bars, with an
 * up arrow that closes the screen. While open it registers itself on the shared MyApplication
 * object. When destroyed it may dismiss the application's current dialog and clears that
 * registration only if it still points here.
 */
package com.zendevik.remotehmi

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class WhatisthisActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        (application as MyApplication).whatIsThisActivity = this
        val webView = WebView(applicationContext)
        webView.loadUrl("file:///android_asset/MoveButton.html")
        setContentView(webView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        // Keep the page clear of the system bars when drawing edge to edge
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            view.layoutParams = params
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
        setTitle(R.string.what_is_this)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Swallow long presses so no text selection or context menu appears
        webView.setOnLongClickListener { true }
        webView.isLongClickable = false
    }

    override fun onDestroy() {
        super.onDestroy()
        val application = application as MyApplication
        // A pending dialog is dismissed only when the main activity is not the current one.
        application.currentDialog.let {
            if(it != null &&
                !application.isCurrentActivity(application.mainActivity)
            ) {
                it.dismiss()
            }
        }

        // The identity check keeps a newer instance's registration from being wiped when an older
        // one is destroyed.
        if(application.whatIsThisActivity === this) {
            application.whatIsThisActivity = null
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId)
        {
            // The up arrow simply finishes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
