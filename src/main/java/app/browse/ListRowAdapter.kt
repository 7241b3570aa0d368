/*
 * Builds two-line list rows for three screens. The constructor that is called fixes mode (browse
 * 0, favourites 1, favourite edit 2) and caches the first line's text size in pixels. getView lets
 * SimpleAdapter bind the mapped fields, then each mode changes the row. Mode 0 adds a coloured
 * flag icon. Mode 1 rewrites the second line from the panel name and address. Mode 2 does the same
 * and also adds delete and expander icons.
 */
package app.browse

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.zendevik.remotehmi.BrowseActivity
import com.zendevik.remotehmi.FavoriteActivity
import com.zendevik.remotehmi.FavoriteEditActivity
import com.zendevik.remotehmi.MyApplication
import com.zendevik.remotehmi.R

class ListRowAdapter : SimpleAdapter {
    /**
     * The activity is nullable here, but the !! below throws if it is null; the same holds for the
     * other constructors.
     */
    constructor(activity: BrowseActivity?, data: ArrayList<Map<String, String>>, from: Array<String>?, to: IntArray) : super(
        activity, data, android.R.layout.simple_list_item_2,
                from, to
    ) {
        mode = 0
        this.textSize = (activity!!.application as MyApplication).resources.getDimension(R.dimen.list_item_2_text1_size)
    }

    constructor(activity: FavoriteActivity?, data: List<Map<String, String?>?>, from: Array<String>?, to: IntArray) : super(
        activity, data, android.R.layout.simple_list_item_2,
                from, to
    ) {
        mode = 1
        this.textSize = (activity!!.application as MyApplication).resources.getDimension(R.dimen.list_item_2_text1_size)
    }

    constructor(activity: FavoriteEditActivity?, data: List<Map<String, String?>?>, from: Array<String>?, to: IntArray) : super(
        activity, data, android.R.layout.simple_list_item_2,
                from, to
    ) {
        mode = 2
        this.textSize = (activity!!.application as MyApplication).resources.getDimension(R.dimen.list_item_2_text1_size)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        when (mode) {
            0 -> {
                val view = super.getView(position, convertView, parent)
                val textView1 = view.findViewById<TextView>(android.R.id.text1)
                val textView2 = view.findViewById<TextView>(android.R.id.text2)
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                var resIdFlag = 0
                // BrowseFlag must be present. Its values "0", "1" and "2" pick the green, yellow
                // and red icons. Any other value leaves resIdFlag at 0, which removes the icon
                // from a reused view.
                when ((getItem(position) as MutableMap<String, String>)["BrowseFlag"]!!) {
                    "0" -> resIdFlag = R.drawable.small_green
                    "1" -> resIdFlag = R.drawable.small_yellow
                    "2" -> resIdFlag = R.drawable.small_red
                }
                textView1.setCompoundDrawablesWithIntrinsicBounds(resIdFlag, 0, 0, 0)
                // compoundPaddingLeft includes the icon width, so the second line starts under the
                // first line's text.
                textView2.setPadding(textView1.compoundPaddingLeft, 0, 0, 0)
                return view
            }

            1 -> {
                val view = super.getView(position, convertView, parent)
                val textView1 = view.findViewById<TextView>(android.R.id.text1)
                val textView2 = view.findViewById<TextView>(android.R.id.text2)
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // Each row map must hold non-null PanelName and IPAddress, or the !! lookups
                // throw.
                val map = (parent as ListView).getItemAtPosition(position) as MutableMap<String, String>
                val panelName = map["PanelName"]!!
                val ipAddress = map["IPAddress"]!!
                // A panel name "Press" with address "host1" gives "Press (host1)". An empty name
                // shows only "host1".
                textView2.text =
                        (if (panelName.length > 0) String.format("%s (%s)", panelName, ipAddress) else ipAddress)
                return view
            }

            else -> {
                val view = super.getView(position, convertView, parent)
                val textView1 = view.findViewById<TextView>(android.R.id.text1)
                val textView2 = view.findViewById<TextView>(android.R.id.text2)
                textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // Each row gets the system delete icon on the left and the expander on the right.
                textView1.setCompoundDrawablesWithIntrinsicBounds(
                    android.R.drawable.ic_delete,
                    0,
                    R.drawable.expander_ic_minimized,
                    0
                )
                // Lines up the second line under the first line's text, past the delete icon.
                textView2.setPadding(textView1.compoundPaddingLeft, 0, 0, 0)
                val map = (parent as ListView).getItemAtPosition(position) as MutableMap<String, String>
                val panelName = map["PanelName"]!!
                val ipAddress = map["IPAddress"]!!
                textView2.text =
                        (if (panelName.length > 0) String.format("%s (%s)", panelName, ipAddress) else ipAddress)
                return view
            }
        }
    }

    /**
     * Fixed by the constructor used; any value other than 0 or 1 takes the favourite-edit branch.
     */
    val mode: Int
    val textSize: Float
}
