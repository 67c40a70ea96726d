// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

/**
 * Receives the events of a full-screen ad being shown. Every method does nothing by default.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
