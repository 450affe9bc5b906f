/*
 * Shows the preference list from R.xml.podcast_prefs and keeps each list preference's summary
 * equal to its selected entry. The play mode summary is refreshed in onResume, and a change
 * listener on the default shared preferences, registered in onResume and removed in onPause,
 * updates summaries while the screen is visible.
 */
package com.mivorio.dev391844.app598321;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

// ----------------------------------------------------------------
// Fragment for podcast preferences.
// ----------------------------------------------------------------
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;
	
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		PreferenceInjector.inject(this);
		
		// The same key is read by PodcastPreferences.getDefaultPlayMode.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {		
    	// findPreference returns null for keys not on this screen, and instanceof is false for
    	// null, so such changes are ignored.
    	Preference updatePref = findPreference(key);
    	if (updatePref instanceof ListPreference)
    	{
    		ListPreference listPref = (ListPreference)updatePref;
    		CharSequence entry = listPref.getEntry();
    		updatePref.setSummary(entry);
    	}
    }
}
