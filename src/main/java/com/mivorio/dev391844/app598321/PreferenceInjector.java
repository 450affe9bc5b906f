/*
 * Puts the defaults of the app's preference XML into the shared preferences, so the screens that
 * read them (PodcastPreferences.getDefaultPlayMode) find the values the preferences screen shows.
 */
package com.mivorio.dev391844.app598321;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PreferenceInjector {
    public static void inject(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getPreferenceManager().getContext(), R.xml.podcast_prefs, false);
    }
}
