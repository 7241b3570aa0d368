package app.browse

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.zendevik.remotehmi.FavoriteAddActivity

/**
 * focus listener that hides the soft keyboard when focus is lost while
 * the edit text is not enabled.
 */
class EditTextFocusListener(
    val editText: EditText,
    val activity: FavoriteAddActivity
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        /*
         * if the edit text isn't enabled, then we want to drop the soft keyboard
         */
        if (!hasFocus && !editText.isEnabled) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}
