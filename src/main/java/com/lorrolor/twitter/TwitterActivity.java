/*
 * Hosts a single TwitterFragment that fills the screen, under an action bar whose title and color
 * come from default shared preferences. onCreate creates the fragment, or takes the one restored
 * from saved state, and onStart and the refresh menu item then drive it through refreshTwitterFeed,
 * so that field must be set before either runs. The overflow submenu has one entry. After a
 * confirm dialog, that entry hands off to TwitterAPI.openTwitterProfilePage for the account named
 * in TwitterAPI.twitterUser.
 */
package com.lorrolor.twitter;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.actionbarsherlock.view.SubMenu;
import com.lorrolor.R;

public class TwitterActivity extends SherlockFragmentActivity {
	
	/**
	 * Id of the only overflow entry; onOptionsItemSelected matches it to show the open-profile
	 * dialog.
	 */
	private static final int TWITTER_ID = 1235;
	private TwitterFragment twitterFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After a configuration change the saved state has already restored the fragment.
		twitterFragment = (TwitterFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (twitterFragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			twitterFragment = new TwitterFragment();
			ft.add(android.R.id.content, twitterFragment).commit();
		}
		
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // An empty preference still gives a title of just "@".
	    String title = "@" + preferences.getString( "OWNER_TWITTER", "" );
	    String sPrimaryColor = preferences.getString( "OWNER_PRIMARYCOLOR", "" );
	    
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setTitle(title);
	    
	    // The preference holds hex digits without the "#", so "FF0000" parses as "#FF0000". If
	    // Color.parseColor rejects the value, it throws; the exception is printed and the bar
	    // keeps its default background.
	    if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
	    	try {
	    		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
	    		actionBar.setBackgroundDrawable(colorDrawable);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	}

    public void onStart() {
    	super.onStart();
    	
    	// Refreshes each time the activity becomes visible. It relies on the fragment set in
    	// onCreate, which always runs before onStart.
    	twitterFragment.refreshTwitterFeed();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
		
		// Add the submenu for more options
	    SubMenu subMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, null);
	    // The submenu itself has no group, id or order; only TWITTER_ID is matched when an item
	    // is selected.
	    subMenu.add(Menu.NONE,  TWITTER_ID, Menu.NONE, getString(R.string.menu_twitter));
	    
	    // Set the submenu icon and show it always
	    MenuItem subMenuItem = subMenu.getItem();
	    subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			twitterFragment.refreshTwitterFeed();
		} else if (item.getItemId() == TWITTER_ID) {
			
			// The message names TwitterAPI.twitterUser, which the fragment fills from preferences
			// or from its string-resource fallback.
			new AlertDialog.Builder(this)
				.setTitle("Notice")
				.setMessage("Would you like to open @" + TwitterAPI.twitterUser + "'s Twitter page?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                  	public void onClick(DialogInterface dialog, int whichButton) {
	                  		TwitterAPI.openTwitterProfilePage(TwitterActivity.this);
						}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                  	public void onClick(DialogInterface dialog, int whichButton) {
						}
				})
				.show();
			
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		
		// Every item is reported as handled, matched or not.
		return true;
	}
	
}
