/*
 * Pinch-zoom handler for the main image view, sharing scale and center fields with the main
 * activity. onScaleBegin records the starting scale, center and finger span. Each onScale
 * multiplies the scale by the span ratio and moves the center so the point under the fingers stays
 * put. onScaleEnd snaps back to the fitted view below fitScale, or to the starting state above
 * four times fitScale. All three do nothing while orientationLocked is set.
 */
package app.browse;

import android.view.ScaleGestureDetector;

import com.zendevik.remotehmi.MainActivity;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	
	public final MainActivity activity;
	
	public ZoomScaleListener(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		MainActivity main = activity;
		if (main.orientationLocked) {
			return false;
		}
		float focusX = detector.getFocusX();
		float focusY = detector.getFocusY();
		// Scale follows the span ratio: span 200 after 100 at scale 1.5 gives 3.0.
		float newScale = detector.getCurrentSpan() / main.pinchSpan * main.scale;
		// Current top-left of the image on screen, truncated to whole pixels.
		int offsetX = (int) (main.centerX - main.imageWidth * main.scale / 2);
		int offsetY = (int) (main.centerY - main.imageHeight * main.scale / 2);
		float relativeX = focusX - offsetX;
		float relativeY = focusY - offsetY;
		// Distance from the image corner to the focus, rescaled: a focus 100 px right of the
		// corner at scale 1 becomes 200 px at scale 2.
		float scaledRelativeX = relativeX / main.scale * newScale;
		float scaledRelativeY = relativeY / main.scale * newScale;
		// scale and pinchSpan must be updated before recomputing the center, which reads the
		// new scale.
		main.scale = newScale;
		main.pinchSpan = detector.getCurrentSpan();
		// Places the new corner at focus minus the rescaled distance. With imageWidth 400, new
		// scale 2, scaledRelativeX 200 and focus 300, centerX = 400 - (200 - 300) = 500, so the
		// left edge is 100 and the focus stays 200 past it.
		main.centerX = main.imageWidth * main.scale / 2
				- (scaledRelativeX - focusX);
		main.centerY = main.imageHeight * main.scale / 2
				- (scaledRelativeY - focusY);
		// Any pinch leaves the fitted state; onScaleEnd may restore it.
		main.fitted = false;
		main.updateImageMatrix();
		return true;
	}
	
	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		MainActivity main = activity;
		if (main.orientationLocked) {
			// Returning false tells the detector not to continue this gesture.
			return false;
		}
		main.pinchStartScale = main.scale;
		main.pinchStartX = main.centerX;
		main.pinchStartY = main.centerY;
		// Baseline span for the first onScale ratio.
		main.pinchSpan = detector.getCurrentSpan();
		main.pinching = true;
		return true;
	}
	
	@Override
	public final void onScaleEnd(ScaleGestureDetector detector) {
		float newHeight;
		float newWidth;
		MainActivity main = activity;
		if (main.orientationLocked) {
			return;
		}
		float oldScale = main.scale;
		// Current on-screen rectangle, used as the start of a snap animation.
		int left = (int) (main.centerX - main.imageWidth * main.scale / 2);
		int top = (int) (main.centerY - main.imageHeight * main.scale / 2);
		int width = (int) (main.imageWidth * main.scale);
		int height = (int) (main.imageHeight * main.scale);
		// Below fitScale the image snaps back to the fitted size and center.
		if (main.scale < main.fitScale) {
			float originWidth = -(float) main.imageWidth / 2;
			float originHeight = -(float) main.imageHeight / 2;
			if (main.animationsEnabled) {
				main.fitted = true;
				main.scale = main.fitScale;
				float newWidth2 = originWidth * main.scale;
				float newHeight2 = originHeight * main.scale;
				main.centerX = main.fitCenterX;
				main.centerY = main.fitCenterY;
				// Passes the ratio of the target scale to the scale the pinch ended at; ending at
				// 0.5 with fitScale 1 gives 2.
				main.animateImageTransition(3, 1, main.scale / oldScale, left, top, width, height, (int) (main.centerX + newWidth2), (int) (main.centerY + newHeight2));
				return;
			} else {
				main.fitted = true;
				main.scale = main.fitScale;
				main.centerX = main.fitCenterX;
				main.centerY = main.fitCenterY;
				main.updateImageMatrix();
				return;
			}
		} else if (main.scale > main.fitScale * 4.0F) {
			// Above four times fitScale, the pinch is undone entirely rather than clamped: scale
			// and center return to the values saved in onScaleBegin. With fitScale 1, a pinch that
			// starts at 2 and ends at 5 returns to 2.
			newWidth = -(float) main.imageWidth / 2;
			newHeight = -(float) main.imageHeight / 2;
			if (main.animationsEnabled) {
				main.scale = main.pinchStartScale;
				main.centerX = main.pinchStartX;
				main.centerY = main.pinchStartY;
				main.animateImageTransition(3, 1, main.scale / oldScale, left, top, width, height,
						(int) (main.centerX + newWidth * main.scale),
						(int) (main.centerY + newHeight * main.scale));
				return;
			} else {
				main.scale = main.pinchStartScale;
				main.centerX = main.pinchStartX;
				main.centerY = main.pinchStartY;
				main.updateImageMatrix();
				return;
			}
		} else {
			// Between fitScale and four times fitScale, the pinch result is kept as it is.
			return;
		}
	}
}
