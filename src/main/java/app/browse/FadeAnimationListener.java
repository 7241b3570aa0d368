/*
 * Finishes a crossfade between two image views when the animation ends. It clears the activity's
 * animating flag, refreshes the image matrix, shows one view, and hides the other after detaching
 * its animation. The repeat and start callbacks do nothing.
 */
package app.browse;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zendevik.remotehmi.MainActivity;

public final class FadeAnimationListener implements Animation.AnimationListener {
	
	public final ImageView fadingView;
	public final MainActivity activity;
	public final ImageView shownView;
	
	public FadeAnimationListener(MainActivity activity, ImageView shownView, ImageView fadingView) {
		this.activity = activity;
		this.shownView = shownView;
		this.fadingView = fadingView;
	}
	
	@Override
	public final void onAnimationEnd(Animation animation) {
		activity.animating = false;
		activity.updateImageMatrix();
		shownView.setVisibility(View.VISIBLE);
		// The animation is detached before the view is hidden, so nothing left on the view acts on
		// it once it is invisible.
		fadingView.setAnimation(null);
		fadingView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
