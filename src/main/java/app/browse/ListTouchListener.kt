package app.browse

import android.view.MotionEvent
import android.view.View
import com.zendevik.remotehmi.FavoriteEditActivity

/**
 * Kind 1 keeps the x of the latest touch on the favorite-edit list in touchX, so the item
 * click can tell a tap on the delete icon from a tap on the row text.
 */
class ListTouchListener(
    val kind: Int,
    val target: Any
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (kind) {
            // x is relative to the touched view, in pixels, truncated toward zero.
            1 -> (target as FavoriteEditActivity).touchX = event.x.toInt()
        }
        // Not consumed, so the list still scrolls and dispatches the item click.
        return false
    }
}
