/*
 * Stand-in for the ad service: loading an ad leaves its container as it is, and the
 * interstitial-then-action call runs the action at once, so the screens it guards still open.
 */
package com.mivorio.dev391844.app598321;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdType type) {
    }

    public static void runAfterInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
