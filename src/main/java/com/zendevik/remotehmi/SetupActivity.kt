/*
 * A settings screen that hosts a preference fragment built from preference_setup. On a fresh
 * creation it copies the current Quality, Screen and Object values from the application's settings
 * into preferences so the fragment shows them. onResume disables fields according to the main
 * activity's connection state. onStop reloads the settings into the application and pushes them to
 * the main activity. The companion flag recreating skips both the copy and the push and, on API 34
 * and up, turns off the open and close transitions.
 */
package com.zendevik.remotehmi

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import app.browse.RestartClickListener
import insets.InsetsListener

class SetupActivity: AppCompatActivity() {
    @JvmField var preferenceFragment: SetupPreferencesFragment? = null
    override fun onCreate(savedInstanceState: Bundle?)                  {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val myApplication = application as MyApplication
        // Registered so the application can reach this screen; onDestroy clears it only if it
        // still points here.
        myApplication.setupActivity = this
        setContentView(R.layout.activity_setup)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.setup), InsetsListener(13))
        if (!recreating) {
            // A null bundle means a fresh start rather than a restore, so values the user was
            // editing are not overwritten.
            if (savedInstanceState == null) {
                val settings = myApplication.settings
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val editor = prefs.edit()
                editor.putString("Quality", settings.quality.toString())
                editor.putString("Screen", settings.screenTimeout.toString())
                editor.putString("Object", settings.objectTimeout.toString())
                editor.apply()
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        }
        @Suppress("DEPRECATION")
        val setupPreferencesFragment = SetupPreferencesFragment()
        preferenceFragment = setupPreferencesFragment
        val transaction = supportFragmentManager.beginTransaction()
        // replace drops any fragment the manager restored into the container, so exactly one
        // instance is shown.
        transaction.replace(R.id.setup_container, setupPreferencesFragment)
        transaction.commit()
        setTitle(R.string.setup)
        // The non-null assertion needs a theme that provides an action bar.
        supportActionBar!!.setHomeButtonEnabled(true)
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean               {
        menuInflater.inflate(R.menu.setup, menu)
        return true
    }
    override fun onDestroy()                                            {
        super.onDestroy()
        val myApplication = application as MyApplication
        // The shared dialog is dismissed unless the main activity is current, so a dialog from
        // this screen does not outlive it; currentDialog itself is not reset here.
        if (myApplication.currentDialog != null && !myApplication.isCurrentActivity(myApplication.mainActivity)) {
            myApplication.currentDialog?.dismiss()
        }
        if (myApplication.setupActivity === this) myApplication.setupActivity = null
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean         {
        val myApplication = application as MyApplication
        return when (item.itemId) {
            R.id.menu_reset -> handleReset(myApplication)
            R.id.menu_about -> handleAbout(myApplication)
            android.R.id.home -> handleBack()
            else -> super.onOptionsItemSelected(item) }
    }
    override fun onResume()                                             {
        super.onResume()
        val myApplication = application as MyApplication
        // Both checks need mainActivity to be set. PortNo is disabled while a stop request is
        // pending.
        if (myApplication.mainActivity!!.remoteSession.state.workerState.stopRequested) preferenceFragment!!
            .findPreference<EditTextPreference>("PortNo")!!.isEnabled = false
        // Quality, Screen and Object can be edited only while connected.
        if (!myApplication.mainActivity!!.connected) {
            preferenceFragment!!.findPreference<EditTextPreference>("Quality")!!.isEnabled = false
            preferenceFragment!!.findPreference<EditTextPreference>("Screen")!!.isEnabled = false
            preferenceFragment!!.findPreference<EditTextPreference>("Object")!!.isEnabled = false
        }
    }
    override fun onStop()                                               {
        super.onStop()
        if (!recreating) {
            val myApplication = application as MyApplication
            val settings = myApplication.settings
            val mainActivity = myApplication.mainActivity!!
            val handler = mainActivity.uiHandler
            // Settings are reloaded first, so the values sent next and the status bar choice
            // reflect the edited preferences.
            myApplication.loadSettings()
            mainActivity.sendTouchEvent(0, 0)
            // Two messages of what 16 go to the main activity's handler, with arg1 1 and then 2
            // and "Force" as the object.
            handler.sendMessage(handler.obtainMessage(16, 1, 0, "Force"))
            handler.sendMessage(handler.obtainMessage(16, 2, 0, "Force"))
            mainActivity.findViewById<LinearLayout>(R.id.linearLayout2).visibility =
                if (settings.statusBar) View.VISIBLE else View.INVISIBLE
            if (settings.statusBar) mainActivity.startStatusTimer() else mainActivity.stopStatusTimer()
        }
        // Cleared on every stop, whether or not the update above was skipped.
        recreating = false
    }
    private fun handleBack(): Boolean                                   {
        finish()
        return true
    }
    private fun handleAbout(myApplication: MyApplication): Boolean      {
        // No second About screen is started while one is already registered.
        if (myApplication.aboutActivity == null) {
            startActivity(Intent(applicationContext, AboutActivity::class.java))
        }
        return true
    }
    private fun handleReset(myApplication: MyApplication): Boolean      {
        // Only one tracked dialog at a time; the Yes button hands the reset to
        // RestartClickListener.
        if ((myApplication.currentDialog == null) && (!isFinishing)) {
            val dialog = AlertDialog.Builder(this)
                .setMessage("Load Default Settings?")
                .setPositiveButton("Yes", RestartClickListener(this, myApplication))
                .setNegativeButton("No", null).show()
            myApplication.attachDialog(this, dialog)
        }
        return true
    }
    class SetupPreferencesFragment: PreferenceFragmentCompat() {
        /**
         * The preference keys in this resource must match those that onResume looks up and that
         * loadSettings reads.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preference_setup, rootKey)
        }
    }
    companion object                                                    {
        @JvmField var recreating = false
    }
}
