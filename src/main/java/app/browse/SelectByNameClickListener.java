package app.browse;

import android.app.Dialog;
import android.view.View;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;

import java.util.Map;
import java.util.Objects;


/**
 * Opens the favorite editor on the first favorite whose Name equals the first given name.
 */
public final class SelectByNameClickListener implements View.OnClickListener {
    public final MyApplication application;
    public final String[] names;
    public final MainActivity activity;

    public SelectByNameClickListener(MyApplication myApplication, String[] strArr, MainActivity mainActivity) {
        this.application = myApplication;
        this.names = strArr;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MyApplication myApplication = this.application;
        Dialog dialog = myApplication.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        int size = myApplication.favorites.size();
        for (int i = 0; i < size; i++) {
            // An empty name array compares against "", so only a favorite with an empty name
            // matches.
            if (Objects.equals(((Map) myApplication.favorites.get(i)).get("Name"), this.names.length > 0 ? this.names[0] : "")) {
                this.activity.openFavoriteAdd(i);
                // Only the first match is opened; with no match the click merely dismisses the
                // dialog.
                return;
            }
        }
    }
}
