/*
 * Focus listener that, when its view gains focus while the application holds a current dialog,
 * sets that dialog's window to always show the soft keyboard. Both kinds run the same code, so
 * kind does not change what happens.
 */
package app.browse;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zendevik.remotehmi.MyApplication;


public final class SoftInputFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final MyApplication application;

    public SoftInputFocusListener(MyApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (this.kind) {
            case 0:
                // Losing focus, or having no current dialog, leaves the window's soft-input mode
                // unchanged.
                if (hasFocus && this.application.currentDialog != null) {
                    Dialog dialog = this.application.currentDialog;
                    Window window = dialog.getWindow();
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;
            default:
                if (hasFocus && this.application.currentDialog != null) {
                    Dialog dialog2 = this.application.currentDialog;
                    Window window2 = dialog2.getWindow();
                    window2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                break;
        }
    }
}
