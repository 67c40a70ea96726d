// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

/**
 * Entry point of the ads SDK. There is no ad server on this host: initialization completes with
 * a single adapter that reports it is not ready, and every load ends with a no-fill error.
 * Callbacks are posted to the main looper, as the SDK delivers them.
 */
public class MobileAds {
    static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final String ADAPTER_NAME = "com.google.android.gms.ads.MobileAds";

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        final AdapterStatus status = new AdapterStatus(
                "Not ready: no ad server is reachable from this host.", 0);
        final Map<String, AdapterStatus> map = Collections.singletonMap(ADAPTER_NAME, status);
        postToMain(() -> listener.onInitializationComplete(new InitializationStatus() {
            @Override
            public Map<String, AdapterStatus> getAdapterStatusMap() {
                return map;
            }
        }));
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * The inspector shows what the ad server returned; with no server it cannot open, so the
     * listener gets an {@link AdInspectorError}.
     */
    public static void openAdInspector(Context context, final OnAdInspectorClosedListener listener) {
        if (listener == null) {
            return;
        }
        postToMain(() -> listener.onAdInspectorClosed(new AdInspectorError(
                AdInspectorError.ERROR_CODE_FAILED_TO_LOAD,
                "Ad inspector failed to load: no ad server is reachable from this host.",
                ERROR_DOMAIN)));
    }

    /** Runs the callback on the main thread after the current message, as the SDK does. */
    public static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Tells a load callback that no ad was filled (code 3), on the main thread. */
    public static void postNoFill(final AdLoadCallback<?> callback) {
        if (callback != null) {
            postToMain(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
        }
    }
}
