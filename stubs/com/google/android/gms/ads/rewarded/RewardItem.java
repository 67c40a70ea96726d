// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads.rewarded;

/**
 * The reward a rewarded ad grants: an amount of a named type.
 */
public interface RewardItem {
    int getAmount();

    String getType();
}
