// Stand-in for the attribution service's Android client (com.adjust.sdk). Nothing is sent anywhere:
// attribution is organic unless a test's own call sets another network; tracked events and ad revenue
// are kept in memory and logged.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static AdjustAttribution attribution;
    private static final List<OnAttributionReadListener> pendingReads = new ArrayList<>();

    /** Events and ad revenue handed to the client, in order (kept here instead of being sent). */
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();

    private Adjust() {
    }

    /** Starts the client: the attribution becomes organic (unless set already) and pending reads get it. */
    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (attribution == null) {
            attribution = new AdjustAttribution("Organic");
        }
        Log.i(TAG, "initSdk appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment
                + " attribution=" + attribution);
        for (OnAttributionReadListener listener : pendingReads) {
            listener.onAttributionRead(attribution);
        }
        pendingReads.clear();
    }

    /** Hands the attribution to the listener once the client has started. */
    public static synchronized void getAttribution(OnAttributionReadListener listener) {
        if (config == null) {
            pendingReads.add(listener);
        } else {
            listener.onAttributionRead(attribution);
        }
    }

    /**
     * Set by a test's own call (the stand-in never invents a network): the attribution changes to
     * this network and the started client's change listener is told.
     */
    public static synchronized void setAttributionNetwork(String network) {
        attribution = new AdjustAttribution(network);
        if (config != null && config.onAttributionChangedListener != null) {
            config.onAttributionChangedListener.onAttributionChanged(attribution);
        }
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent (kept, not sent): " + event);
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue (kept, not sent): " + adRevenue);
    }
}
