// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

/**
 * Receives the result of a full-screen ad load: the ad, or the reason none was loaded.
 */
public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
