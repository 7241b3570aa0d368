package app.browse;

import android.view.ScaleGestureDetector;

import com.zendevik.remotehmi.MainActivity;

/**
 * Pinch zoom is ignored entirely while orientationLocked is set.
 */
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
		// Scale follows the span ratio: span 200 after 100 at fitScale 1.5 gives 3.0.
		float newScale = detector.getCurrentSpan() / main.currentScale * main.fitScale;
		int offsetX = (int) (main.centerX - main.imageWidth * main.fitScale / 2);
		int offsetY = (int) (main.centerY - main.imageHeight * main.fitScale / 2);
		float relativeX = focusX - offsetX;
		float relativeY = focusY - offsetY;
		// The focus point's offset inside the image is rescaled so it stays under the fingers.
		float scaledRelativeX = relativeX / main.fitScale * newScale;
		float scaledRelativeY = relativeY / main.fitScale * newScale;
		// fitScale and currentScale must be updated before recomputing the center, which reads the
		// new fitScale.
		main.fitScale = newScale;
		main.currentScale = detector.getCurrentSpan();
		main.centerX = main.imageWidth * main.fitScale / 2
				- (scaledRelativeX - focusX);
		main.centerY = main.imageHeight * main.fitScale / 2
				- (scaledRelativeY - focusY);
		main.matrixValid = false;
		main.updateImageMatrix();
		return true;
	}
	
	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		MainActivity main = activity;
		if (main.orientationLocked) {
			return false;
		}
		main.pinchStart = main.fitScale;
		main.touchStartX = main.centerX;
		main.touchStartY = main.centerY;
		main.currentScale = detector.getCurrentSpan();
		main.dragging = true;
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
		float scale = main.fitScale;
		int left = (int) (main.centerX - main.imageWidth * main.fitScale / 2);
		int top = (int) (main.centerY - main.imageHeight * main.fitScale / 2);
		int width = (int) (main.imageWidth * main.fitScale);
		int height = (int) (main.imageHeight * main.fitScale);
		// Below zoomScale the image snaps back to the fitted size and the anim start center.
		if (main.fitScale < main.zoomScale) {
			float originWidth = -(float) main.imageWidth / 2;
			float originHeight = -(float) main.imageHeight / 2;
			if (main.touchEnabled) {
				main.matrixValid = true;
				main.fitScale = main.zoomScale;
				float newWidth2 = originWidth * main.fitScale;
				float newHeight2 = originHeight * main.fitScale;
				main.centerX = main.animStartX;
				main.centerY = main.animStartY;
				main.animateImageTransition(3, 1, main.fitScale / scale, left, top, width, height, (int) (main.centerX + newWidth2), (int) (main.centerY + newHeight2));
				return;
			} else {
				main.matrixValid = true;
				main.fitScale = main.zoomScale;
				main.centerX = main.animStartX;
				main.centerY = main.animStartY;
				main.updateImageMatrix();
				return;
			}
		} else if (main.fitScale > main.zoomScale * 4.0F) {
			newWidth = -(float) main.imageWidth / 2;
			newHeight = -(float) main.imageHeight / 2;
			if (main.touchEnabled) {
				main.fitScale = main.pinchStart;
				main.centerX = main.touchStartX;
				main.centerY = main.touchStartY;
				main.animateImageTransition(3, 1, main.fitScale / scale, left, top, width, height,
						(int) (main.centerX + newWidth * main.fitScale),
						(int) (main.centerY + newHeight * main.fitScale));
				return;
			} else {
				main.fitScale = main.pinchStart;
				main.centerX = main.touchStartX;
				main.centerY = main.touchStartY;
				main.updateImageMatrix();
				return;
			}
		} else {
			return;
		}
	}
}
