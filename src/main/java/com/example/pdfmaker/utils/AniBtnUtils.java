package com.example.pdfmaker.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Attention animation for the purchase button, played once per call (the VIP screens call it
 * every 1100 ms).
 */
public class AniBtnUtils {

    private static final long DURATION = 1000;

    /**
     * The button swells to 105% and back while its arrow moves 10 dp to the right and back.
     */
    public static void animatePurchase(TextView button, ImageView arrow) {
        float shift = 10 * button.getResources().getDisplayMetrics().density;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, View.SCALE_X, 1f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, View.SCALE_Y, 1f, 1.05f, 1f);
        ObjectAnimator move = ObjectAnimator.ofFloat(arrow, View.TRANSLATION_X, 0f, shift, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, move);
        set.setDuration(DURATION);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
    }
}
