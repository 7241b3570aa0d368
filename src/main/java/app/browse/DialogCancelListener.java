/*
 * Dialog button handler that cancels the dialog on any click; every kind runs the same cancel, so
 * kind does not change the behavior.
 */
package app.browse;

import android.content.DialogInterface;


public final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	public final int kind;
	
	public DialogCancelListener(int kind) {
		this.kind = kind;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0:
				dialog.cancel();
				break;
			case 1:
				dialog.cancel();
				break;
			default:
				dialog.cancel();
				return;
		}
	}
}
