package app.browse

import com.google.android.material.snackbar.Snackbar
import com.zendevik.remotehmi.MainActivity

/**
 * Clears the exit prompt state when "Press again to exit." goes away by itself, so the next back
 * press shows the prompt again instead of exiting.
 */
class ExitSnackbarCallback(private val activity: MainActivity) : Snackbar.Callback() {
    /**
     * Compared by identity, so a newer prompt shown meanwhile is not cleared when the old snackbar
     * reports its dismissal.
     */
    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
        // Other dismiss paths have already cleared exitSnackbar, so only the prompt still
        // registered is handled here.
        if (activity.exitSnackbar === transientBottomBar) {
            activity.exitSnackbar = null
            activity.exitPending = false
        }
    }
}
