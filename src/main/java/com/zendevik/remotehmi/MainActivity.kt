/*
 * Runs the main remote screen: it shows a bitmap in a zoomable ImageView, turns taps, drags and
 * pinches into actions, and forwards connection work to a background ConnectionThread by posting
 * numbered messages (1000 to 1005 and 1002) to that thread's handler. UI work requested from other
 * threads goes through uiHandler, and the caller blocks on a CountDownLatch until the main thread
 * has run it. The onCreate branch taken when usePermission is true must run first: it starts the
 * thread, waits for its handler and sends message 1000, and every later send dereferences
 * connectionThread with !!. initImageScale records the fitted scale and center, and
 * updateImageMatrix turns the current scale and center into the image matrix.
 */
package com.zendevik.remotehmi

import action.DelayedCall
import insets.InsetsListener
import android.os.Handler
import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.Display
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.browse.MainBackCallback
import androidx.preference.PreferenceManager
import app.browse.RestartClickListener
import app.browse.ButtonClickListener
import app.browse.CancelListener
import app.browse.ConnectionRedirectTask
import app.browse.ConnectionThread
import app.browse.PermissionsLayoutListener
import app.browse.DialogCancelListener
import app.browse.DragTouchListener
import app.browse.ExitSnackbarCallback
import app.browse.FadeAnimationListener
import app.browse.GestureHandler
import app.browse.LayoutChangeListener
import app.browse.MainTimerTask
import app.browse.MainTouchListener
import app.browse.RemoteSession
import app.browse.RetryHandler
import app.browse.RotationListener
import app.browse.ScreenshotDialogListener
import app.browse.SelectByNameClickListener
import app.browse.SystemUiVisibilityListener
import app.browse.ZoomScaleListener
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.concurrent.CountDownLatch

class MainActivity : AppCompatActivity() {
    @JvmField
    var fitCenterX = 0f
    /**
     * Created and started only in the usePermission branch of onCreate; every message-sending
     * method below dereferences it with !!, so they all rely on that branch having run.
     */
    var connectionThread: ConnectionThread? = null
    @JvmField
    var fitCenterY = 0f
    /**
     * Set by the first stopConnection call; while it stays true, further stopConnection calls
     * return at once without sending message 1005.
     */
    var stopRequested = false
    var lastTouchX = 0f
    @JvmField
    var pinching = false
    var lastTouchY = 0f
    var firstLayout = false
    @JvmField
    var touchDown = 0
    @JvmField
    var orientationLocked = false
    @JvmField
    var remoteX = 0
    var imageReady = false
    @JvmField
    var remoteY = 0
    var imageChanged = false
    var statusTimer: Timer? = null
    var startTime = 0L
    var txLampState = 0
    var lastReceiveTime = 0L
    var rxLampState = 0
    var loginResult: Byte = 0
    var txLampTime = 0L
    var accessMode: Byte = 0
    var rxLampTime = 0L
    /**
     * Starts at 1 in onCreate and is then replaced from the "EZVer Type" preference, with the
     * current value as the default.
     */
    var ezVerType: Byte = 0
    var lampOffBitmap: Bitmap? = null
    var firstStartup = false
    var lampOnBitmap: Bitmap? = null
    /**
     * Read from the "UsePermission" preference in onCreate. When false, onCreate shows only the
     * notice dialog, the menu items are hidden, and onPause, onResume and the message send in
     * onDestroy skip their work.
     */
    var usePermission = false
    var frameCount = 0
    var touchCancelled = false
    var touchMoved = false
    var unlockWidth = 0
    var menuEnabled = false
    var unlockHeight = 0
    /**
     * Drives the two-press back exit in dispatchKeyEvent: true between the first back press, which
     * shows the snackbar, and the next key down, which clears it.
     */
    @JvmField
    var exitPending = false
    @JvmField
    var exitSnackbar: Snackbar? = null
    var connected = false
    var delayTimer: Timer? = null
    var paused = false
    var refreshPending = false
    var reconnecting = false
    @JvmField
    var screenOn = false
    @JvmField
    var dialogAddress = 0
    var swallowTap = false
    var hidden = false
    var socketConnected = false
    var timedOut = false
    @JvmField
    var unlockActive = false
    var dragRawX = 0
    var dragRawY = 0
    var dragLeft = 0
    var dragTop = 0
    var unlockLeft = 0
    var unlockTop = 0
    /**
     * Unlock button offset as a fraction of the free space beside it, filled in by initImageScale.
     */
    var unlockRatioX = 0f
    var unlockRatioY = 0f
    @JvmField
    var animating = false
    @JvmField
    var animationsEnabled = false
    @JvmField
    var scaleDetector: ScaleGestureDetector? = null
    @JvmField
    var gestureDetector: GestureDetector? = null
    @JvmField
    var pinchSpan = 0f
    @JvmField
    var pinchStartX = 0f
    @JvmField
    var pinchStartY = 0f
    /**
     * True while the image shows at the fit scale recorded by initImageScale; onCreate also sets
     * it true.
     */
    @JvmField
    var fitted = false
    @JvmField
    var scaling = false
    @JvmField
    var scrolling = false
    @JvmField
    var imageWidth = 0
    @JvmField
    var imageHeight = 0
    @JvmField
    var viewWidth = 0
    @JvmField
    var viewHeight = 0
    var displayRotation = 0
    /**
     * Allocated in onCreate; updateImageMatrix dereferences it with !!, so it may only be called
     * after that.
     */
    var matrix: Matrix? = null
    /**
     * Screen pixels per bitmap pixel. It starts at 1.0 in onCreate and is set to the fit value by
     * initImageScale.
     */
    @JvmField
    var scale = 0f
    /**
     * Snapshot of the fitted state from initImageScale, together with fitCenterX and fitCenterY.
     */
    @JvmField
    var fitScale = 0f
    @JvmField
    var pinchStartScale = 0f
    @JvmField
    var centerX = 0f
    @JvmField
    var centerY = 0f
    val remoteSession = RemoteSession(this)
    /**
     * Main-thread handler. setTitleText, refreshUiSync and updateLayout send it messages 4, 5 and
     * 13 when they are called off the main thread.
     */
    @JvmField
    val uiHandler = RetryHandler(this)
    @JvmField
    val dialogPort = IntArray(1)
    /**
     * Tab-separated connection record. applyConnectionItem reads fields 1 and 2, and
     * onClickAddFavoriteButton checks whether field 0 is empty.
     */
    @JvmField
    var connectionItem = ""
    val backCallback = MainBackCallback(this)
    val scaleListener = ZoomScaleListener(this)
    /**
     * Both GestureHandler instances share this activity. The one built with 1 feeds
     * gestureDetector for the image; the one built with 0 feeds the detector attached to the
     * unlock button in onCreate.
     */
    val imageGestureListener = GestureHandler(this, 1)
    val unlockGestureListener = GestureHandler(this, 0)
    var orientationListener: RotationListener? = null

