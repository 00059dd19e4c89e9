/*
 * Stand-in for the Adjust SDK (com.adjust.sdk), which no registry here serves. It keeps what the
 * app reports in memory and logs it; nothing is sent anywhere.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    /** Every event tracked since start, in order. */
    public static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "started with app token " + adjustConfig.getAppToken());
    }

    public static void onResume() {
        Log.i(TAG, "resumed");
    }

    public static void onPause() {
        Log.i(TAG, "paused");
    }

    public static void trackEvent(AdjustEvent event) {
        // Like the SDK, events are dropped until onCreate has set it up.
        if (config == null) {
            return;
        }
        trackedEvents.add(event);
        Log.i(TAG, "event " + event);
    }
}
