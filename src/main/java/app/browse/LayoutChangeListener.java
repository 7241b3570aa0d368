/*
 * Watches layout passes of the image view and rescales the image only when its size really
 * changes. It reads the width and height the activity last stored, and returns early if they
 * match, if a scale is in progress, or if the new size is only the old one turned sideways.
 * Otherwise it reinitialises the image scale and reports the change to the rotation listener with
 * -2.
 */
package app.browse;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.zendevik.remotehmi.MainActivity;

public final class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ImageView imageView;
    public final MainActivity activity;
    public final RotationListener listener;

    public LayoutChangeListener(ImageView imageView, MainActivity mainActivity, RotationListener rotationListener) {
        this.imageView = imageView;
        this.activity = mainActivity;
        this.listener = rotationListener;
    }

    @Override
    public final void onGlobalLayout() {
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        MainActivity mainActivity = this.activity;
        if (mainActivity.viewWidth == width && mainActivity.viewHeight == height) {
            return;
        }
        if (mainActivity.scaling) {
            return;
        }
        // Sizes are compared by long and short side. A stored 800x480 and a new 480x800 both give
        // 800 and 480, so they return, while a new 800x400 falls through to rescale.
        int newLongSide = Math.max(width, height);
        int newShortSide = Math.min(width, height);
        int oldLongSide = Math.max(mainActivity.viewWidth, mainActivity.viewHeight);
        int oldShortSide = Math.min(mainActivity.viewWidth, mainActivity.viewHeight);
        if (newLongSide == oldLongSide && newShortSide == oldShortSide) {
            return;
        }
        mainActivity.initImageScale(imageView);
        // Runs only after initImageScale, so the listener sees the updated scale.
        this.listener.onOrientationChanged(-2);
    }
}
