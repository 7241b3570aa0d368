package app.browse;

import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.zendevik.remotehmi.EditTextViewPreference;

/** Holder for an EditTextViewPreference reference. */
public final class PreferenceHolder implements Preference.SummaryProvider<EditTextViewPreference>, EditTextPreference.OnBindEditTextListener {
    public final EditTextViewPreference preference;

    public PreferenceHolder(EditTextViewPreference pref) { preference = pref; }

    @Override
    public CharSequence provideSummary(EditTextViewPreference pref) {
        // The value and its unit are shown in the widget text view, so no summary line is shown.
        return null;
    }

    @Override
    public void onBindEditText(EditText editText) {
        // Digits only, at most maxDigits of them (3 for Quality, 5 for ports and times), with the
        // cursor after the current value.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(preference.getMaxDigits())});
        editText.setSelection(editText.getText().length());
    }
}
