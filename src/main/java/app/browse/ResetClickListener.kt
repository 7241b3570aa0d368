/*
 * Click handler that writes 0 into the shared IntArray at args[3] whichever button was pressed;
 * both kinds read the same slot.
 */
package app.browse

import android.content.DialogInterface

class ResetClickListener(private val args: Array<Any?>, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val result = when (kind) {
            0 -> args[3] as IntArray
            else -> args[3] as IntArray
        }
        // Sets the shared result to 0, the positive answer.
        result.set(0, 0)
    }
}
