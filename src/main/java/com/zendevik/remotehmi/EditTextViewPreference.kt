package com.zendevik.remotehmi

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.fragment.app.w0_2
import androidx.preference.EditTextPreference
import app.browse.SummaryProvider
import d1.y_2

class EditTextViewPreference(context: Context, attrs: AttributeSet?) :
    EditTextPreference(context, attrs) {
    val lineCount: Int = if ("Quality" == this.l) 3 else 5
    var textView: TextView? = null
    var unitSuffix: String = ""

    init {
        F = R.layout.preference_widget_textview

        U = SummaryProvider(this)
        e = SummaryProvider(this)
    }

    override fun l(holder: y_2) {
        // The unit is parsed only while unitSuffix is empty. A title without parentheses is
        // therefore re-checked on every bind.
        if (unitSuffix.isEmpty()) { // only try the first time
            // The unit is the text in parentheses in the title
            val s: String = N as String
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
        textView = holder.q(R.id.pref_textView) as TextView
        val t = w0_2.f(T, unitSuffix)

        textView!!.setText(t)
        // The text view is filled before the superclass binds the holder.
        super.l(holder)
    }
}
