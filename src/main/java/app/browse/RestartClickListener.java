/*
 * Dialog click handler that restarts an activity in place by finishing the target and starting it
 * again with the same intent. Kind 0, from the MainActivity constructor, first sets UsePermission
 * and FirstStartup to true in the default preferences. Kind 1, from the SetupActivity constructor,
 * first sets SetupActivity.recreating and writes the default preferences.
 */
package app.browse;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;
import com.zendevik.remotehmi.SetupActivity;

import androidx.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;

public final class RestartClickListener implements DialogInterface.OnClickListener {

    /**
     * Picks the branch in onClick and the type that target is cast to; the constructors set only 0
     * or 1.
     */
    public final int kind;
    public final AppCompatActivity target;

    public RestartClickListener(MainActivity target) {
        this.kind = 0;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("UsePermission", true);
                editor.putBoolean("FirstStartup", true);
                // apply updates the in-memory preferences at once, so the restarted activity reads
                // the new flags even while the disk write is pending.
                editor.apply();
                mainActivity.finish();
                // Below API 34 the (0, 0) transitions turn off the finish and start animations;
                // from API 34 on, these calls are skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    mainActivity.overridePendingTransition(0, 0);
                }
                mainActivity.startActivity(mainActivity.getIntent());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    mainActivity.overridePendingTransition(0, 0);
                    return;
                }
                return;
            default:
                SetupActivity setupActivity = (SetupActivity) this.target;
                SetupActivity.recreating = true;
                SharedPreferences sharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(setupActivity.getApplicationContext());
                MyApplication.writeDefaultPreferences(sharedPreferences2);
                setupActivity.finish();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    setupActivity.overridePendingTransition(0, 0);
                }
                setupActivity.startActivity(setupActivity.getIntent());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    setupActivity.overridePendingTransition(0, 0);
                }
        }
    }

    public RestartClickListener(SetupActivity target, MyApplication application) {
        this.kind = 1;
        this.target = target;
    }
}
