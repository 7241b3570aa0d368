package app.browse;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.zendevik.remotehmi.MainActivity;

import androidx.appcompat.app.ActionBar;

/**
 * Shows or hides the system bars to match the action bar; modes 0 and 1 use
 * WindowInsetsController, 2 and 3 the fullscreen window flag.
 */
public final class SystemBarsRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public SystemBarsRunnable(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                ActionBar actionBar = mainActivity.getSupportActionBar();
                // Hides the bars only while the action bar is not showing, so a late post does
                // not undo a newer show.
                if (!actionBar.isShowing()) {
                    WindowInsetsController insetsController = mainActivity.getWindow().getDecorView().getWindowInsetsController();
                    insetsController.hide(WindowInsets.Type.systemBars());
                    return;
                }
                return;
            case 1:
                ActionBar actionBar2 = mainActivity.getSupportActionBar();
                if (actionBar2.isShowing()) {
                    WindowInsetsController insetsController2 = mainActivity.getWindow().getDecorView().getWindowInsetsController();
                    insetsController2.show(WindowInsets.Type.systemBars());
                    return;
                }
                return;
            case 2:
                ActionBar actionBar3 = mainActivity.getSupportActionBar();
                if (!actionBar3.isShowing()) {
                    // The pre-API 30 way to hide the status bar.
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
                return;
            case 3:
                ActionBar actionBar4 = mainActivity.getSupportActionBar();
                // Clears fullscreen only if the action bar is showing, mirroring mode 2.
                if (actionBar4.isShowing()) {
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
                return;
            default:
                // Any other mode parses the address dialog's text into dialogAddress and dialogPort
                // instead of changing the bars.
                mainActivity.dialogAddress = NetUtils.parseIpAddress(MainActivity.savedText, mainActivity.dialogPort);
                return;
        }
    }
}
