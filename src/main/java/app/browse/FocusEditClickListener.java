/*
 * Dialog click handler that moves focus back to a field of the favorite add screen. Kinds 0 and 1
 * focus the name field, and any other kind focuses the IP address field.
 */
package app.browse;

import android.content.DialogInterface;
import android.widget.EditText;

import com.zendevik.remotehmi.FavoriteAddActivity;
import com.zendevik.remotehmi.R;

public final class FocusEditClickListener implements DialogInterface.OnClickListener {
	
	public final int kind;
	public final FavoriteAddActivity activity;
	
	public FocusEditClickListener(FavoriteAddActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0:
				EditText editText = activity.findViewById(R.id.editTextName);
				// Turning focusability off and on and then enabling touch-mode focus lets
				// requestFocus succeed while the device is in touch mode, where a view that is not
				// focusable in touch mode is refused.
				editText.setFocusable(false);
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				return;
			case 1:
				EditText editText2 = activity.findViewById(R.id.editTextName);
				editText2.setFocusable(false);
				editText2.setFocusable(true);
				editText2.setFocusableInTouchMode(true);
				editText2.requestFocus();
				return;
			default:
				// Same focus sequence, applied to the address field.
				EditText editText3 = activity.findViewById(R.id.editTextIPAddress);
				editText3.setFocusable(false);
				editText3.setFocusable(true);
				editText3.setFocusableInTouchMode(true);
				editText3.requestFocus();
				return;
		}
	}
}