    // Runs the UI refresh on the main thread and waits for it when called from another thread.
    fun refreshUiSync() {
        val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
        val handler = uiHandler
        if (isMainThread) {
            handler.updateControls()
            return
        }
        // The latch travels as the object of message 5, and this thread stays in await until it is
        // counted down. An interrupt just ends the wait, with no retry.
        val latch = CountDownLatch(1)
        val message = handler.obtainMessage(5, latch)
        handler.sendMessage(message)
        try {
            latch.await()
        } catch (e: InterruptedException) {
        }
    }

    /**
     * A negative editRow requests a new favorite. Any other value is passed on as the row to edit.
     */
    fun openFavoriteAdd(editRow: Int) {
        if (editRow < 0) {
            val app = application as MyApplication
            // Only new entries check the cap. At 500 or more favorites, DelayedCall action 6 is
            // posted 100 ms later and no editor is opened.
            if (app.favorites.size >= 500) {
                val call = DelayedCall(this, this, 6)
                uiHandler.postDelayed(call, 100L)
                return
            }
        }
        val intent = Intent(applicationContext, FavoriteAddActivity::class.java)
        // bEditMode is false on both paths; the row index travels separately in nEditRow.
        intent.putExtra("bEditMode", false)
        intent.putExtra("nEditRow", editRow)
        startActivity(intent)
    }

    fun setFullscreen(fullScreen: Boolean) {
        // The request is ignored when the action bar state already matches it. For example,
        // fullScreen true while the bar is already hidden does nothing.
        if (fullScreen != !supportActionBar!!.isShowing) {
            if (fullScreen) {
                val app = application as MyApplication
                // Full screen is entered only while the main activity is current, no dialog is
                // attached, and either the image view holds a bitmap or the tips text is showing.
                if (!app.isCurrentActivity(app.mainActivity) || app.currentDialog != null) {
                    return
                }
                val imageView = findViewById<ImageView>(R.id.imageView)
                val tipsView = findViewById<TextView>(R.id.textViewTips)
                val drawable = imageView!!.drawable
                if ((if (drawable != null) (drawable as BitmapDrawable).bitmap else null) == null && !tipsView.isShown) {
                    return
                }
            }
            // From API 30 the insets controller hides or shows the system bars, and hiding is
            // skipped in multi-window mode. Older versions toggle FLAG_FULLSCREEN on the window
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (fullScreen) {
                    if (!isInMultiWindowMode) {
                        window.decorView.windowInsetsController!!.hide(WindowInsets.Type.systemBars())
                    }
                } else {
                    window.decorView.windowInsetsController!!.show(WindowInsets.Type.systemBars())
                }
            } else if (fullScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            val topBar = findViewById<LinearLayout>(R.id.linearLayoutTopBar)
            if (fullScreen) {
                supportActionBar!!.hide()
                // Entering full screen hands the top bar to DelayedCall action 10 after 250 ms.
                // Leaving makes it visible at once, before the action bar is shown.
                val action = DelayedCall(10, topBar)
                uiHandler.postDelayed(action, 250L)
            } else {
                topBar.visibility = View.VISIBLE
                supportActionBar!!.show()
            }
            val controls = findViewById<LinearLayout>(R.id.linearLayout1)
            // Fades the control bar from 1 to 0 when entering full screen and from 0 to 1 when
            // leaving, over 300 ms. Visibility is set right after the fade starts, so the end
            // state matches the animation.
            val animation: Animation = AlphaAnimation(
                (if (fullScreen) 1.0 else 0.0).toFloat(),
                (if (!fullScreen) 1.0 else 0.0).toFloat()
            )
            animation.duration = 300L
            controls.startAnimation(animation)
            controls.visibility = if (fullScreen) View.INVISIBLE else View.VISIBLE
            val unlockButton = findViewById<ImageButton>(R.id.unlockButton)
            // The unlock button stays visible only while it is enabled, whichever way the mode
            // changed.
            unlockButton.visibility = if (!unlockButton.isEnabled) View.INVISIBLE else View.VISIBLE
        }
    }

