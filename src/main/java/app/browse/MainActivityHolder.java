/*
 * Keeps one MainActivity reference, set once by the constructor and never changed.
 */
package app.browse;

import com.zendevik.remotehmi.MainActivity;

/** Holder for the MainActivity reference. */
public final class MainActivityHolder {
    public final MainActivity mainActivity;

    public MainActivityHolder(MainActivity activity) { mainActivity = activity; }
}
