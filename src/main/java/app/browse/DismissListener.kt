/*
 * Handles a dialog being dismissed: it notifies the application, then fills in a default answer in
 * the shared IntArray at args[3] when none was set.
 */
package app.browse

import android.content.DialogInterface
import com.zendevik.remotehmi.MyApplication

class DismissListener(private val application: MyApplication, private val args: Array<Any?>, private val kind: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                application.onDialogDismissed(dialog!!)
                val result = args[3] as IntArray
                // A negative value means no answer was chosen; kind 0 defaults it to 0, any other
                // kind to 1.
                if (result[0] < 0) {
                    result[0] = 0
                }
            }
            else -> {
                application.onDialogDismissed(dialog!!)
                val result = args[3] as IntArray
                if (result[0] < 0) {
                    result[0] = 1
                }
            }
        }
    }
}
