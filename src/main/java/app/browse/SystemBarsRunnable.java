package app.browse;

import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.zendevik.remotehmi.MainActivity;

import androidx.appcompat.app.ActionBar;

/**
 * Shows or hides the system bars to match the screen state; modes 0 and 1 use
 * WindowInsetsController, 2 and 3 the fullscreen window flag.
 */
public final class SystemBarsRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public SystemBarsRunnable(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                ActionBar screenState = mainActivity.getSupportActionBar();
                // Hides the bars only while the screen state is not showing, so a late post does
                // not undo a newer show.
                if (!screenState.isShowing()) {
                    WindowInsetsController insetsController = mainActivity.getWindow().getDecorView().getWindowInsetsController();
                    insetsController.hide(WindowInsets.Type.systemBars());
                    return;
                }
                return;
            case 1:
                ActionBar screenState2 = mainActivity.getSupportActionBar();
                if (screenState2.isShowing()) {
                    WindowInsetsController insetsController2 = mainActivity.getWindow().getDecorView().getWindowInsetsController();
                    insetsController2.show(WindowInsets.Type.systemBars());
                    return;
                }
                return;
            case 2:
                ActionBar screenState3 = mainActivity.getSupportActionBar();
                if (!screenState3.isShowing()) {
                    // The pre-API 30 way to hide the status bar.
                    mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
                return;
            case 3:
                ActionBar screenState4 = mainActivity.getSupportActionBar();
                // Clears fullscreen only if the state still calls for bars, mirroring mode 2.
                if (screenState4.isShowing()) {
                    mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    return;
                }
                return;
            default:
                // Any other mode recounts the rows from the saved text instead of changing the
                // bars.
                mainActivity.dialogAddress = NetUtils.parseIpAddress(MainActivity.savedText, mainActivity.dialogPort);
                return;
        }
    }
}
