/*
 * Checks the podcast settings screen under Robolectric. The play-mode list shows the chosen mode's
 * label as its summary. The static default-play-mode lookup reads the value stored in the default
 * shared preferences and falls back to STREAM when none is stored.
 */
package com.mivorio.dev391844.app598321;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void playModeSummaryFollowsTheChosenMode() {
        // setup() takes the activity through create, start and resume, so its preference fragment
        // is attached before it is looked up by its container id.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Nothing is stored yet, so the summary must already be the stream label.
        assertEquals(screen.getString(R.string.audio_context_menu_stream), playMode.getSummary().toString());

        // The value is set as the enum name, the same form the second test stores and reads back.
        playMode.setValue(PlayerType.DOWNLOAD_AND_PLAY.name());
        assertEquals(screen.getString(R.string.audio_context_menu_download_and_play), playMode.getSummary().toString());
    }

    @Test
    public void defaultPlayModeIsTheStoredModeElseStream() {
        Context context = RuntimeEnvironment.getApplication();
        // This runs before anything is written, so it covers the fallback; commit() writes
        // synchronously, so the next read sees the stored name.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD_AND_PLAY.name()).commit();
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(context));
    }
}
