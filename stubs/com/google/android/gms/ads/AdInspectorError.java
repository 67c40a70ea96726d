// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

/**
 * The error handed to {@link OnAdInspectorClosedListener} when the ad inspector cannot open.
 */
public class AdInspectorError extends AdError {
    /** The inspector's content could not be loaded (there is no ad server here). */
    public static final int ERROR_CODE_FAILED_TO_LOAD = 1;

    public AdInspectorError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
