package com.zendevik.remotehmi

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import app.browse.PreferenceHolder

class EditTextViewPreference(context: Context, attrs: AttributeSet?) :
    EditTextPreference(context, attrs) {
    val lineCount: Int = if ("Quality" == this.key) 3 else 5
    var textView: TextView? = null
    var unitSuffix: String = ""

    init {
        widgetLayoutResource = R.layout.preference_widget_textview

        summaryProvider = PreferenceHolder(this)
        setOnBindEditTextListener(PreferenceHolder(this))
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // The unit is parsed only while unitSuffix is empty. A title without parentheses is
        // therefore re-checked on every bind.
        if (unitSuffix.isEmpty()) { // only try the first time
            // The unit is the text in parentheses in the title
            val s: String = title as String
            val a = s.indexOf('(')
            if (a >= 0) {
                val b = s.indexOf(')')
                if (b >= 0) {
                    // For example, the title "Speed (rpm)" gives the suffix " rpm".
                    val e = s.substring(a + 1, b)
                    unitSuffix = " $e"
                }
            }
        }
        textView = holder.findViewById(R.id.pref_textView) as TextView
        val t = text + unitSuffix

        textView!!.setText(t)
        // The text view is filled before the superclass binds the holder.
        super.onBindViewHolder(holder)
    }
}
