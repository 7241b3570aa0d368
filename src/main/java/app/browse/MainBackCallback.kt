package app.browse

import android.view.KeyEvent
import androidx.activity.OnBackPressedCallback
import com.zendevik.remotehmi.MainActivity

/**
 * On API 36 the system back goes through this callback. It replays back as a key event with zero
 * times, which is the only back event MainActivity.dispatchKeyEvent lets through there.
 */
class MainBackCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // KeyEvent(action, code) leaves the down and event times at zero. That marks the event as
        // this replay.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    }
}
