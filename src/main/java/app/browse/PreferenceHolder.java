package app.browse;

import com.zendevik.remotehmi.EditTextViewPreference;

/** Holder for an EditTextViewPreference reference. */
public final class PreferenceHolder {
    public final EditTextViewPreference preference;

    public PreferenceHolder(EditTextViewPreference pref) { preference = pref; }
}
