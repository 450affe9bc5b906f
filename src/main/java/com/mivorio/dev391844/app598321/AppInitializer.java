/*
 * The app's name and the indexes and names of its screens, as listed in
 * R.array.activity_000_classes and R.array.activity_000_titles.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;

import java.util.Arrays;

public class AppInitializer {
    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a resource from getAppNameResId; 0 gives the app's label as it stands. */
    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The position of a screen's full class name in the list of screens, -1 when not listed. */
    public static int getActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The title of the screen at that position; the app's name for a screen not listed. */
    public static String getActivityName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return getAppName(context, getAppNameResId(context));
    }
}
