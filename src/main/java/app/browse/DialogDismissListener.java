/*
 * Forwards a dialog's dismiss callback to the application's onDialogDismissed, passing along the
 * dismissed dialog.
 */
package app.browse;

import android.content.DialogInterface;

import com.zendevik.remotehmi.MyApplication;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	
	public final MyApplication app;
	
	public DialogDismissListener(MyApplication app) {
		this.app = app;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		app.onDialogDismissed(dialog);
	}
}
