/*
 * Handles a click on the address dialog. It stores the typed text in the static
 * MainActivity.savedText and resets the main activity's dialogAddress and dialogPort[0]. It then
 * runs a SystemBarsRunnable on a new thread, joins it, and reads those two fields back. A
 * dialogAddress of 0 or -1 brings up an invalid-address alert; otherwise the text becomes a
 * tab-separated connection item passed to applyConnectionItem.
 */
package app.browse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;



public final class AddressDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity mainActivity;
    public final MyApplication application;
    public final Activity activity;
    public final RetryHandler retryHandler;
    public final EditText urlField;

    public AddressDialogClickListener(EditText urlField, MainActivity mainActivity, MyApplication application, Activity activity, RetryHandler retryHandler) {
        this.urlField = urlField;
        this.mainActivity = mainActivity;
        this.application = application;
        this.activity = activity;
        this.retryHandler = retryHandler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.savedText = this.urlField.getText().toString();
        // Reset so that a value left from an earlier attempt cannot pass the check below.
        this.mainActivity.dialogAddress = 0;
        int[] dialogPort = this.mainActivity.dialogPort;
        // -1 means no port; a host-and-port item is built only if 0 or more is there after the
        // join.
        dialogPort[0] = -1;
        Thread thread = new Thread(new SystemBarsRunnable(this.mainActivity, 4));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        try {
            // The fields are read only after the thread ends; an interrupt ends the wait early and
            // is ignored.
            thread.join();
        } catch (InterruptedException ignored) {
        }
        if (this.mainActivity.dialogAddress == 0 || this.mainActivity.dialogAddress == -1) {
            // A finishing activity gets no alert, and nothing is applied.
            if (!this.activity.isFinishing()) {
                AlertDialog dialogInvalid = new AlertDialog.Builder(this.activity)
                        .setMessage("Invalid URL or IP Address.")
                        .setPositiveButton("OK", new ScreenshotDialogListener(this.mainActivity, this.retryHandler, this.activity, 1))
                        .show();
                this.application.attachDialog(this.activity, dialogInvalid);
                return;
            }
            return;
        }
        String connectionItem;
        if (dialogPort[0] >= 0) {
            String host = MainActivity.savedText;
            char[] chars = host.toCharArray();
            int count = chars.length;
            int index = 0;
            // Cuts at the first colon, so "plc.local:502" with port 502 gives
            // "\t\tplc.local\t502"; text without a colon stays whole.
            loop: while (true) {
                if (index >= count) {
                    break;
                }
                int i2 = index + 1;
                char ch = chars[index];
                if (ch == ':') {
                    host = new String(chars, 0, index);
                    break loop;
                }
                index = i2;
            }
            connectionItem = String.format("\t\t%s\t%d", host, dialogPort[0]);
        } else {
            connectionItem = String.format("\t\t%s", MainActivity.savedText);
        }
        this.application.userName = "";
        MainActivity mainActivityRef = this.application.mainActivity;
        mainActivityRef.applyConnectionItem(connectionItem);
    }
}
