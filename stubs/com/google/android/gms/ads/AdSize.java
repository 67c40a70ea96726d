// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * A banner size in dp.
 */
public class AdSize {
    /** The standard banner is 320 x 50 dp; adaptive banners keep about that aspect ratio. */
    private static final float BANNER_ASPECT = 50f / 320f;
    private static final int MIN_ADAPTIVE_HEIGHT_DP = 50;
    private static final int MAX_ADAPTIVE_HEIGHT_DP = 90;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored adaptive banner for the given width (dp) in the current orientation: the
     * standard banner's aspect ratio, at least 50 dp high and at most the smaller of 90 dp and
     * 15% of the screen height.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeightDp = (int) (dm.heightPixels / dm.density);
        int max = Math.min(MAX_ADAPTIVE_HEIGHT_DP, (int) (screenHeightDp * 0.15f));
        int height = Math.round(width * BANNER_ASPECT);
        height = Math.max(MIN_ADAPTIVE_HEIGHT_DP, Math.min(height, max));
        return new AdSize(width, height);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
