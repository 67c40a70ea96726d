// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

/**
 * Called when the ad inspector closes; error is null when it opened and closed normally.
 */
public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdInspectorError error);
}
