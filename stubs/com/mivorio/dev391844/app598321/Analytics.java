/*
 * Stand-in for the analytics service: events and screen views are written to the debug log only.
 */
package com.mivorio.dev391844.app598321;

import android.app.Activity;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void logScreenView(Activity activity, String screenName) {
        Log.d(TAG, "screen " + screenName);
    }
}
