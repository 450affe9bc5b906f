/*
 * Shows the podcast settings screen by placing PodcastPreferencesFragment in the layout's content
 * container, with the layout's toolbar as action bar and an up button that closes the screen. The
 * static getDefaultPlayMode lets other code read the chosen play mode from the default shared
 * preferences.
 */
package com.mivorio.dev391844.app598321;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	/**
	 * Returns STREAM when nothing is stored under DEFAULT_PLAY_MODE, the key the fragment's list
	 * edits; valueOf throws if the stored string names no PlayerType constant.
	 */
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType playMode = PlayerType.STREAM;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			String playModeStr = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			playMode = PlayerType.valueOf(playModeStr);
		}

		return playMode;
	}

	protected Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_preferences_layout);
		
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		
		ActionBar ab = getSupportActionBar();
		
		// All action bar setup is skipped when no bar is available.
		if (ab != null)
		{
			ab.show();
			ab.setDisplayShowCustomEnabled(false);
			ab.invalidateOptionsMenu();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);			
		}		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	int id = item.getItemId();
    	
    	 // Up finishes the activity instead of navigating to a parent; the event is still passed
    	 // to super.
    	 if (id == android.R.id.home)
         {
    		 finish();
         }

         return super.onOptionsItemSelected(item);
    }

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onStart()
	{
        super.onStart();
        
        // Analytics and AdManager are tied to onStart and onStop, so they fire each time the
        // screen becomes visible or hidden.
        Analytics.logScreenView(this, "Podcast Settings");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        AdManager.onActivityStop(this);
    }
}