    fun initImageScale(view: ImageView) {
        val drawable = view.drawable
        val bitmap: Bitmap? = if (drawable != null) (drawable as BitmapDrawable).bitmap else null
        // With no bitmap loaded, every cached geometry value keeps its previous state.
        if (bitmap == null) {
            return
        }
        val width = view.width
        val height = view.height
        val bmpWidth = bitmap.width
        val bmpHeight = bitmap.height
        centerX = (width / 2).toFloat()
        centerY = (height / 2).toFloat()
        // Picks the smaller of the two axis ratios so the whole bitmap fits inside the view.
        // Example: a 1080x1920 view and an 800x600 bitmap give min(1.35, 3.2) = 1.35.
        scale = Math.min((width.toFloat() / bmpWidth).toDouble(), (height.toFloat() / bmpHeight).toDouble()).toFloat()
        viewWidth = width
        viewHeight = height
        imageWidth = bmpWidth
        imageHeight = bmpHeight
        val unlockButton = findViewById<ImageButton>(R.id.unlockButton)
        unlockLeft = unlockButton.left
        unlockTop = unlockButton.top
        // Example: button left 270, view width 1080, button width 120 gives 270 / 960 = 0.28125.
        // These are float divisions, so a button as wide as the view yields Infinity or NaN rather
        // than an exception.
        unlockRatioX = unlockLeft.toFloat() / (viewWidth - unlockButton.width)
        unlockRatioY = unlockTop.toFloat() / (viewHeight - unlockButton.height)
        fitScale = scale
        fitCenterX = centerX
        fitCenterY = centerY
        fitted = true
        // Left edge of the centered, scaled bitmap. Example: width 800, scale 1.35, fitCenterX 540
        // gives 540 - 540 = 0.
        val left = (-imageWidth.toFloat() / 2 * scale + fitCenterX).toInt()
        // Same centering as left, on the vertical axis. Example: height 600, scale 1.35,
        // fitCenterY 960 gives 960 - 405 = 555.
        val top = (-imageHeight.toFloat() / 2 * scale + fitCenterY).toInt()
        val animView = findViewById<ImageView>(R.id.imageAnimation)
        animView.setImageBitmap(bitmap)
        // Places the animation copy exactly over the fitted image and keeps it hidden until
        // animateImageTransition shows it.
        animView.layout(left, top, (imageWidth * scale).toInt() + left, (imageHeight * scale).toInt() + top)
        animView.visibility = View.INVISIBLE
    }

    /**
     * Builds the matrix in three steps. It scales about the origin, shifts so the scaled bitmap
     * center sits at the origin, then moves that center to (centerX, centerY).
     */
    fun updateImageMatrix() {
        matrix!!.reset()
        matrix!!.postScale(scale, scale)
        // The halving is integer division before scaling. An odd width such as 801 uses -400, not
        // -400.5, so the image can sit half a source pixel off center.
        matrix!!.postTranslate((-imageWidth / 2).toFloat() * scale, (-imageHeight / 2).toFloat() * scale)
        matrix!!.postTranslate(centerX, centerY)
        val imageView = findViewById<ImageView>(R.id.imageView)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.imageMatrix = matrix
        imageView.invalidate()
    }

    /**
     * Bit 0 of flags adds the scale step. Both steps run 200 ms and keep their end state, and the
     * real image view is hidden while the copy animates.
     */
    fun animateImageTransition(
        flags: Int,
        fromScale: Float,
        toScale: Float,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        toLeft: Int,
        toTop: Int
    ) {
        animating = true
        val imageView = findViewById<ImageView>(R.id.imageView)
        val animView = findViewById<ImageView>(R.id.imageAnimation)
        val drawable = imageView!!.drawable
        var scaleAnimation: Animation? = null
        val bitmap = if (drawable != null) (drawable as BitmapDrawable).bitmap else null
        val right = left + width
        val bottom = top + height
        animView.layout(left, top, right, bottom)
        animView.setImageBitmap(bitmap)
        animView.visibility = View.VISIBLE
        imageView.visibility = View.INVISIBLE
        if ((flags and 1) != 0) {
            // This constructor pivots at the animation view's top-left corner, so scaling grows or
            // shrinks the image toward that corner.
            scaleAnimation = ScaleAnimation(fromScale, toScale, fromScale, toScale)
            scaleAnimation.duration = 200L
            scaleAnimation.fillAfter = true
        }
        // The translation is relative to the starting layout. Example: left 100 and toLeft 40 move
        // the copy by -60 pixels.
        val translateAnimation: Animation =
            TranslateAnimation(0.0f, (toLeft - left).toFloat(), 0.0f, (toTop - top).toFloat())
        translateAnimation.duration = 200L
        translateAnimation.fillAfter = true
        // Passing false lets each child animation keep its own interpolator instead of sharing
        // one.
        val set = AnimationSet(false)
        if (scaleAnimation != null) {
            set.addAnimation(scaleAnimation)
        }
        set.addAnimation(translateAnimation)
        // FadeAnimationListener receives both views to handle the end of the transition.
        set.setAnimationListener(FadeAnimationListener(this, imageView, animView))
        animView.layout(left, top, right, bottom)
        animView.startAnimation(set)
    }

