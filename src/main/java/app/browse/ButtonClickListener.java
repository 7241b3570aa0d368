/*
 * Handles taps on three buttons, picked by the mode given at construction. Every mode first
 * dismisses the application's current dialog, if there is one. Mode 0 reacts only while the unlock
 * button is visible: it sets the activity's unlockActive flag, locks orientation and starts an
 * endless wiggle on that button. Mode 1 opens WhatisthisActivity, and any other mode calls
 * openFavoriteAdd with index -1.
 */
package app.browse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;
import com.zendevik.remotehmi.R;
import com.zendevik.remotehmi.WhatisthisActivity;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick and is fixed when the listener is built.
     */
    public final int mode;
    public final MyApplication application;
    public final MainActivity activity;

    public ButtonClickListener(MyApplication myApplication, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.application = myApplication;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        MyApplication myApplication = this.application;
        switch (this.mode) {
            case 0:
                Dialog dialog = myApplication.currentDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                ImageButton unlockButton = mainActivity.findViewById(R.id.unlockButton);
                // When the unlock button is hidden, the tap only closes the dialog and changes no
                // state.
                if (unlockButton.isShown()) {
                    mainActivity.unlockActive = true;
                    mainActivity.lockOrientation(true);
                    // Any running animation is cleared first, so repeated taps never stack a
                    // second animation on the button.
                    if (unlockButton.getAnimation() != null) {
                        unlockButton.setAnimation(null);
                    }
                    // Endless small back-and-forth wiggle
                    RotateAnimation rotateAnimation = new RotateAnimation(2.0f, -2.0f, unlockButton.getWidth() / 2, unlockButton.getHeight() / 2);
                    // Rotates between 2 and -2 degrees around the button's centre, reversing each
                    // pass.
                    rotateAnimation.setDuration(75L);
                    // Each 75 ms pass swings 4 degrees, and REVERSE sends the next pass back, so
                    // one full cycle takes 150 ms. It repeats until something clears the
                    // animation.
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    rotateAnimation.setRepeatMode(Animation.REVERSE);
                    unlockButton.startAnimation(rotateAnimation);
                    return;
                }
                return;
            case 1:
                Dialog dialog2 = myApplication.currentDialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                // The intent is built with the application context but started from the activity.
                mainActivity.startActivity(new Intent(mainActivity.getApplicationContext(), WhatisthisActivity.class));
                return;
            default:
                Dialog dialog3 = myApplication.currentDialog;
                if (dialog3 != null) {
                    dialog3.dismiss();
                }
                mainActivity.openFavoriteAdd(-1);
                return;
        }
    }
}
