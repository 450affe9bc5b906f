/*
 * Checks that this entry opens no in-app page. Its runIntent starts a VIEW intent whose data is
 * the URL from the entry's webview_content string.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Website694763Test {
    @Test
    public void runIntentOpensItsUrlOutside() {
        Application app = RuntimeEnvironment.getApplication();
        // Called with the application context, and no activity is built for the entry.
        new Website694763().runIntent(app);
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(app.getString(R.string.Website694763_webview_content), started.getDataString());
    }
}
