// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Receives the result of {@link RewardedAd#load}.
 */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
