/*
 * Shows each string as a one-line row, with text sized from a dimension resource and a colour and
 * trailing expander icon chosen by row position. The init block caches the application, the
 * input-address colour read from the application's connectionActivity, and the text size.
 * textColor starts at 0 and is filled in by the first getView call, so rows reused after being
 * recoloured can be set back to the default colour.
 */
package app.browse

import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.zendevik.remotehmi.ConnectionActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R

class ConnectionListAdapter(
    activity: ConnectionActivity,
    data: ArrayList<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val textView = v.findViewById<TextView>(android.R.id.text1)
        // getDimension already returns pixels, so the size is applied in pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // Zero means the default colour is not yet captured; it is read before any branch below
        // changes the colour.
        if (textColor == 0) {
            textColor = textView.currentTextColor
        }
        // Row 2 is drawn in the input-address colour without an expander. Row 0 is greyed on
        // versions before Q unless storagePermission is 1. Every other row gets the expander.
        if (position == 2) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            textView.setTextColor(inputIpColor)
        } else if (position == 0 && (app.storagePermission != 1) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            textView.setTextColor(-0x555556)
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0)
            textView.setTextColor(textColor)
        }
        return v
    }

    val inputIpColor: Int
    var textColor: Int
    val textSize: Float
    val app: MyApplication

    init {
        app = activity.application as MyApplication
        // connectionActivity must be non-null when the adapter is built, or the !! throws.
        inputIpColor = app.connectionActivity!!.resources.getColor(
            R.color.textColorInputIPAddress,
            app.connectionActivity!!.theme
        )
        textColor = 0
        textSize = app.resources.getDimension(R.dimen.list_item_1_text1_size)
    }
}
