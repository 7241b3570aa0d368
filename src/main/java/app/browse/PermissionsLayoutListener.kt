package app.browse

import android.view.ViewTreeObserver
import com.zendevik.remotehmi.MainActivity

/**
 * Keeps the permissions text clear of the connect time label after every layout pass.
 */
class PermissionsLayoutListener(private val activity: MainActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Runs after every layout pass of the observed tree, including passes caused by other views.
     */
    override fun onGlobalLayout() {
        // Unchanged padding does not request a new layout, so this does not loop.
        activity.adjustPermissionsPadding()
    }
}
