/*
 * Checks the launcher against the string array of activity class names that drives it. There is
 * one list row per entry, and each row label is taken from the target's title string. A click
 * starts either that activity by class name or, for the website entry, a VIEW intent to its
 * configured content string. Positions come from indexOf in the array, so the test follows
 * whatever order the array has.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherListsTheScreensAndOpensActivitiesAndWebsites() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> classes = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes));
        ListView list = launcher.findViewById(R.id.launcher_list);
        assertEquals(classes.size(), list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Facebook59810_activity_title),
                list.getAdapter().getItem(classes.indexOf(Facebook59810.class.getName())));

        list.performItemClick(null, classes.indexOf(Facebook59810.class.getName()), 0);
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // website click.
        assertEquals(Facebook59810.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        list.performItemClick(null, classes.indexOf(Website694763.class.getName()), 0);
        Intent outside = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(launcher.getString(R.string.Website694763_webview_content), outside.getDataString());
    }
}
