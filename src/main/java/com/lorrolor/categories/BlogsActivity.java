package com.lorrolor.categories;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.BlogsFragment;
import com.lorrolor.R;

/**
 * Shows the posts of the category opened in CategoriesFragment (FeedAccount's selection index),
 * titled with the category's name. Its menu holds Refresh and, when the owner set one, the home
 * link, as on MainActivity's first tab; BlogsFragment rebuilds the menu after each feed parse.
 */
public class BlogsActivity extends SherlockFragmentActivity {
	
	private static final String fragmentTag = "blogs";
	
	private BlogsFragment blogsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int iSelected = FeedAccount.getInstance().getSelectionIndex();
		String sCategory = FeedAccount.getInstance().getTitleArray()[iSelected];
		
		// A recreated activity gets its BlogsFragment back from the saved state, so it is created here once
		if (savedInstanceState == null) {
			blogsFragment = new BlogsFragment(true, iSelected);
			blogsFragment.setCategory(sCategory);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, blogsFragment, fragmentTag).commit();
		} else {
			blogsFragment = (BlogsFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(sCategory);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			try {
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.refresh_menu, menu);
		
		// The home item shows only when the owner set both its link and its text
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String sHomeMenu = preferences.getString("OWNER_HOME_MENU_URL", "");
		String sHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", "");
		if (sHomeMenu != null && !sHomeMenu.equalsIgnoreCase("") && sHomeMenuText != null && !sHomeMenuText.equalsIgnoreCase("")) {
			inflater.inflate(R.menu.home_menu, menu);
			MenuItem homeMenuItem = menu.findItem(R.id.action_donate);
			if (homeMenuItem != null) {
				homeMenuItem.setTitle(sHomeMenuText);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_refresh) {
			if (blogsFragment != null) {
				blogsFragment.refresh();
			}
			return true;
		} else if (item.getItemId() == R.id.action_donate) {
			String sHomeMenu = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_HOME_MENU_URL", "");
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sHomeMenu)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
