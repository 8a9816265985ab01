/*
 * Hosts a YoutubeListFragment as the whole content view, shows an Up button and tints the action
 * bar from the owner colour preference. It keeps the fragment it created or got back after a
 * recreation so it can forward the start of each visible lifetime and the refresh menu item to it.
 */
package com.lorrolor.video;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.R;

public class YoutubeListActivity extends SherlockFragmentActivity {
	
	private YoutubeListFragment youtubeListFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
  	    // Insert the list fragment, or take the one restored from the saved state.
		if (savedInstanceState == null) {
	 		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			youtubeListFragment = new YoutubeListFragment();
	        // commit schedules the transaction instead of running it at once. The fragment is added
	        // only on a fresh start; a recreated activity gets its old one back from the manager.
	        ft.add(android.R.id.content, youtubeListFragment).commit();
		} else {
			youtubeListFragment = (YoutubeListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}

		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
   	        
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);      		

        actionBar.setTitle(this.getTitle());
        
		// if PrimaryColor isn't set by app, then leave default color(s)
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			
		} else {
			try {
				// A value that does not parse as a colour is printed, and the default bar colour
				// stays.
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
		        actionBar.setBackgroundDrawable(colorDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called at the start of the visible lifetime.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Runs every time the activity becomes visible again, so the fragment's page-selection
		// work repeats on each start.
		youtubeListFragment.onPageSelected();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.refresh_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.action_refresh) {
	    	// Refresh is delegated entirely to the fragment; the activity keeps no list state of
	    	// its own.
	    	youtubeListFragment.refresh();
	    } else if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button.
			finish();
		}

		
		// Returns true for every item, so none reaches the superclass.
		return true;
	}	

	

	
}
