// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A banner view. No ad server is reachable here, so it never shows an ad: it stays an empty
 * FrameLayout and {@link #getResponseInfo()} stays null.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Requests a banner: with no ad server the listener is told, on the main thread, that nothing was filled. */
    public void loadAd(AdRequest adRequest) {
        MobileAds.postToMain(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    /** Pauses banner refresh; with no ad shown there is nothing to refresh. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the listener, so a destroyed banner reports nothing more. */
    public void destroy() {
        adListener = null;
        removeAllViews();
    }

    /** Describes the response that filled the banner: always null, as nothing ever fills. */
    public ResponseInfo getResponseInfo() {
        return null;
    }
}
