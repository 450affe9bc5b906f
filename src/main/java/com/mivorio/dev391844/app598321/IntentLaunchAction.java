package com.mivorio.dev391844.app598321;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to the ad helper to open a screen once an interstitial is done.
 */
public class IntentLaunchAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
