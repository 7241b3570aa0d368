package app.browse

import android.content.DialogInterface
import com.zendevik.remotehmi.MainActivity

/**
 * Cancel handler whose kind selects the target type: 0 closes the activity, 1 marks a SessionHolder
 * cancelled (result 2), others set a flag in captured state.
 */
class CancelListener(val kind: Int, val target: Any) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface?) {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                activity.finish()
            }
            1 -> {
                (target as SessionHolder).result = 2
            }
            else -> {
                // Slot 3 of the captured state holds a one-element flag array
                ((target as Array<Any?>)[3] as IntArray)[0] = 1
            }
        }
    }
}
