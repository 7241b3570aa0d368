/*
 * Holds the process-wide state that the app's screens share: a reference to each live activity,
 * the dialog now shown, the connection details, the favorites list and the settings read from
 * shared preferences. Favorites are stored on external storage as a Java-serialized list. Saving
 * puts a version record first and loading skips it, and loading accepts only list and map classes.
 * loadSettings copies default shared preferences into the settings object, first writing defaults
 * when the port key is missing. persistState stops or resets the connection and records the unlock
 * button position. Dialogs are tracked through attachDialog and forgotten through
 * onDialogDismissed or clearDialog.
 */
package com.zendevik.remotehmi

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.preference.PreferenceManager
import app.browse.AppLifecycleCallbacks
import app.browse.DialogDismissListener
import app.browse.SyncState
import app.browse.DisplayState
import app.browse.NetUtils
import android.net.ConnectivityManager
import android.net.Network
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer

@Suppress("MemberVisibilityCanBePrivate")
class MyApplication : Application() {
    override fun onCreate()                                     {
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifecycleCallbacks(this))
        // The file name is built from the app name resource, so it must be set here before
        // loadFavorites or saveFavorites build their paths.
        favoriteFileName = String.format("%s Favorite.dat", resources.getString(R.string.app_name))
    }

    /**
     * Synchronized so the cancel and the reset to null happen as one step when called from more
     * than one thread; after it, pendingTask reports null.
     */
    @Synchronized fun cancelTimer()                             {
        backgroundTimer?.cancel()
        backgroundTimer = null
    }
    /**
     * Callers always get a non-null string: an empty one when the package lookup fails or the
     * package has no version name.
     */
    fun getAppVersion(): String                                 {
        val packageInfo: PackageInfo
        try {
            //---get the package info---
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return ""
        }
        return packageInfo.versionName ?: ""
    }
    /**
     * Compares by identity, and a null argument never matches, even while currentActivity is also
     * null.
     */
    fun isCurrentActivity(activity: Activity?): Boolean         =
        activity != null && activity === currentActivity
    fun loadFavorites()                                         {
        val newFavorites = ArrayList<MutableMap<String, String>>()
        try {
            // Below Android 10 the root is shared external storage; from Q on it is the
            // app-specific external directory. Both then add an app-name folder and the file name,
            // giving "<root>/<app name>/<app name> Favorite.dat".
            val path = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Environment.getExternalStorageDirectory().path
            else getExternalFilesDir(null)!!.toString()
            val filePath = String.format("%s/%s", path +
                    String.format("/%s", resources.getString(R.string.app_name)), favoriteFileName)
            FileInputStream(filePath).use { fis ->
                val ois = object : ObjectInputStream(fis) {
                    private val favoriteClasses = setOf(
                        "java.util.ArrayList", "java.util.HashMap", "java.util.LinkedHashMap")
                    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                        if (desc.name !in favoriteClasses) throw InvalidClassException(desc.name)
                        return super.resolveClass(desc)
                    }
                }
                @Suppress("UNCHECKED_CAST")
                val favorites = ois.readObject() as MutableList<MutableMap<String, String>>
                // The first entry holds the version record, not a favorite
                for (i in 0 until favorites.size) if (i != 0) newFavorites.add(NetUtils.decodeConfig(favorites[i]) as MutableMap<String, String>)
                ois.close()
            }
            // Any read or cast failure skips this, so the in-memory favorites are kept rather than
            // replaced with nothing.
            favorites = newFavorites
        } catch (_: Exception) {
        }
    }
    /**
     * A missing PortNo counts as a first run, and all defaults are written. Otherwise only AllowUC
     * is added when it is absent. Each string value then goes through NetUtils.parseNumber, and
     * the getString fallbacks match writeDefaultPreferences.
     */
    fun loadSettings()                                          {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        if (prefs.getString("PortNo", null) == null) writeDefaultPreferences(prefs)
        else if (!prefs.contains("AllowUC")) {
            val editor = prefs.edit()
            editor.putBoolean("AllowUC", true)
            editor.apply()
        }
        val portNo = prefs.getString("PortNo", "11102")!!
        settings.port = NetUtils.parseNumber(portNo)
        val timeOut = prefs.getString("Timeout", "3000")!!
        settings.timeout = NetUtils.parseNumber(timeOut)
        settings.beep = prefs.getBoolean("Beep", true)
        settings.statusBar = prefs.getBoolean("StatusBar", true)
        settings.allowUnencrypted = prefs.getBoolean("AllowUC", true)
        val quality = prefs.getString("Quality", "60")!!
        // toByte keeps only the low 8 bits, so a parsed 200 becomes -56; values from 0 to 127 pass
        // through unchanged.
        settings.quality = NetUtils.parseNumber(quality).toByte()
        val screenTimeOut = prefs.getString("Screen", "2000")!!
        settings.screenTimeout = NetUtils.parseNumber(screenTimeOut)
        val buttonTimeOut = prefs.getString("Object", "200")!!
        settings.objectTimeout = NetUtils.parseNumber(buttonTimeOut)
    }
    /**
     * Clears only when the dismissed dialog is the tracked one, so a late dismissal of an older
     * dialog does not forget a newer one. While lastActivityTime is still 0, the controls are set
     * to hide after 5000 ms.
     */
    fun onDialogDismissed(dialog: DialogInterface)              {
        if (currentDialog === dialog) {
            currentDialog = null
            if (lastActivityTime == 0L) mainActivity?.scheduleHideControls(5000L)
        }
    }
    /**
     * A non-empty list is written to the file, and an empty list deletes the file. The folder is
     * made with mkdir, one level only. Any failure ends in an alert on a visible screen.
     */
    fun saveFavorites()                                         {
        try {
            val path = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) Environment.getExternalStorageDirectory().path
            else getExternalFilesDir(null)!!.toString()
            val dataPath = path + String.format("/%s", resources.getString(R.string.app_name))
            val filePath = String.format("%s/%s", dataPath, favoriteFileName)
            if (favorites.isNotEmpty()) {
                val dir = File(dataPath)
                if (!dir.exists()) dir.mkdir().let { if (!it) throw Exception() }
                FileOutputStream(filePath).use { fos ->
                    val oos = ObjectOutputStream(fos)
                    // The first element is a map holding only the app version, which loadFavorites
                    // skips by index. Each favorite goes through encodeConfig, and loading
                    // reverses that with decodeConfig.
                    val safeFavorites = ArrayList<Any>()
                    val favorite = HashMap<String, String>()
                    favorite["Version"] = getAppVersion()
                    safeFavorites.add(favorite)
                    for (i in 0 until favorites.size)
                        @Suppress("UNCHECKED_CAST")
                        safeFavorites.add(NetUtils.encodeConfig(favorites[i] as Map<String, String>))
                    oos.writeObject(safeFavorites)
                    oos.close()
                }
            }
            else File(filePath).let { if (it.exists()) it.delete().let { deleted -> if (!deleted) throw Exception() } }
        } catch (_: Exception) {
            // The alert is hosted by favoriteActivity when one of the three favorite screens is
            // current. It falls back to mainActivity when that yields null.
            val activity: Activity? = (if (isCurrentActivity(favoriteActivity)) favoriteActivity
            else if (isCurrentActivity(favoriteAddActivity)) favoriteActivity
            else if (isCurrentActivity(favoriteEditActivity)) favoriteActivity else null)
                ?: mainActivity
            // No alert is shown without a host or on a finishing activity, since a dialog cannot
            // be shown on a window that is going away.
            if (activity != null && !activity.isFinishing) {
                val dialog = AlertDialog.Builder(activity)
                    .setMessage("Error Saving Favorite Data.")
                    .setPositiveButton("OK", null)
                    .show()
                attachDialog(activity, dialog)
            }
        }
    }
    /**
     * Makes this dialog the tracked one, ties it to the activity that showed it and routes its
     * dismissal through DialogDismissListener built on this application.
     */
    fun attachDialog(activity: Activity, dialog: AlertDialog)   {
        currentDialog = dialog
        dialog.ownerActivity = activity
        dialog.setOnDismissListener(DialogDismissListener(this))
    }
    fun clearDialog()                                           {
        // Dismisses the tracked dialog, if any, and forgets it at once.
        currentDialog?.dismiss()
        currentDialog = null
    }
    // A network counts as ready while the system still reports capabilities for it; null or a
    // lost network has none.
    fun isNetworkReady(network: Network?): Boolean              =
        getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(network) != null
    // The system's current default network, null while there is none.
    val network: Network?                                       get() =
        getSystemService(ConnectivityManager::class.java).activeNetwork
    // The pending background task is the hide timer; while it runs, the app is about to stop the
    // connection, so no reconnect is tried.
    val pendingTask: Timer?                                     get() = backgroundTimer
    /**
     * Each screen field holds that activity while it is alive; SetupActivity sets its own in
     * onCreate and clears it in onDestroy only if it still points at itself.
     */
    @JvmField var aboutActivity: AboutActivity? = null
    @JvmField var browseActivity: BrowseActivity? = null
    @JvmField var connectionActivity: ConnectionActivity? = null
    @JvmField val browseState = SyncState()
    @JvmField var clientAddress = 0
    @JvmField var currentActivity: Activity? = null
    @JvmField var currentDialog: AlertDialog? = null
    @JvmField var favoriteActivity: FavoriteActivity? = null
    @JvmField var favoriteAddActivity: FavoriteAddActivity? = null
    @JvmField var favoriteEditActivity: FavoriteEditActivity? = null
    @JvmField var favoriteFileName = ""
    @JvmField var storagePermission = 0
    /**
     * Each entry is a string map. loadFavorites replaces the whole list only after a full
     * successful read.
     */
    @JvmField var favorites = ArrayList<MutableMap<String, String>>()
    @JvmField var backgroundTimer: Timer? = null
    /**
     * Stays 0 until persistState records the time while mainActivity exists; onDialogDismissed
     * checks it for 0.
     */
    @JvmField var lastActivityTime = 0L
    @JvmField var panelName = ""
    @JvmField var mainActivity: MainActivity? = null
    @JvmField var startedCount = 0
    @JvmField var panelPort = 0
    @JvmField var userName = ""
    @JvmField var password = ""
    @JvmField var localAddress = ""
    /**
     * Set by persistState after it puts back the user name and password saved across
     * stopConnection.
     */
    @JvmField var restored = false
    @JvmField val settings = DisplayState()
    @JvmField var setupActivity: SetupActivity? = null
    @JvmField var panelAddress = 0
    @JvmField var wasConnected = false
    @JvmField var whatIsThisActivity: WhatisthisActivity? = null
    companion object {
        /**
         * Used as the fallback login result and as the argument to stopConnection.
         */
        const val DEFAULT_STATE                         = 0

        @JvmStatic
        fun persistState(application: MyApplication, forced: Boolean) {
            with(application) {
                if (forced) panelAddress = 0
                else {
                    if (mainActivity != null) lastActivityTime = System.currentTimeMillis()
                    // wasConnected only ever turns on here: once true it stays true on later
                    // calls, even after the connection ends.
                    if (!wasConnected) wasConnected = mainActivity?.connected == true
                    if (wasConnected) {
                        val loginResult = mainActivity?.loginResult?.toInt() ?: DEFAULT_STATE
                        var savedName = ""
                        var savedPassword = ""
                        // With loginResult 1 the user name and password are captured before
                        // stopConnection and put back after it, since the stop may overwrite them.
                        if (loginResult == 1) {
                            savedName = userName
                            savedPassword = password
                        }
                        // stopConnection receives 1 only when loginResult is 1, otherwise 0.
                        mainActivity?.stopConnection(if (loginResult == 1) 1 else 0)
                        if (loginResult == 1) {
                            userName = savedName
                            password = savedPassword
                            restored = true
                        }
                        mainActivity?.let {
                            // The session is reset only when the main activity has a non-empty
                            // connection item.
                            if (it.connectionItem.isNotEmpty()) it.remoteSession.resetConnection()
                        }
                    }
                    else mainActivity?.let {
                        // Not connected, but the worker has a stop request pending, so the stop is
                        // finished here.
                        if (it.remoteSession.state.workerState.stopRequested) it.stopConnection(DEFAULT_STATE)
                    }
                }
                mainActivity?.let { main ->
                    val unlockButton = main.findViewById<ImageButton>(R.id.unlockButton)
                    // The cast needs the button's layout params to be MarginLayoutParams; any
                    // other type throws ClassCastException.
                    val rect = unlockButton.layoutParams as ViewGroup.MarginLayoutParams
                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor = prefs.edit()
                    editor.putString("Version", getAppVersion())
                    // Margins are stored as decimal strings, so a left margin of 42 is saved as
                    // "42".
                    editor.putString("UnlockButton Left", String.format("%d", rect.leftMargin))
                    editor.putString("UnlockButton Top", String.format("%d", rect.topMargin))
                    editor.putString("EZVer Type", String.format("%d", main.ezVerType))
                    editor.apply()
                }
            }
        }

        /**
         * Numbers are stored as strings because loadSettings reads them with getString and
         * parseNumber. apply updates the in-memory preferences at once, so loadSettings sees these
         * values right after the call.
         */
        @Suppress("LongMethod") @JvmStatic fun writeDefaultPreferences(prefs: SharedPreferences) {
            val editor = prefs.edit()
            editor.putString("PortNo", "11102")
            editor.putString("Timeout", "3000")
            editor.putBoolean("Beep", true)
            editor.putBoolean("StatusBar", true)
            editor.putBoolean("AllowUC", true)
            editor.putString("Quality", "60")
            editor.putString("Screen", "2000")
            editor.putString("Object", "200")
            editor.apply()
        }
    }
}
