/*
 * Shows the preference's current value, followed by a unit taken from its title, in a text view
 * placed in the row's widget slot. One PreferenceHolder built from this preference supplies the
 * summary, and another is the bind listener for the edit field.
 */
package com.zendevik.remotehmi

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import app.browse.PreferenceHolder

class EditTextViewPreference(context: Context, attrs: AttributeSet?) :
    EditTextPreference(context, attrs) {
    val maxDigits: Int = if ("Quality" == this.key) 3 else 5
    var textView: TextView? = null
    var unitSuffix: String = ""

    init {
        widgetLayoutResource = R.layout.preference_widget_textview

        summaryProvider = PreferenceHolder(this)
        setOnBindEditTextListener(PreferenceHolder(this))
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The suffix is computed once and then cached: a title such as "Delay (ms)" gives " ms". A
        // title without both parentheses leaves the suffix empty, so the check runs again on the
        // next bind.
        if (unitSuffix.isEmpty()) {
            // The unit is the text in parentheses in the title
            val titleText: String = title as String
            val open = titleText.indexOf('(')
            if (open >= 0) {
                val close = titleText.indexOf(')')
                if (close >= 0) {
                    val unit = titleText.substring(open + 1, close)
                    unitSuffix = " $unit"
                }
            }
        }
        textView = holder.findViewById(R.id.pref_textView) as TextView
        textView!!.setText(text + unitSuffix)
        super.onBindViewHolder(holder)
    }
}
