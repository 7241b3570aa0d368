/*
 * Runs on the main looper and turns messages from other threads into UI changes on a MainActivity,
 * such as decoding and showing remote frames, opening address, password and message dialogs, and
 * updating lamps, indicators, titles and control buttons. Many messages carry a CountDownLatch,
 * alone or as the last array element, and each such case counts it down in a finally block, so a
 * caller waiting on it is released even if the UI work throws. Frames arrive as message 2 and can
 * replace the image or be drawn onto a reused overlay copy, after which the view transform in
 * remoteSession.state is recomputed. Message 3 clears the image and arms scaling, so the next
 * frame refits the image to the view. updateControls derives every button's enabled state, dimming
 * and the unlock button's position from connection, login, access and permission flags held by the
 * activity and application.
 */
package app.browse

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendevik.remotehmi.MainActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch

/**
 * Bound to the main looper, so handleMessage and everything it calls run on the UI thread
 * whichever thread posted the message.
 */
class RetryHandler(@JvmField val activity: MainActivity) :
    Handler(Looper.getMainLooper()) {

    /**
     * Mutable copy of the shown image that partial frame updates draw into; it is kept across
     * partial updates and set back to null by any full frame, so the next partial update starts
     * from a fresh copy of whatever is shown then.
     */
    @JvmField
    var overlayBitmap: Bitmap? = null

    /**
     * Icon values 2 and 3 pick their own drawables; any other value, including 1 or 0, falls back
     * to unlock01.
     */
    fun setUnlockIcon(icon: Int) {
        val unlockButton = activity.findViewById<ImageButton>(R.id.unlockButton)

        when (icon) {
            2 -> unlockButton.setImageResource(R.drawable.unlock02)
            3 -> unlockButton.setImageResource(R.drawable.unlock03)
            else -> unlockButton.setImageResource(R.drawable.unlock01)
        }
    }

    /**
     * Recomputes enabled state, dimming, visibility and placement of the five toolbar buttons. It
     * must run on the UI thread and reads the current image from imageView, so calling it after a
     * frame or clear changes which buttons are usable.
     */
    fun updateControls() {
        val application = activity.application as MyApplication
        val imageButtonSave = activity.findViewById<ImageButton>(R.id.saveImageButton)
        val imageButtonPausePlay = activity.findViewById<ImageButton>(R.id.pausePlayButton)
        val imageButtonStop = activity.findViewById<ImageButton>(R.id.stopButton)
        val imageButtonFavorite = activity.findViewById<ImageButton>(R.id.addFavoriteButton)
        val imageButtonUnlock = activity.findViewById<ImageButton>(R.id.unlockButton)
        val linearLayoutConnecting: LinearLayout? = activity.findViewById(R.id.linearLayoutConnecting)

        // A missing connecting layout counts as not connecting.
        val connecting = linearLayoutConnecting?.isShown ?: false
        when {
            // The tag records which icon is set, "1" for play and "2" for pause, so the image
            // resource is only reset when the icon really changes; a null tag matches neither and
            // forces an update.
            !connecting && (!application.mainActivity!!.connected || application.mainActivity!!.paused) -> {
                if (imageButtonPausePlay.tag.toString() != "1") {
                    imageButtonPausePlay.setImageResource(R.drawable.ic_media_play)
                    imageButtonPausePlay.tag = "1"
                }
            }
            else -> {
                if (imageButtonPausePlay.tag.toString() != "2") {
                    imageButtonPausePlay.setImageResource(R.drawable.ic_media_pause)
                    imageButtonPausePlay.tag = "2"
                }
            }
        }
        val imageView = activity.findViewById<ImageView>(R.id.imageView)
        // Null when the view holds no drawable, which is the state message 3 leaves behind;
        // several enable rules below test it.
        val bitmap = imageView.drawable?.let { (it as BitmapDrawable).bitmap }
        // Requires connected, loginResult 1 and not paused. Beyond that, either screenOn must be
        // set, or accessMode must not be 1 while an image is shown.
        imageButtonUnlock.setEnabled(application.mainActivity!!.connected && activity.loginResult.toInt() == 1 && (!(activity.accessMode.toInt() == 1 || bitmap == null) || application.mainActivity!!.screenOn) && !application.mainActivity!!.paused)
        // Saving needs a shown image, an enabled menu, and either storagePermission 1 or API 29
        // or later.
        imageButtonSave.setEnabled(bitmap != null && activity.menuEnabled && (application.storagePermission == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
        if (imageButtonPausePlay.tag.toString() == "1") {
            // While the play icon shows, the button works when disconnected with panelAddress
            // non-zero, or when connected and paused. It never works while connecting.
            imageButtonPausePlay.setEnabled((!application.mainActivity!!.connected && application.panelAddress != 0 || application.mainActivity!!.connected && application.mainActivity!!.paused) && !connecting)
        } else {
            // While the pause icon shows, the button needs a live connection with loginResult 1.
            imageButtonPausePlay.setEnabled(application.mainActivity!!.connected && activity.loginResult.toInt() == 1 && !connecting)
        }
        // Stop is also enabled whenever the menu is disabled, regardless of connection.
        imageButtonStop.setEnabled(application.mainActivity!!.connected && activity.loginResult.toInt() == 1 || !activity.menuEnabled)
        // Reads the enabled state of save, pause/play and stop, so it must run after they are set.
        // At least one of them must be enabled, and panelAddress must be non-zero.
        imageButtonFavorite.setEnabled(!(application.panelAddress == 0 || !imageButtonSave.isEnabled && !imageButtonPausePlay.isEnabled && !imageButtonStop.isEnabled) && activity.menuEnabled && (application.storagePermission == 1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q))
        // Enabled buttons get color filter 0 and disabled ones a dark filter, so the dimming
        // always follows the states set above.
        imageButtonSave.setColorFilter(if (imageButtonSave.isEnabled) 0 else 0xC0000000.toInt())
        imageButtonPausePlay.setColorFilter(if (imageButtonPausePlay.isEnabled) 0 else 0xC0000000.toInt())
        imageButtonStop.setColorFilter(if (imageButtonStop.isEnabled) 0 else 0xC0000000.toInt())
        imageButtonFavorite.setColorFilter(if (imageButtonFavorite.isEnabled) 0 else 0xC0000000.toInt())
        imageButtonUnlock.setColorFilter(if (imageButtonUnlock.isEnabled) 0 else 0xC0000000.toInt())
        // Only when the button is about to become visible again is its position clamped inside
        // imageView, so a stale position from a different view size cannot leave it off screen.
        if (!imageButtonUnlock.isShown && imageButtonUnlock.isEnabled) {
            val imageWidth = imageView.width
            val imageHeight = imageView.height
            var leftMargin = imageButtonUnlock.left
            var topMargin = imageButtonUnlock.top
            val buttonWidth = imageButtonUnlock.width
            val buttonHeight = imageButtonUnlock.height
            // Example: imageWidth 1000, buttonWidth 100 and left 950 make leftMargin 900, so
            // unlockRatioX becomes 900 / 900 = 1.0, the right edge.
            if (leftMargin < 0) {
                leftMargin = 0
            } else if (leftMargin + buttonWidth > imageWidth) {
                leftMargin = imageWidth - buttonWidth
            }
            // A negative top is replaced by a position derived from linearLayout1, not by 0 as on
            // the horizontal axis.
            if (topMargin < 0) {
                val linearLayout = activity.findViewById<LinearLayout>(R.id.linearLayout1)
                topMargin = linearLayout.top - linearLayout.height / 2 - imageButtonUnlock.height
            } else if (topMargin + buttonHeight > imageHeight) {
                topMargin = imageHeight - buttonHeight
            }
            // The ratios keep the button's position relative to the free space, independent of
            // pixel sizes.
            activity.unlockRatioX = leftMargin / (imageWidth - imageButtonUnlock.width).toFloat()
            activity.unlockRatioY = topMargin / (imageHeight - imageButtonUnlock.height).toFloat()
            // Layout params are only rewritten when the clamped position differs, which avoids
            // needless relayouts.
            if (imageButtonUnlock.left != leftMargin || imageButtonUnlock.top != topMargin) {
                activity.unlockLeft = leftMargin
                activity.unlockTop = topMargin
                val layoutParams = imageButtonUnlock.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = activity.unlockLeft
                layoutParams.topMargin = activity.unlockTop
                imageButtonUnlock.layoutParams = layoutParams
            }
        }
        imageButtonUnlock.visibility = if (imageButtonUnlock.isEnabled) View.VISIBLE else View.INVISIBLE
        // Once the button is hidden, an active unlock mode is ended, or else an open dialog whose
        // button1 reads move_button is dismissed, since both depend on the button being usable.
        if (!imageButtonUnlock.isShown) {
            if (activity.unlockActive) {
                activity.exitUnlockMode()
                activity.stopUnlockAnimation()
            } else {
                val alertDialog = application.currentDialog
                if (alertDialog != null) {
                    val button = alertDialog.findViewById<Button>(R.id.button1)
                    if (button?.text == activity.resources.getString(R.string.move_button)) {
                        application.currentDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Shows at most one dialog at a time, returning at once while application.currentDialog is
     * set. A non-empty host replaces the shared MainActivity.savedText, and the field is always
     * filled from savedText, so an empty host reuses the last address.
     */
    fun showAddressDialog(context: Activity, host: String) {
        val application = activity.application as MyApplication
        if (application.currentDialog != null) return
        var addressText = host
        if (addressText.isNotEmpty()) {
            MainActivity.savedText = addressText
        }
        val editText = EditText(context)
        addressText = MainActivity.savedText
        editText.setText(addressText)
        editText.hint = "Enter URL or IP Address"
        editText.inputType = InputType.TYPE_CLASS_TEXT
        // Input is capped at 127 characters.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(127))
        editText.setSingleLine()
        // Puts the cursor after the prefilled text.
        editText.setSelection(editText.length())
        editText.onFocusChangeListener = SoftInputFocusListener(application, 1)
        val container = FrameLayout(context)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = activity.resources.getDimensionPixelSize(R.dimen.dialog_margin)
        layoutParams.rightMargin = layoutParams.leftMargin
        editText.layoutParams = layoutParams
        container.addView(editText)
        // A finishing activity gets no dialog, and then attachDialog and the focus request are
        // skipped too.
        if (!context.isFinishing) {
            val dialog = AlertDialog.Builder(context)
                .setTitle("Panel Address")
                .setView(container)
                .setPositiveButton("OK", AddressDialogClickListener(editText, activity, application, context, this))
                .setNegativeButton("Cancel", null)
                .show()
            // Registering the dialog with the application is what makes the currentDialog checks
            // here and in messages 6 and 8 see it.
            application.attachDialog(context, dialog)
            editText.requestFocus()
        }
    }

    /**
     * Dispatches on message.what; unknown codes go to Handler's default handling. Cases whose obj
     * holds a latch release it in finally; cases 2, 6, 8, 12 and 15 to 19 carry none.
     */
    override fun handleMessage(message: Message) {
        val application = activity.application as MyApplication
        // Messages are ignored once the application no longer holds a main activity; a sender
        // waiting on the message's latch is still released.
        val mainActivity = application.mainActivity
        if (mainActivity == null) {
            ((message.obj as? Array<*>)?.lastOrNull() as? CountDownLatch ?: message.obj as? CountDownLatch)?.countDown()
            return
        }
        when (message.what) {
            // frame data received
            2 -> {
                // arg1 is read as flags here, not as a pixel width, and arg2 as a type mask.
                val width = message.arg1
                val type = message.arg2
                val data = message.obj as ByteArray
                val imageView = activity.findViewById<ImageView>(R.id.imageView)
                val imageDrawable = imageView.drawable
                val bitmap = imageDrawable?.let { (it as BitmapDrawable).bitmap }
                var header: PacketBuilder? = null
                // Bit 2 of arg1 picks a compressed image for BitmapFactory; without it the data is
                // raw 16 bit pixels. A compressed frame only has a PacketBuilder when type has both
                // the 0x8000 and 0x1 bits, and decoding then starts after the header's limit.
                var bmp: Bitmap = (if ((width and 2) != 0) {
                    if ((type and 0x8000) != 0 && (type and 0x1) != 0) {
                        header = PacketBuilder(data)
                        // The header limit is read as a signed 16 bit value, so a limit above
                        // 32767 turns into a negative offset.
                        BitmapFactory.decodeByteArray(data, header.buffer.limit().toShort().toInt(),
                            data.size - header.buffer.limit().toShort().toInt())
                    } else {
                        BitmapFactory.decodeByteArray(data, 0, data.size)
                    }
                } else {
                    // raw 16 bit (5-5-5) bottom-up pixel rows after the header
                    header = PacketBuilder(data)
                    val swapped = ByteBuffer.wrap(data)
                    swapped.order(ByteOrder.LITTLE_ENDIAN)
                    // Example: a header limit of 40000 becomes -25536 after toShort, and the
                    // offset check returns without showing anything.
                    var offset = header.buffer.limit().toShort().toInt()
                    // The 44 bytes checked here are the pixel header whose width, height and bits
                    // per pixel are read at offsets 4, 8 and 14.
                    if (offset < 0 || offset + 44 > data.size) return
                    val imageWidth = swapped.getInt(offset + 4)
                    val imageHeight = swapped.getInt(offset + 8)
                    val bitsPerPixel = swapped.getShort(offset + 14)
                    if (bitsPerPixel.toInt() != 16) return
                    offset += 44
                    val available = data.size - offset
                    // Width is bounded by half the remaining bytes, since each pixel takes two
                    // bytes.
                    if (imageWidth <= 0 || imageHeight <= 0 || imageWidth > available / 2) return
                    val rowBits = bitsPerPixel * imageWidth
                    val rowWords = rowBits / 32
                    // Rows are padded to whole 32 bit words. Example: width 3 gives rowBits 48,
                    // rowWords 1, remainder 16, so srcStride is 2 words, 8 bytes.
                    val srcStride = (if (rowBits % 32 != 0) rowWords + 1 else rowWords) * 4
                    // The product is taken as Long so a huge height cannot overflow before the
                    // size check.
                    if (srcStride.toLong() * imageHeight > available) return
                    val thumbnail = IntArray(srcStride * imageHeight)
                    var destIndex = 0
                    for (row in 0 until imageHeight) {
                        // Source rows are read from the last to the first, flipping the bottom-up
                        // rows into top-down order for the bitmap.
                        val srcRow = offset + (imageHeight - row - 1) * srcStride
                        for (col in 0 until imageWidth) {
                            val srcIndex = srcRow + col * 2
                            val b0 = data[srcIndex].toInt() and 0xff
                            val b1 = data[srcIndex + 1].toInt() and 0xff
                            // Each pixel is little-endian: b0 is the low byte.
                            val pixel = b1 shl 8 or b0
                            // The three 5 bit fields are shifted into the top of each 8 bit
                            // channel. Example: pixel 0x7FFF becomes 0xF80000 | 0xF800 | 0xF8 =
                            // 0xF8F8F8.
                            thumbnail[destIndex++] =
                                ((pixel and 0x7c00) shl 9) or
                                ((pixel and 0x03e0) shl 6) or
                                ((pixel and 0x001f) shl 3)
                        }
                    }
                    Bitmap.createBitmap(thumbnail, imageWidth, imageHeight, Bitmap.Config.RGB_565)
                }) ?: return
                val frameBuffer = header?.buffer
                // Only frames with a header can be partial; the ints at byte offsets 16 and 20
                // must both be positive, and offsets 8 and 12 give where the new piece is drawn.
                if (frameBuffer != null &&
                    frameBuffer.getInt(16) > 0 &&
                    frameBuffer.getInt(20) > 0) {
                    // partial update: draw onto a copy of the current image
                    if (bitmap == null) return
                    if (overlayBitmap == null) {
                        // Copied as mutable so a Canvas can draw into it; if copying fails the
                        // frame is dropped.
                        overlayBitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
                        if (overlayBitmap == null) return
                    }
                    val overlay = overlayBitmap!!
                    val overlayCanvas = Canvas(overlay)
                    overlayCanvas.drawBitmap(
                        bmp,
                        frameBuffer.getInt(8).toFloat(),
                        frameBuffer.getInt(12).toFloat(),
                        null
                    )
                    // The overlay itself is shown, so later partial updates keep drawing onto the
                    // same bitmap.
                    bmp = overlay
                } else {
                    overlayBitmap = null
                }
                imageView.setImageBitmap(bmp)
                // scaling is set by message 3, so the first frame after a clear refits the image
                // and later frames keep the user's zoom.
                if (activity.scaling) {
                    activity.scaling = false
                    activity.initImageScale(imageView)
                }
                activity.updateImageMatrix()
                activity.hidden = false
                val remoteSession = activity.remoteSession
                // Read back from the view after setImageBitmap, so the transform below describes
                // what is actually shown.
                val shownBitmap = imageView.drawable?.let { (it as BitmapDrawable).bitmap }
                if (shownBitmap == null) {
                    val transform = remoteSession.state
                    // offsetX is written under transform.offsetXLock, so any reader holding that
                    // lock sees either the old or the new value.
                    synchronized(transform.offsetXLock) {
                        transform.offsetX = 0
                    }
                    remoteSession.state.setOffsetY(0)
                    remoteSession.state.setRatio(1.0)
                } else {
                    val drawable = imageView.drawable
                    val intrinsicWidth: Int
                    val intrinsicHeight: Int
                    if (drawable != null) {
                        intrinsicWidth = drawable.intrinsicWidth
                        intrinsicHeight = drawable.intrinsicHeight
                    } else {
                        intrinsicHeight = 0
                        intrinsicWidth = 0
                    }
                    val drawableWidth = intrinsicWidth.toDouble()
                    var ratio = drawableWidth / shownBitmap.width
                    val drawableHeight = intrinsicHeight.toDouble()
                    val heightRatio = drawableHeight / shownBitmap.height
                    val scale: Double
                    // Picks the smaller of the two ratios so the image fits both dimensions, and
                    // scale is its inverse. Example: intrinsic 800x600 with a 400x400 bitmap gives
                    // ratios 2 and 1.5, so ratio 1.5, scale 400 / 600, scaled 600x600, offsetX 100
                    // and offsetY 0.
                    if (ratio > heightRatio) {
                        scale = shownBitmap.height / drawableHeight
                        ratio = heightRatio
                    } else {
                        scale = shownBitmap.width / drawableWidth
                    }
                    val scaledWidth = (shownBitmap.width * ratio).toInt()
                    val scaledHeight = (ratio * shownBitmap.height).toInt()
                    val offsetX = if (intrinsicWidth > scaledWidth) (intrinsicWidth - scaledWidth) / 2 else 0
                    val offsetY = if (intrinsicHeight > scaledHeight) (intrinsicHeight - scaledHeight) / 2 else 0
                    remoteSession.state.setOffsetX(offsetX)
                    remoteSession.state.setOffsetY(offsetY)
                    remoteSession.state.setRatio(scale)
                }
                // bitmap is the image that was shown before this frame, so the sync refresh only
                // happens when the view goes from empty to showing an image.
                if (bitmap == null) {
                    activity.refreshUiSync()
                }
            }
            // clear the image
            3 -> {
                val latch = message.obj as CountDownLatch
                try {
                    // After this the view is empty, so updateControls treats the image as missing
                    // and partial frames are dropped until a full one arrives.
                    activity.findViewById<ImageView>(R.id.imageView).setImageBitmap(null)
                    // The next frame fits the new image to the view (message 2).
                    activity.scaling = true
                } finally {
                    latch.countDown()
                }
            }
            // set the title
            4 -> {
                // obj is an array of the title string and a latch.
                val params = message.obj as Array<*>
                try {
                    activity.title = params[0] as String
                } finally {
                    (params[1] as CountDownLatch).countDown()
                }
            }
            // update the control buttons
            5 -> {
                val latch = message.obj as CountDownLatch
                try {
                    updateControls()
                } finally {
                    latch.countDown()
                }
            }
            // ask for account name and password
            6 -> {
                // The session object is handed to the dialog listeners, which complete it when the
                // user answers.
                val session = message.obj as SessionHolder
                // With another dialog open no prompt is shown, and the session is marked with
                // result 2 instead.
                if (application.currentDialog != null) {
                    session.result = 2
                    return
                }
                val layout = activity.layoutInflater
                    .inflate(R.layout.alertdialog_password_input, null)
                val nameField = layout.findViewById<EditText>(R.id.editText1)
                val passwordField = layout.findViewById<EditText>(R.id.editText2)
                nameField.hint = activity.resources.getString(R.string.account_name)
                nameField.setText(session.userName)
                // The name, address and password fields each pass their own value to
                // SoftInputFocusListener.
                nameField.onFocusChangeListener = SoftInputFocusListener(application, 0)
                passwordField.hint = activity.resources.getString(R.string.password)
                passwordField.onFocusChangeListener = SoftInputFocusListener(application, 2)
                val container = FrameLayout(activity)
                val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                params.leftMargin = activity.resources.getDimensionPixelSize(R.dimen.dialog_margin)
                params.rightMargin = params.leftMargin
                layout.layoutParams = params
                container.addView(layout)
                if (!activity.isFinishing) {
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle("Password")
                        .setView(container)
                        .setPositiveButton(
                            "OK",
                            ScreenshotDialogListener(session, nameField, passwordField, 2))
                        .setNegativeButton("Cancel", DialogCancelListener(1))
                        .setOnCancelListener(CancelListener(1, session))
                        .show()
                    application.attachDialog(activity, dialog)
                    // Focus lands on the name when it is empty, otherwise on the password.
                    if (nameField.length() == 0) {
                        nameField.requestFocus()
                    } else {
                        passwordField.requestFocus()
                    }
                }
            }
            // show or hide the tips text
            7 -> {
                // obj holds the tips text and a latch; an empty text hides the tips.
                val params = message.obj as Array<*>
                try {
                    val tipsText = activity.findViewById<TextView>(R.id.textViewTips)
                    if ((params[0] as String).isEmpty()) {
                        tipsText.visibility = View.INVISIBLE
                        tipsText.text = ""
                        // Hiding the tips schedules the controls to hide after 3000 ms.
                        activity.scheduleHideControls(3000L)
                    } else {
                        tipsText.text = params[0] as String
                        tipsText.visibility = View.VISIBLE
                    }
                } finally {
                    (params[1] as CountDownLatch).countDown()
                }
            }
            // message box with one or two buttons
            8 -> {
                // params holds the message text, the positive label, the negative label (empty for
                // one button) and an IntArray whose first element receives a result.
                val params = message.obj as Array<Any?>
                // With another dialog open nothing is shown; the result is set to 1 for a
                // two-button request and 0 for a one-button request.
                if (application.currentDialog != null) {
                    if ((params[2] as String).isNotEmpty()) {
                        (params[3] as IntArray)[0] = 1
                    } else {
                        (params[3] as IntArray)[0] = 0
                    }
                } else if ((params[2] as String).isNotEmpty()) {
                    if (!activity.isFinishing) {
                        val dialog = AlertDialog.Builder(activity)
                            .setMessage(params[0] as String)
                            .setPositiveButton(params[1] as String, ResetClickListener(params, 1))
                            .setNegativeButton(params[2] as String, DialogCancelListener(2))
                            .setOnCancelListener(CancelListener(2, params))
                            .show()
                        application.attachDialog(activity, dialog)
                        // The dismiss listener is set on application.currentDialog, the dialog
                        // attachDialog just registered, and it gets the same params and button
                        // count as the click listener.
                        application.currentDialog!!.setOnDismissListener(
                            DismissListener(application, params, 1))
                    }
                } else {
                    if (!activity.isFinishing) {
                        val dialog = AlertDialog.Builder(activity)
                            .setMessage(params[0] as String)
                            .setPositiveButton(params[1] as String, ResetClickListener(params, 0))
                            .show()
                        application.attachDialog(activity, dialog)
                        application.currentDialog!!.setOnDismissListener(
                            DismissListener(application, params, 0))
                    }
                }
            }
            // show the connecting indicator
            9 -> {
                // arg1 0 shows the connecting text next to the indicator; any other value hides it
                // with GONE.
                val spin = message.arg1 == 0
                val latch = message.obj as CountDownLatch
                try {
                    val linearLayoutConnecting: LinearLayout? =
                        activity.findViewById(R.id.linearLayoutConnecting)
                    // An indicator that is already shown is left as is, and the delay is skipped.
                    if (linearLayoutConnecting != null &&
                        !linearLayoutConnecting.isShown) {
                        val textViewConnecting =
                            activity.findViewById<View>(R.id.textViewConnecting)
                        textViewConnecting.visibility = if (spin) View.VISIBLE else View.GONE
                        linearLayoutConnecting.visibility = View.VISIBLE
                        try {
                            // The main thread pauses 100 ms after the change before the latch is
                            // released.
                            Thread.sleep(100L)
                        } catch (e: InterruptedException) {
                        }
                    }
                } finally {
                    latch.countDown()
                }
            }
            // hide the connecting indicator
            10 -> {
                val latch = message.obj as CountDownLatch
                try {
                    val linearLayoutConnecting: LinearLayout? =
                        activity.findViewById(R.id.linearLayoutConnecting)
                    // Acts only when the indicator is not already INVISIBLE, so repeated hide
                    // requests do not reschedule the controls' auto-hide.
                    if (linearLayoutConnecting != null &&
                        linearLayoutConnecting.visibility != View.INVISIBLE) {
                        linearLayoutConnecting.visibility = View.INVISIBLE
                        try {
                            Thread.sleep(100L)
                        } catch (e: InterruptedException) {
                        }
                        activity.scheduleHideControls(3000L)
                    }
                } finally {
                    latch.countDown()
                }
            }
            // enable or disable the menu
            11 -> {
                val params = message.obj as Array<*>
                try {
                    // menuEnabled feeds the save, stop and favorite rules in updateControls, which
                    // refreshUiSync may apply.
                    activity.menuEnabled = params[0] as Boolean
                    activity.invalidateOptionsMenu()
                    activity.refreshUiSync()
                } finally {
                    (params[1] as CountDownLatch).countDown()
                }
            }
            12 -> {
                // A request arriving while not connected is ignored.
                if (mainActivity.connected) activity.stopConnection(0)
            }
            // set the unlock button icon
            13 -> {
                val params = message.obj as Array<*>
                try {
                    // The icon value is passed as an Int boxed in the array; setUnlockIcon maps
                    // unknown values to the default icon.
                    setUnlockIcon(params[0] as Int)
                } finally {
                    (params[1] as CountDownLatch).countDown()
                }
            }
            14 -> {
                val latch = message.obj as CountDownLatch
                try {
                    // Fullscreen only while connected, not paused, and with a start time set.
                    activity.setFullscreen(application.mainActivity!!.connected
                        && !application.mainActivity!!.paused
                        && activity.startTime != 0L)
                } finally {
                    latch.countDown()
                }
            }
            // reset the lamps and blank the permissions and time texts
            15 -> {
                // arg1 0 also turns both lamps off; any other value only clears the two texts.
                if (message.arg1 == 0) {
                    activity.findViewById<ImageView>(R.id.imgRecvStatus)
                        .setImageBitmap(activity.lampOffBitmap)
                    activity.findViewById<ImageView>(R.id.imgSendStatus)
                        .setImageBitmap(activity.lampOffBitmap)
                }
                activity.findViewById<TextView>(R.id.textPermissions).text = ""
                activity.findViewById<TextView>(R.id.textConnectTime).text = ""
            }
            // update a receive or send lamp
            16 -> {
                // arg1 1 selects the receive lamp, any other value the send lamp; arg2 non-zero
                // means turn on, and obj equal to "Force" skips the hold time.
                val mode = message.arg1
                val shown = message.arg2 != 0
                val force = "Force" == message.obj
                val id = if (mode == 1) R.id.imgRecvStatus else R.id.imgSendStatus
                val currentTime = System.currentTimeMillis()
                // A lamp turned on less than 100 ms ago stays lit; its state becomes 2 instead of
                // 0 so the pending off is recorded.
                if (!shown) {
                    if (mode == 1) {
                        if (!force && currentTime - activity.rxLampTime < 100L) {
                            activity.rxLampState = 2
                            return
                        }
                    } else if (!force && currentTime - activity.txLampTime < 100L) {
                        activity.txLampState = 2
                        return
                    }
                }
                activity.findViewById<ImageView>(id).setImageBitmap(
                    if (shown) activity.lampOnBitmap else activity.lampOffBitmap)
                // Turning on stores the time used by the 100 ms check, and turning off after the
                // hold clears the state to 0.
                if (shown) {
                    if (mode == 1) {
                        activity.rxLampState = 1
                        activity.rxLampTime = currentTime
                    } else {
                        activity.txLampState = 1
                        activity.txLampTime = currentTime
                    }
                } else if (mode == 1) {
                    activity.rxLampState = 0
                } else {
                    activity.txLampState = 0
                }
            }
            // show the user name and permission
            17 -> {
                // An empty user name makes the label show only the permission text, with no
                // separator.
                var status = if (application.userName.isNotEmpty()) application.userName else ""
                val mode = activity.accessMode
                // accessMode values outside 0..2 show the user name alone, with no permission label.
                if (mode in 0..2) {
                    if (status.isNotEmpty()) status += " - "
                    // Example: an empty user name with accessMode 1 shows "View Only"; a non-empty
                    // name gets " - " before the label.
                    status += when (mode) {
                        0.toByte() -> "Full Control"
                        1.toByte() -> "View Only"
                        else -> "View Only Except Screen Change"
                    }
                }
                activity.findViewById<TextView>(R.id.textPermissions).text = status
                activity.adjustPermissionsPadding()
            }
            // refresh the connection time
            18 -> {
                val animation = activity.findViewById<ImageView>(R.id.imageAnimation)
                // Skipped while a drag or animation runs, so the text does not update during it.
                if (activity.scrolling || activity.animating || animation.animation != null) return
                val textViewTime = activity.findViewById<TextView>(R.id.textConnectTime)
                // Whole seconds since startTime. Example: 3725 seconds gives h 1, m 2, s 5 and
                // shows 01:02:05.
                val secs = (System.currentTimeMillis() - activity.startTime) / 1000
                val s = secs % 60
                val m = secs / 60 % 60
                val h = secs / 3600
                textViewTime.text = String.format("%02d:%02d:%02d", h, m, s)
            }
            // ask for the panel address
            19 -> {
                val params = message.obj as Array<*>
                // params holds the Activity that owns the dialog and the host to prefill;
                // showAddressDialog does nothing while another dialog is open.
                showAddressDialog(params[0] as Activity, params[1] as String)
            }
            else -> super.handleMessage(message)
        }
    }
}