    fun setTitleText(title: String) {
        val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
        val handler = uiHandler
        if (isMainThread) {
            handler.activity.title = title
            return
        }
        // Mirrors refreshUiSync but sends message 4, whose array carries the title and the latch
        // to wait on.
        val args = arrayOf<Any?>(title, CountDownLatch(1))
        val message = handler.obtainMessage(4, args)
        handler.sendMessage(message)
        try {
            (args[1] as CountDownLatch).await()
        } catch (e: InterruptedException) {
        }
    }

    /**
     * Java callers see this setter as applyConnected. It acts only on a real change, and it then
     * releases any orientation lock before refreshing the controls.
     */
    @JvmName("applyConnected")
    fun setConnected(connected: Boolean) {
        if (this.connected != connected) {
            this.connected = connected
            if (orientationLocked) {
                orientationLocked = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                updateLayout(1)
            }
            refreshUiSync()
        }
    }

    fun applyConnectionItem(newConnectionItem: String) {
        connectionItem = newConnectionItem
        val app = application as MyApplication
        // panelAddress is cleared first so a nonzero value afterwards can only come from the
        // connect attempt below.
        app.panelAddress = 0
        if (connected) {
            stopConnection(0)
        }
        var name = ""
        if (connectionItem.length > 0) {
            // Splits on tabs and drops trailing empty fields. An input of "a\tb\t\t" yields ["a",
            // "b"].
            val items = connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // DelayedCall action 5 runs on a new thread at maximum priority, and join blocks the
            // caller until it finishes, so panelAddress is read only after that attempt is done.
            val thread = Thread(DelayedCall(app, items, 5))
            thread.priority = Thread.MAX_PRIORITY
            thread.start()
            try {
                thread.join()
            } catch (e: InterruptedException) {
            }
            if (app.panelAddress != 0) {
                // A non-empty field 1 becomes both panelName and the title suffix. Otherwise
                // panelName is cleared and field 2 is used for the title. Example: "x\tKitchen"
                // yields the title "<app_name> - Kitchen".
                if ((if (1 < items.size) items[1] else "").length > 0) {
                    if (1 < items.size) {
                        name = items[1]
                    }
                    app.panelName = name
                } else {
                    app.panelName = ""
                    if (2 < items.size) {
                        name = items[2]
                    }
                    name = String.format("%s", name)
                }
            }
        }
        val resources = resources
        setTitleText(
            if (name.length > 0) String.format("%s - %s", resources.getString(R.string.app_name), name)
            else String.format("%s", resources.getString(R.string.app_name))
        )
        // After a successful attempt, the favorite, connection and setup screens are closed if
        // they are open, and playback is requested through play().
        if (app.panelAddress != 0) {
            app.favoriteActivity?.finish()
            app.connectionActivity?.finish()
            app.setupActivity?.finish()
            play()
        }
    }

