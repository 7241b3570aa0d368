/*
 * Touch handler for the main screen, with two behaviors selected by kind. Kind 0 drives the remote
 * image view: it manages the controls' hide timer and sends multi-pointer events to the scale
 * detector. Single-pointer events go to the gesture detector first; if it does not consume them,
 * the handler either snaps the image back after a drag or, with orientationLocked set, maps the
 * touch into image coordinates and passes it to sendTouchEvent. Any other kind only cancels a
 * pending exit on a down press and never consumes the event.
 */
package app.browse;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public final class MainTouchListener implements View.OnTouchListener {
	
	public final int kind;
	public final MainActivity activity;
	
	public MainTouchListener(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		boolean handled;
		switch (kind) {
			case 0:
				MainActivity main = activity;
				if (!main.orientationLocked) {
					// Down keeps the controls visible and up hides them after 5 seconds.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main.cancelHideTimer();
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						main.scheduleHideControls(5000);
					}
				}
				// Two or more pointers are a pinch and go only to the scale detector.
				if (event.getPointerCount() != 1) {
					handled = main.scaleDetector.onTouchEvent(event);
				} else {
					GestureDetector gestureDetector = main.gestureDetector;
					Objects.requireNonNull(gestureDetector);
					// An event the gesture detector consumes is neither snapped nor forwarded.
					if (gestureDetector.onTouchEvent(event)) {
						return true;
					}
					int inputEvent = event.getAction();
					// Down, up and move become the codes that sendTouchEvent takes; any other
					// action becomes 0, which is later returned unconsumed.
					switch (inputEvent) {
						case MotionEvent.ACTION_DOWN:
							inputEvent = 513;
							break;
						case MotionEvent.ACTION_UP:
							inputEvent = 514;
							break;
						case MotionEvent.ACTION_MOVE:
							inputEvent = 512;
							break;
						default:
							inputEvent = 0;
							break;
					}
					// After a drag, release snaps the image back so at least a third of the view
					// stays covered.
					if (inputEvent == 514 && main.scrolling) {
						main.scrolling = false;
						float targetCenterX = main.centerX;
						float targetCenterY = main.centerY;
						// Fires when the bottom edge (top plus scaled height) lies above two
						// thirds of the view height, and moves the image so its bottom sits on
						// that line. With view height 900, scaled height 600 and centerY 200, the
						// bottom is 500 < 600, so targetCenterY = 600 - 300 = 300.
						if (main.centerY - main.imageHeight / 2 * main.scale + main.imageHeight * main.scale
								< main.viewHeight / 3 * 2) {
							targetCenterY = main.viewHeight / 3 * 2 - main.imageHeight / 2
									* main.scale;
						}
						// Fires when the top edge lies below one third of the height, and puts the
						// top on that line; as the later check, it wins if both apply.
						if (main.centerY - main.imageHeight / 2 * main.scale
								> main.viewHeight / 3) {
							targetCenterY = main.viewHeight / 3 + main.imageHeight / 2
									* main.scale;
						}
						// Same two checks horizontally, against the view width.
						if (main.centerX - main.imageWidth / 2 * main.scale + main.imageWidth * main.scale
								< main.viewWidth / 3 * 2) {
							targetCenterX = main.viewWidth / 3 * 2 - main.imageWidth / 2
									* main.scale;
						}
						if (main.centerX - main.imageWidth / 2 * main.scale
								> main.viewWidth / 3) {
							targetCenterX = main.viewWidth / 3 + main.imageWidth / 2
									* main.scale;
						}
						// Only a changed center is redrawn. The new center is stored first, and
						// the animation gets the old and new top-left corners plus the scaled
						// size.
						if (targetCenterX != main.centerX
								|| targetCenterY != main.centerY) {
							float originX = -(float) main.imageWidth / 2 * main.scale;
							float originY = -(float) main.imageHeight / 2 * main.scale;
							float originalCenterX = main.centerX;
							float originalCenterY = main.centerY;
							main.centerX = targetCenterX;
							main.centerY = targetCenterY;
							if (main.animationsEnabled) {
								main.animateImageTransition(2, 0, 0, (int) (originalCenterX + originX),
										(int) (originalCenterY + originY),
										(int) (main.imageWidth * main.scale),
										(int) (main.imageHeight * main.scale),
										(int) (main.centerX + originX),
										(int) (main.centerY + originY));
							} else {
								main.updateImageMatrix();
							}
							return true;
						}
						// A release that needs no correction is still consumed.
						handled = true;
					} else {
						// Touches reach the remote only while orientationLocked is set, and
						// actions mapped to 0 are left unconsumed.
						if (!main.orientationLocked || inputEvent == 0) {
							return false;
						}
						float touchX = event.getX();
						float touchY = event.getY();
						int imageLeft = (int) (main.centerX - main.imageWidth * main.scale / 2);
						int imageTop = (int) (main.centerY - main.imageHeight
								* main.scale / 2);
						Rect imageBounds = new Rect();
						imageBounds.set(imageLeft, imageTop,
								(int) (imageLeft + main.imageWidth
										* main.scale), (int) (imageTop + main.imageHeight
								* main.scale));
						// Divides out the scale to get image pixels: with the image's left edge at
						// 100 and scale 2, a touch at x 300 maps to (300 - 100) / 2 = 100.
						int adjustedX = (int) ((touchX - imageLeft) / main.scale);
						int adjustedY = (int) ((touchY - imageTop) / main.scale);
						// A down marks touchDown and records the position; a move only updates the
						// position.
						if (inputEvent == 513) {
							main.touchDown = 1;
							main.remoteX = adjustedX;
							main.remoteY = adjustedY;
						} else if (inputEvent == 512) {
							main.remoteX = adjustedX;
							main.remoteY = adjustedY;
						}
						// A release is sent wherever the finger lifts, even outside the image or
						// over the layout below.
						if (inputEvent == 514) {
							// Packs y into the high 16 bits and x into the low 16, each cut to 16
							// bits: x 100 and y 50 give 0x00320064.
							int encodedPosition = (adjustedY & 0xFFFF) << 16 | adjustedX & 0xFFFF;
							main.sendTouchEvent(inputEvent, encodedPosition);
						} else if (main.screenOn || !(touchX < imageBounds.left)
								&& !(touchY < imageBounds.top) && !(touchX > imageBounds.right)
								&& !(touchY > imageBounds.bottom)) {
							// Down and move are sent when screenOn is set or the touch lies inside
							// the image bounds, and then only if they miss the visible
							// linearLayout2.
							LinearLayout keyboardLayout = (LinearLayout) main.findViewById(R.id.linearLayout2);
							Rect keyboardBounds = new Rect();
							keyboardLayout.getGlobalVisibleRect(keyboardBounds);
							if (!keyboardLayout.isShown()
									|| touchX < keyboardBounds.left
									|| touchY < keyboardBounds.top
									|| touchX > keyboardBounds.right
									|| touchY > keyboardBounds.bottom) {
								int encodedPosition = (adjustedY & 0xFFFF) << 16 | adjustedX & 0xFFFF;
								main.sendTouchEvent(inputEvent, encodedPosition);
							}
						}
						// touchDown is cleared only after the release has been sent.
						if (inputEvent == 514) {
							main.touchDown = 0;
						}
						handled = true;
					}
				}
				return handled;
			default:
				// A down press while an exit is pending cancels it and dismisses its snackbar if
				// one is showing.
				if (event.getAction() == MotionEvent.ACTION_DOWN && activity.exitPending) {
					MainActivity mainActivity = activity;
					Snackbar taskHandle = mainActivity.exitSnackbar;
					if (taskHandle != null) {
						taskHandle.dismiss();
						mainActivity.exitSnackbar = null;
					}
					mainActivity.exitPending = false;
				}
				// Returning false lets the view handle the touch as usual.
				return false;
		}
	}
}
