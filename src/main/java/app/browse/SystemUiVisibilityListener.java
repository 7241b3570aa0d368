/*
 * Reacts to system bar visibility changes on the main screen. It sets the top bar layout's height
 * to the top of the window's visible display frame. After 200 ms it runs a SystemBarsRunnable with
 * kind 2 if both hide flags are clear, or kind 3 otherwise.
 */
package app.browse;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.R;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	
	public final MainActivity activity;
	
	public SystemUiVisibilityListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		Rect visibleFrame = new Rect();
		MainActivity main = activity;
		Handler uiHandler = main.uiHandler;
		main.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		LinearLayout layout = main.findViewById(R.id.linearLayoutTopBar);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		layoutParams.height = visibleFrame.top;
		layout.setLayoutParams(layoutParams);
		// When both the hide-navigation and fullscreen flags are clear the bars are showing.
		if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
			uiHandler.postDelayed(new SystemBarsRunnable(main, 2), 200);
			return;
		}
		// Either flag set counts as hidden.
		uiHandler.postDelayed(new SystemBarsRunnable(main, 3), 200);
	}
}