    /**
     * Locks to the current physical orientation, reading rotation from the default display.
     * Portrait at rotation 90 or 180 becomes reverse portrait, landscape at rotation 180 or 270
     * becomes reverse landscape.
     */
    fun lockOrientation(lock: Boolean) {
        if (lock) {
            val configuration = resources.configuration
            val displayManager = getSystemService(DisplayManager::class.java)!!
            val rotation = displayManager.getDisplay(Display.DEFAULT_DISPLAY).rotation
            val orientation = configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                return
            }
            // An undefined orientation matches neither branch, so requestedOrientation is left as
            // it was.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestedOrientation = if (rotation != Surface.ROTATION_90 && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270))
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            return
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun showFavoriteLimitDialog(activity: AppCompatActivity) {
        val app = application as MyApplication
        // Does nothing while another dialog is attached or the target activity is finishing.
        // attachDialog registers the new dialog so later checks of currentDialog see it.
        if (app.currentDialog == null && !activity.isFinishing) {
            val dialog = AlertDialog.Builder(activity).setTitle("Favorite")
                .setMessage(String.format("Maximum %d Limit is reached.\nUnable to add.", 500))
                .setPositiveButton("OK", null).show()
            app.attachDialog(activity, dialog)
        }
    }

    /**
     * Synchronized on the activity, so replacing delayTimer cannot interleave with
     * cancelHideTimer. MainTimerTask kind 0 runs once on the timer's own thread after delay
     * milliseconds.
     */
    @Synchronized
    fun scheduleHideControls(delay: Long) {
        cancelHideTimer()
        val timer = Timer()
        delayTimer = timer
        timer.schedule(MainTimerTask(this, 0), delay)
    }

    /**
     * Restarts the status timer only when the statusBar setting is on. MainTimerTask kind 1 first
     * runs after 1 s and then every 100 ms.
     */
    @Synchronized
    fun startStatusTimer() {
        stopStatusTimer()
        val app = application as MyApplication
        if (app.settings.statusBar) {
            val timer = Timer()
            statusTimer = timer
            timer.schedule(MainTimerTask(this, 1), 1000L, 100L)
        }
    }

    /**
     * cancel stops the Timer thread and drops any pending task, and clearing the field lets
     * scheduleHideControls start a fresh one.
     */
    @Synchronized
    fun cancelHideTimer() {
        if (delayTimer != null) {
            delayTimer!!.cancel()
            delayTimer = null
        }
    }

    @Synchronized
    fun stopStatusTimer() {
        if (statusTimer != null) {
            statusTimer!!.cancel()
            statusTimer = null
        }
    }

    /**
     * Message 1002 carries the activity, the input code, a zero and the packed position for the
     * connection thread. These connection messages raise the thread priority and sleep 1 ms to
     * give it a chance to run.
     */
    fun sendTouchEvent(code: Int, position: Int) {
        val args = arrayOf<Any>(this, code, 0, position)
        // session is cast to Handler, so the message runs on the connection thread's looper rather
        // than the caller's thread.
        val message = (connectionThread!!.session as Handler).obtainMessage(1002, args)
        connectionThread!!.priority = Thread.MAX_PRIORITY
        (connectionThread!!.session as Handler).sendMessage(message)
        try {
            Thread.sleep(1L)
        } catch (e: InterruptedException) {
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                // On API 36 and above, a back key down with a nonzero downTime or eventTime is
                // consumed with no action here. Only an event with both times at zero reaches the
                // checks below.
                if (Build.VERSION.SDK_INT >= 36 && (event.downTime != 0L || event.eventTime != 0L)) {
                    return true
                }
                val connectingLayout = findViewById<LinearLayout>(R.id.linearLayoutConnecting)
                // While the connecting layout is visible, back stops the connection and goes no
                // further.
                if (connectingLayout != null && connectingLayout.isShown) {
                    stopConnection(0)
                    return true
                }
                // A touch that was cancelled or moved just before makes this back press take the
                // second-press path.
                if (touchCancelled || touchMoved) {
                    exitPending = true
                    touchCancelled = false
                    touchMoved = false
                }
                if (!exitPending) {
                    val controls = findViewById<LinearLayout>(R.id.linearLayout1)
                    val snackbar = Snackbar.make(controls, "Press again to exit.", Snackbar.LENGTH_LONG)
                    exitSnackbar = snackbar
                    val snackbarView = snackbar.view
                    // Narrow the snackbar and place it centered just above the control bar.
                    val params = LinearLayout.LayoutParams((controls.width * 0.57).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
                    params.topMargin = controls.top - controls.height
                    // Example: a control bar 1000 px wide with left 0 gives a 570 px snackbar and
                    // a left margin of 215, centering it.
                    params.leftMargin = (controls.width - params.width) / 2 + controls.left
                    snackbarView.layoutParams = params
                    val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
                    if (textView != null) {
                        textView.gravity = Gravity.CENTER
                    }
                    exitSnackbar!!.addCallback(ExitSnackbarCallback(this))
                    exitSnackbar!!.show()
                    exitPending = true
                    return true
                }
            }
            // Any key down while exitPending is set dismisses the snackbar and clears the flag.
            // Back below API 36 then falls through to super's default handling.
            if (exitPending) {
                val snackbar = exitSnackbar
                if (snackbar != null) {
                    snackbar.dismiss()
                    exitSnackbar = null
                }
                exitPending = false
            }
            // On API 36 and above, a back press that gets this far finishes the activity directly.
            if (Build.VERSION.SDK_INT >= 36 && event.keyCode == KeyEvent.KEYCODE_BACK) {
                finish()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    fun onClickAddFavoriteButton(view: View?) {
        val app = application as MyApplication
        if (app.currentDialog == null) {
            // An empty connectionItem splits to an empty array, so items[0] falls back to "" and
            // the favorite editor opens directly without the choice dialog.
            val items = connectionItem.split("\t".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if ((if (items.size > 0) items[0] else "").length <= 0) {
                openFavoriteAdd(-1)
                return
            }
            val dialogView = layoutInflater.inflate(R.layout.alertdialog_addfavorite_button, null)
            val button1 = dialogView.findViewById<Button>(R.id.button1)
            val button2 = dialogView.findViewById<Button>(R.id.button2)
            // The dialog's first button uses ButtonClickListener action 2, and the second uses
            // SelectByNameClickListener with the split fields.
            button1.setOnClickListener(ButtonClickListener(app, this, 2))
            button2.setOnClickListener(SelectByNameClickListener(app, items, this))
            if (!isFinishing) {
                val dialog = AlertDialog.Builder(this).setTitle("Favorite").setView(dialogView)
                    .setNegativeButton("Cancel", null).show()
                app.attachDialog(this, dialog)
            }
        }
    }

    fun onClickPausePlayButton(view: View) {
        // Dispatches on the button's tag: "1" calls play and "2" calls togglePause. Any other tag,
        // including a null one, which prints as "null", does nothing.
        if (view.tag.toString() == "1") {
            play()
            return
        }
        if (view.tag.toString() == "2") {
            togglePause()
        }
    }

    fun onClickSaveImageButton(view: View?) {
        val app = application as MyApplication
        // The save confirmation appears only when no other dialog is attached.
        // ScreenshotDialogListener kind 0 handles the Yes answer.
        if (app.currentDialog == null && !isFinishing) {
            val dialog = AlertDialog.Builder(this).setMessage("Save Screen Image?")
                .setPositiveButton("Yes", ScreenshotDialogListener(this, this, app, 0))
                .setNegativeButton("No", null).show()
            app.attachDialog(this, dialog)
        }
    }

    fun onClickStopButton(view: View?) {
        stopConnection(0)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Refreshes the cached view and unlock button sizes using whatever the views report at
        // this moment. Nothing happens before the layout is inflated.
        val imageView = findViewById<ImageView>(R.id.imageView)
        if (imageView != null) {
            viewWidth = imageView.width
            viewHeight = imageView.height
            val unlockButton = findViewById<ImageButton>(R.id.unlockButton)
            unlockWidth = unlockButton.width
            unlockHeight = unlockButton.height
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Registers this instance as the application's main activity before anything else reads
        // app.mainActivity.
        val app = application as MyApplication
        app.mainActivity = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        usePermission = preferences.getBoolean("UsePermission", false)
        firstStartup = preferences.getBoolean("FirstStartup", false)
        // Without the UsePermission preference, only the safety notice below is shown; no thread,
        // layout or listeners are set up.
        if (usePermission) {
            val thread = ConnectionThread()
            connectionThread = thread
            thread.start()
            // The action bar overlay feature has to be requested before setContentView.
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
            setContentView(R.layout.activity_main)
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
            val color = resources.getColor(R.color.colorPrimary, theme)
            val drawable = ColorDrawable(color)
            // Alpha 128 makes the action bar background half transparent over the overlaid
            // content.
            drawable.alpha = 128
            supportActionBar!!.setBackgroundDrawable(drawable)
            val button = findViewById<ImageButton>(R.id.unlockButton)
            // View.post runs DelayedCall action 4 on the main thread after the button is attached,
            // so it can use the button's final layout.
            button.post(DelayedCall(this, button, 4))
            loginResult = 0
            accessMode = 1
            ezVerType = 1
            menuEnabled = true
            scaleDetector = ScaleGestureDetector(this, scaleListener)
            gestureDetector = GestureDetector(this, imageGestureListener)
            matrix = Matrix()
            scale = 1.0f
            fitScale = 1.0f
            pinchSpan = 1.0f
            pinchStartX = 0.0f
            pinchStartY = 0.0f
            fitted = true
            scaling = false
            scrolling = false
            viewWidth = 0
            viewHeight = 0
            pinching = false
            animating = false
            animationsEnabled = true
            touchDown = 0
            val resources = resources
            lampOffBitmap = BitmapFactory.decodeResource(resources, R.drawable.lamp_off)
            lampOnBitmap = BitmapFactory.decodeResource(resources, R.drawable.lamp_on)
            txLampState = 0
            rxLampState = 0
            firstLayout = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 insets arrive through InsetsListener mode 2; older versions use the
                // system UI visibility listener instead.
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView, InsetsListener(2, this))
            } else {
                window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
            }
            val appPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
            val unlockButton = app.mainActivity!!.findViewById<ImageButton>(R.id.unlockButton)
            val params = unlockButton.layoutParams as ViewGroup.MarginLayoutParams
            // Margins are stored as strings. An empty value becomes 0, a missing top becomes -1,
            // and a non-numeric value makes toInt throw NumberFormatException.
            val left = appPreferences.getString("UnlockButton Left", params.leftMargin.toString())!!
            val top = appPreferences.getString("UnlockButton Top", "-1")!!
            val verType = appPreferences.getString("EZVer Type", app.mainActivity!!.ezVerType.toString())!!
            params.leftMargin = if (left.length == 0) 0 else left.toInt()
            params.topMargin = if (top.length == 0) 0 else top.toInt()
            unlockButton.layoutParams = params
            // The stored number is narrowed with toByte, so 300 would become 44.
            app.mainActivity!!.ezVerType = (if (verType.length == 0) 0 else verType.toInt()).toByte()
            app.loadSettings()
            refreshUiSync()
            // The status row follows the statusBar setting loaded just above, so loadSettings must
            // run before this line.
            findViewById<LinearLayout>(R.id.linearLayout2).visibility = if (app.settings.statusBar) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.textPermissions).text = ""
            findViewById<TextView>(R.id.textConnectTime).text = ""
            // Wait until the connection thread has created its handler.
            while (connectionThread!!.session == null) {
                try {
                    Thread.sleep(10L)
                } catch (e: InterruptedException) {
                }
            }
            // Message 1000 goes out only after the wait loop above sees the handler, carrying this
            // activity as its object.
            val message = (connectionThread!!.session as Handler).obtainMessage(1000, this)
            connectionThread!!.priority = Thread.MAX_PRIORITY
            (connectionThread!!.session as Handler).sendMessage(message)
            try {
                Thread.sleep(1L)
            } catch (e: InterruptedException) {
            }
            val imageView = findViewById<ImageView>(R.id.imageView)
            val detector = GestureDetector(this, unlockGestureListener)
            // Dragging the unlock button and the image's own touch handling get separate
            // listeners. The unlock button's detector uses unlockGestureListener.
            findViewById<View>(R.id.unlockButton).setOnTouchListener(DragTouchListener(detector, this, imageView))
            imageView.setOnTouchListener(MainTouchListener(this, 0))
            val rotationListener = RotationListener(this, imageView, button)
            rotationListener.enable()
            orientationListener = rotationListener
            // The layout listener reuses the same RotationListener that is enabled here and later
            // disabled in onDestroy.
            imageView.viewTreeObserver.addOnGlobalLayoutListener(LayoutChangeListener(imageView, this, rotationListener))
            val permissionsView = findViewById<TextView>(R.id.textPermissions)
            permissionsView.viewTreeObserver.addOnGlobalLayoutListener(PermissionsLayoutListener(this))
            val touchListener = MainTouchListener(this, 1)
            findViewById<View>(R.id.saveImageButton).setOnTouchListener(touchListener)
            findViewById<View>(R.id.pausePlayButton).setOnTouchListener(touchListener)
            findViewById<View>(R.id.stopButton).setOnTouchListener(touchListener)
            findViewById<View>(R.id.addFavoriteButton).setOnTouchListener(touchListener)
            // Below API 29 write access is requested at runtime with request code 1.
            // storagePermission becomes 1 if access is already granted and the field is still 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                } else if (app.storagePermission == 0) {
                    app.storagePermission = 1
                }
            }
            // On first startup saveImage runs once and any IOException is ignored. FirstStartup is
            // then saved as false, so this block runs once per install, and favorites are loaded
            // afterwards.
            if (app.storagePermission == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (firstStartup) {
                    try {
                        saveImage()
                    } catch (e: IOException) {
                    }
                    firstStartup = false
                    val editor = preferences.edit()
                    editor.putBoolean("FirstStartup", firstStartup)
                    editor.apply()
                }
                app.loadFavorites()
            }
            if (Build.VERSION.SDK_INT >= 36) {
                // The back callback is registered only on API 36 and above, matching the version
                // checks in dispatchKeyEvent and onResume.
                onBackPressedDispatcher.addCallback(backCallback)
            }
            return
        }
        if (!isFinishing) {
            // Accept goes to RestartClickListener, while Reject and cancel use
            // DialogCancelListener and CancelListener with code 0.
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.safety_notice)
                .setMessage(R.string.usepermission)
                .setPositiveButton("Accept", RestartClickListener(this))
                .setNegativeButton("Reject", DialogCancelListener(0))
                .setOnCancelListener(CancelListener(0, this)).show()
            app.attachDialog(this, dialog)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val size = menu.size()
        // Every item is hidden without UsePermission and enabled according to menuEnabled, which
        // onCreate sets to true.
        for (i in 0 until size) {
            val item = menu.getItem(i)
            item.isVisible = usePermission
            item.isEnabled = menuEnabled
        }
        return true
    }

    override fun onDestroy() {
        val app = application as MyApplication
        app.clearDialog()
        orientationListener?.disable()
        if (usePermission) {
            // Message 1001 is sent before super.onDestroy, and the connection looper is quit
            // afterwards, so pending messages may not all run.
            val message = (connectionThread!!.session as Handler).obtainMessage(1001, this)
            connectionThread!!.priority = Thread.MAX_PRIORITY
            (connectionThread!!.session as Handler).sendMessage(message)
            try {
                Thread.sleep(1L)
            } catch (e: InterruptedException) {
            }
        }
        super.onDestroy()
        val thread = connectionThread
        if (thread != null) {
            (thread.session as Handler).looper.quit()
        }
        if (app.mainActivity === this) {
            app.mainActivity = null
        }
        // When the activity is destroyed while isFinishing is false, the whole process is killed.
        if (!isFinishing) {
            Process.killProcess(Process.myPid())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.menu_connection) {
            startActivity(Intent(applicationContext, ConnectionActivity::class.java))
            return true
        }
        if (itemId == R.id.menu_setup) {
            startActivity(Intent(applicationContext, SetupActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        if (usePermission) {
            cancelHideTimer()
            // Leaving the screen ends unlock mode and lets the unlock button's animation stop
            // after its current cycle.
            if (unlockActive) {
                exitUnlockMode()
                stopUnlockAnimation()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Request code 1 matches the storage request in onCreate. storagePermission becomes 1 on
        // grant, otherwise 2 when a rationale should be shown or 3 when it should not.
        if (requestCode == 1) {
            val app = application as MyApplication
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                app.storagePermission = 1
                if (firstStartup) {
                    try {
                        saveImage()
                    } catch (e: IOException) {
                    }
                    firstStartup = false
                    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)!!
                    val editor = preferences.edit()
                    editor.putBoolean("FirstStartup", firstStartup)
                    editor.apply()
                }
                (application as MyApplication).loadFavorites()
            } else {
                val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                app.storagePermission = if (showRationale) 2 else 3
            }
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        if (!usePermission) {
            return
        }
        if (Build.VERSION.SDK_INT >= 36) {
            // The back callback is disabled when the secure setting navigation_mode reads 2. A
            // missing setting reads as 0 and leaves it enabled.
            val enabled = !(Settings.Secure.getInt(contentResolver, "navigation_mode", 0) == 2)
            backCallback.isEnabled = enabled
        }
        val timer = Timer()
        // A one-shot ConnectionRedirectTask runs 200 ms after each resume, and it receives its own
        // Timer.
        timer.schedule(ConnectionRedirectTask(this, timer), 200L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A cancel or a move feeds the exit check in dispatchKeyEvent.
        touchCancelled = event.action == MotionEvent.ACTION_CANCEL
        touchMoved = event.action == MotionEvent.ACTION_MOVE
        return super.onTouchEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Every gain of window focus restarts the 5 s hide timer, replacing any pending one.
            scheduleHideControls(5000L)
        }
    }

    fun adjustPermissionsPadding() {
        val view = findViewById<TextView>(R.id.textPermissions)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val paddingLeft = view.paddingLeft
        val paddingTop = view.paddingTop
        val paddingBottom = view.paddingBottom
        val paint = Paint()
        paint.textSize = view.textSize
        // Width needed for the text plus equal padding on both sides, using the view's current
        // text size.
        val textWidth = paddingLeft * 2 + paint.measureText(view.text.toString()).toInt()
        // Starts from linearLayout2's width minus the view's left offset on both sides. If the
        // text needs more, the space is cut back to the gap between this view and textConnectTime.
        var availableWidth = findViewById<LinearLayout>(R.id.linearLayout2).width - location[0] * 2
        if (textWidth > availableWidth) {
            val timeLocation = IntArray(2)
            findViewById<TextView>(R.id.textConnectTime).getLocationInWindow(timeLocation)
            availableWidth = timeLocation[0] - location[0]
        }
        // Only the right padding changes. Example: view width 500, available 400, left padding 8
        // gives right padding 108, so the content fits in 400.
        view.setPadding(
            paddingLeft, paddingTop,
            if (view.width > availableWidth) view.width - availableWidth + paddingLeft else paddingLeft, paddingBottom
        )
    }

    fun togglePause() {
        // Sends message 1004 with this activity as its object and yields for 1 ms.
        val message = (connectionThread!!.session as Handler).obtainMessage(1004, this)
        connectionThread!!.priority = Thread.MAX_PRIORITY
        (connectionThread!!.session as Handler).sendMessage(message)
        try {
            Thread.sleep(1L)
        } catch (e: InterruptedException) {
        }
    }

    fun play() {
        // When connected and paused, play becomes message 1004 through togglePause. Otherwise it
        // sends 1003 and marks the activity connected.
        if (connected && paused) {
            togglePause()
            return
        }
        val message = (connectionThread!!.session as Handler).obtainMessage(1003, this)
        connectionThread!!.priority = Thread.MAX_PRIORITY
        (connectionThread!!.session as Handler).sendMessage(message)
        try {
            Thread.sleep(1L)
        } catch (e: InterruptedException) {
        }
        setConnected(true)
    }

    fun stopConnection(reason: Int) {
        if (stopRequested) {
            return
        }
        stopRequested = true
        // The reason travels in arg1. The sender sleeps 100 ms, longer than the 1 ms used for the
        // other messages.
        val message = (connectionThread!!.session as Handler).obtainMessage(1005, reason, 0, this)
        connectionThread!!.priority = Thread.MAX_PRIORITY
        (connectionThread!!.session as Handler).sendMessage(message)
        try {
            Thread.sleep(100L)
        } catch (e: InterruptedException) {
        }
    }

    fun exitUnlockMode() {
        // Only one branch runs: an active unlock mode is ended and its button made opaque, or else
        // a lone orientation lock is released. Both paths call updateLayout(1).
        if (unlockActive) {
            unlockActive = false
            findViewById<ImageButton>(R.id.unlockButton).alpha = 1.0f
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            updateLayout(1)
            return
        }
        if (orientationLocked) {
            orientationLocked = false
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            updateLayout(1)
        }
    }

    fun updateLayout(mode: Int) {
        val isMainThread = Thread.currentThread() == Looper.getMainLooper().thread
        val handler = uiHandler
        if (isMainThread) {
            handler.setUnlockIcon(mode)
            return
        }
        // Off the main thread this sends message 13 with the mode and a latch and blocks until it
        // is counted down. On the main thread setUnlockIcon runs directly.
        val args = arrayOf<Any?>(mode, CountDownLatch(1))
        val message = handler.obtainMessage(13, args)
        handler.sendMessage(message)
        try {
            (args[1] as CountDownLatch).await()
        } catch (e: InterruptedException) {
        }
    }

    fun stopUnlockAnimation() {
        val animation = findViewById<ImageButton>(R.id.unlockButton).animation
        if (animation != null) {
            // A repeat count of zero lets the running cycle finish and then stop, with no abrupt
            // jump.
            animation.repeatCount = 0
        }
    }

    @Throws(IOException::class)
    fun saveImage() {
        val app = application as MyApplication
        val directory: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the app-specific external directory is used, and an IOException is
            // thrown if it is unavailable. Older versions use the shared external storage root.
            val externalFilesDir = getExternalFilesDir(null) ?: throw IOException()
            directory = externalFilesDir.toString()
        } else {
            directory = Environment.getExternalStorageDirectory().path
        }
        // Builds <directory>/<app_name>/<favoriteFileName> from the current directory, the app
        // name and the favorites file name.
        val path = String.format(
            "%s/%s",
            directory + String.format("/%s", resources.getString(R.string.app_name)),
            app.favoriteFileName
        )
        // The file at that path is deleted. A false result, including when no file exists, is
        // reported as IOException, which both callers in this class ignore.
        if (!File(path).delete()) {
            throw IOException()
        }
    }

    companion object {
        /**
         * Holds a single static string that every instance shares, exposed to Java as a plain
         * static field.
         */
        @JvmField
        var savedText: String = ""
    }
}
