// Stand-in for Google Mobile Ads (not served by Maven Central here): only the members this app calls.
package com.google.android.gms.ads.initialization;

import java.util.Map;

/**
 * The state of every mediation adapter after initialization, keyed by adapter class name.
 */
public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
