/*
 * Enlarges the text while it is pressed and shrinks it back on release, animating scaleX and
 * scaleY together. Each press or release cancels any running set, builds a new AnimatorSet and
 * starts it. pressedFlag makes a release that follows another release do nothing.
 */
package com.example.pdfmaker.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class PressedTextView extends AppCompatTextView {
    /**
     * A new set is built for every press and release. A running animation is cancelled before the
     * next one starts.
     */
    private AnimatorSet set;
    private float pressedScale = 1.1f;
    /**
     * Starts at 1 and is set back to 1 by each press. It becomes 2 once a release animation
     * starts, so a second release in a row returns early.
     */
    private int pressedFlag = 1;

    public PressedTextView(Context context) {
        super(context);
    }

    public PressedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (isPressed()) {
            pressedFlag = 1;
            if (set == null) {
                set = new AnimatorSet();
                set.setDuration(5);
            }
            // Cancelling first stops two sets from driving the same scale properties at once.
            if (set.isRunning()) {
                set.cancel();
            }
            set = new AnimatorSet();
            set.setDuration(5);
            // Starts from 1, not the current scale, so a press during the release animation jumps
            // back to full size first.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1, pressedScale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1, pressedScale);
            set.play(scaleX).with(scaleY);
            set.start();
        } else {
            if (pressedFlag != 1) {
                return;
            }
            pressedFlag = 2;
            if (set == null) {
                set = new AnimatorSet();
                set.setDuration(5);
            }
            if (set.isRunning()) {
                set.cancel();
            }
            set = new AnimatorSet();
            set.setDuration(5);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", pressedScale, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", pressedScale, 1.0f);
            set.play(scaleX).with(scaleY);
            set.start();
        }
    }


    /**
     * Read only when the next animation is built. For example, 1.2 grows the text by 20% on the
     * next press.
     */
    public void setPressedScale(float pressedScale) {
        this.pressedScale = pressedScale;
    }
}
