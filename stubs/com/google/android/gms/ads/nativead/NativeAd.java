// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.ResponseInfo;

/**
 * A native ad. No ad server is reachable here, so no instance is ever loaded.
 */
public abstract class NativeAd {
    public abstract ResponseInfo getResponseInfo();

    /**
     * Called when an {@link com.google.android.gms.ads.AdLoader} has loaded a native ad.
     */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
