/*
 * Fades views in or out over 300 ms by animating the alpha property. Hiding sets the view to GONE
 * once the fade ends, and showing makes it VISIBLE first so the fade from 0 can be seen.
 */
package com.example.pdfmaker.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

public class CommonAnimationUtils {

  private static final int ANI_TIME = 300;

  /**
   * 通过alpha动画隐藏view
   */
  public static void alphaHideView(final View view) {

    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
    alpha.setDuration(ANI_TIME);
    alpha.start();
    // The listener is added just after start(), but it still fires because the end callback comes
    // on a later animation frame.
    alpha.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        view.setVisibility(View.GONE);
      }
    });

  }

  /**
   * 通过alpha动画显示view
   */
  public static void alphaShowView(final View view) {
    view.setVisibility(View.VISIBLE);
    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
    alpha.setDuration(ANI_TIME);
    alpha.start();
  }

}
