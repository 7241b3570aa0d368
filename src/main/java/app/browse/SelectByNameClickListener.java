package app.browse;

import android.app.Dialog;
import android.view.View;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;

import java.util.Objects;


/**
 * Opens the favorite editor on the first favorite whose Name equals the current connection's name
 * (its field 0).
 */
public final class SelectByNameClickListener implements View.OnClickListener {
    public final MyApplication application;
    public final String[] connectionFields;
    public final MainActivity activity;

    public SelectByNameClickListener(MyApplication myApplication, String[] connectionFields, MainActivity mainActivity) {
        this.application = myApplication;
        this.connectionFields = connectionFields;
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
            // An empty field array compares against "", so only a favorite with an empty name
            // matches.
            if (Objects.equals(myApplication.favorites.get(i).get("Name"), this.connectionFields.length > 0 ? this.connectionFields[0] : "")) {
                this.activity.openFavoriteAdd(i);
                // Only the first match is opened; with no match the click merely dismisses the
                // dialog.
                return;
            }
        }
    }
}
