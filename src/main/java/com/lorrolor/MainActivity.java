/*
 * Builds the app's tabbed main screen and its menus. onCreate first stores the blog feed URLs and
 * colours the action bar. It then reads up to five tab type names from string resources and gives
 * the same list to a ViewPager adapter and to a matching set of action bar tabs. aTabNames is the
 * shared index: the pager position, the action bar tab position and the type string used by
 * getTabFragment, callPageSelected, menuRefresh and onCreateOptionsMenu all point at the same list
 * slot. Fragments live in static fields that are created on the first getItem call, and the
 * dispatch methods assume the fragment for a type already exists. Each tab or page change rebuilds
 * the options menu for the current type.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lorrolor.categories.CategoriesFragment;
import com.lorrolor.music.MusicListingFragment;
import com.lorrolor.photo.FeedAccount;
import com.lorrolor.photo.PhotoGalleryFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.SpreakerFragment;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.twitter.TwitterFragment;
import com.lorrolor.video.VideoChannelsListFragment;
import com.lorrolor.video.VideoStreamingFragment;
import com.lorrolor.video.YoutubeListFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Swiping the pager and tapping an action bar tab each update the other, so both always show the
 * same position.
 */
public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Fragments
	 */
	private static BlogsFragment blogsFragment;                            // General Blogs
	/**
	 * These fields are static, so a fragment built once is kept by the class and reused by
	 * getTabFragment through later instances of this activity in the same process.
	 */
	private static BlogsFragment blogsFragment2;                           // Category Blogs #2
	private static PhotoGalleryFragment photoGalleryFragment;              // Pictures gallery
	private static YoutubeListFragment youtubeListFragment;                // Youtube videos
	private static MusicListingFragment musicFragment;                     // General music files
	private static MusicListingFragment musicFragment2;                    // Second music tab
	private static MoreFragment moreFragment;                              // More links
	private static RadioFragment radioFragment;                            // Radio station
	private static TwitterFragment twitterFragment;                        // Twitter feeds
	private static VideoChannelsListFragment videoChannelsListFragment;    // Youtube video channels
	private static CategoriesFragment categoriesFragment;                  // Blog categories
	private static SpreakerFragment spreakerFragment;                      // Spreaker radio station
	private static VideoStreamingFragment videoStreamingFragment;          // Similar to Radio, but for videos

	/**
	 * Menu Items
	 */
	// Twitter separate menu
	private static final int TWITTER_ID = 1235;           // Twitter menu id
	/**
	 * onOptionsItemSelected tells menu items apart only by id, so these values must differ from
	 * each other and from the submenu id 1 used in onCreateOptionsMenu.
	 */
	private static final int RATE_APP_ID = 1236;          // Rate app ID, which appears on every tab menu
	private static final int RECOMMEND_ID = 1237;         // 'Tell a friend' id
	private static final int HOME_MENU_ID = 1238;         // Home menu item id

	/**
	 * Global Objects
	 */
	private ViewPager pager;               // View pager to display different fragments
	/**
	 * Stays null unless onCreate reaches the getFilesDir() branch. Its order defines tab
	 * positions, and it is kept parallel to the local iconIDs list.
	 */
	private List<String> aTabNames = null; // Names of the tabs being displayed
	private GoogleAnalytics mGaInstance;
	/**
	 * Set only at the end of the getFilesDir() branch in onCreate. It is used by the rate and
	 * recommend menu handlers.
	 */
	private Tracker myTracker;
	
	/**
	 * setBlogsURL runs before the pager adapter exists, so the blog URLs are already in
	 * preferences when any fragment is first created.
	 */
	@SuppressLint("InlinedApi") public void onCreate(Bundle savedInstanceState) {
		
		// The tab fragments live in the static fields and reach the pager through getItem, so no
		// saved copies of them, nor the saved page, are restored: a recreated screen starts anew.
		super.onCreate(null);
		setContentView(R.layout.main);

		// Set Blogs XML URL
		setBlogsURL();

		// Set up action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		// Tabs navigation mode is required for the newTab/addTab calls further down to show a tab
		// strip.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(getResources().getString(R.string.app_name));

		// Change the ActionBar's background color 		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = sharedPrefs.getString("OWNER_PRIMARYCOLOR", "");
		// The preference holds hex digits without the '#'. For example, "3366CC" becomes
		// "#3366CC". A value Color.parseColor rejects throws and is caught, which leaves the
		// default background. An empty value skips the change.
		if (sPrimaryColor != null && sPrimaryColor.equalsIgnoreCase("") == false) {
			try{
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);
			} catch(Exception e) { e.printStackTrace(); }
		}

		// Set up the global context and intent for Crash report
		// Photo Gallery - Feed Account Manager
		FeedAccount.getInstance().setBaseContext(this);
		// Wraps a copy of the intent that started this activity, set to start in a new, cleared
		// task, to be stored as FeedAccount's crash intent.
		PendingIntent intent = PendingIntent.getActivity(FeedAccount.getInstance().getBaseContext(), 0, new Intent(getIntent()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		FeedAccount.getInstance().setCrashIntent(intent);

		// Get last update for Feed Account from SharedPreferences
		SharedPreferences settings = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		// Null when no last update has been saved yet.
		String storedLastUpdate = settings.getString("lastUpdate", null);
		
		// Create cache folder for Photo
		if(getFilesDir() != null) {
			FeedAccount.getInstance().setLastUpdate(storedLastUpdate, null);
			FeedAccount.getInstance().setSaveFileDir(getFilesDir().getAbsolutePath() + File.separator + "cache");  

			// Add the appropriate tabs as Action Bar tabs
			aTabNames = new ArrayList<String>();
			// Kept parallel to aTabNames: index i in both lists describes the same tab.
			List<Integer> iconIDs = new ArrayList<Integer>();
			// Empty tab resources are skipped, so positions are packed together. For example, tab1
			// "blogs", tab2 "" and tab3 "photos" give [blogs, photos], with photos at position 1
			// rather than 2.
			if (getResources().getString(R.string.tab1).equalsIgnoreCase("") == false) {
				iconIDs.add(getTabIcon(getResources().getString(R.string.tab1)));
				aTabNames.add(getResources().getString(R.string.tab1));
			} 
			if (getResources().getString(R.string.tab2).equalsIgnoreCase("") == false) {
				iconIDs.add(getTabIcon(getResources().getString(R.string.tab2)));
				aTabNames.add(getResources().getString(R.string.tab2));
			} 
			if (getResources().getString(R.string.tab3).equalsIgnoreCase("") == false) {
				iconIDs.add(getTabIcon(getResources().getString(R.string.tab3)));
				aTabNames.add(getResources().getString(R.string.tab3));
			} 
			if (getResources().getString(R.string.tab4).equalsIgnoreCase("") == false) {
				iconIDs.add(getTabIcon(getResources().getString(R.string.tab4)));
				aTabNames.add(getResources().getString(R.string.tab4));
			} 
			if (getResources().getString(R.string.tab5).equalsIgnoreCase("") == false) {
				iconIDs.add(getTabIcon(getResources().getString(R.string.tab5)));
				aTabNames.add(getResources().getString(R.string.tab5));
			} 
			pager = (ViewPager) findViewById(R.id.pager);	
			pager.setSaveEnabled(false);
			// The adapter reads aTabNames, so the list must be complete before this call.
			pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
			// Pages up to three positions away from the current one stay created instead of being
			// destroyed. With at most five tabs, most pages stay alive.
			pager.setOffscreenPageLimit(3);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { // Needs to keep track of the page changes

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

				// A swipe selects the matching action bar tab, whose listener sets the pager to
				// the page it is already on. The menu is rebuilt for the new type, and the type's
				// fragment is notified. That fragment exists because the adapter has just created
				// the page.
				public void onPageSelected(int pageNumber) {
					actionBar.setSelectedNavigationItem(pageNumber);
					supportInvalidateOptionsMenu();
					callPageSelected(aTabNames.get(pageNumber));
				}

				public void onPageScrollStateChanged(int state) { }
			});

			// Create one action bar tab per tab name, showing the tab's icon
			int index = 0;
			for (String tabName : aTabNames) {
				ImageView imgView = new ImageView(this);
				imgView.setImageDrawable(getResources().getDrawable(iconIDs.get(index)));
				// The icon container is a fixed width from the tabIconSize dimension and fills the
				// tab height.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.tabIconSize), RelativeLayout.LayoutParams.MATCH_PARENT);
				Log.i(getClass().getSimpleName(), "Tab Icon Size: " + getResources().getDimension(R.dimen.tabIconSize));
				RelativeLayout tabLayout = new RelativeLayout(this);
				tabLayout.setGravity(Gravity.CENTER);
				Log.i(getClass().getSimpleName(), "Tab Icon Padding: " + getResources().getDimension(R.dimen.tabPadding));
				tabLayout.setPadding(0, (int) getResources().getDimension(R.dimen.tabPadding), 0, (int) getResources().getDimension(R.dimen.tabPadding));
				tabLayout.setLayoutParams(lp);
				tabLayout.addView(imgView);
				// The tab text is set alongside the custom view. onTabReselected and the menu code
				// look the type up by position, not by this text.
				ActionBar.Tab actionBarTab = actionBar.newTab().setText(tabName).setCustomView(tabLayout).setTabListener(new ActionBar.TabListener() {

					// A tap moves the pager, whose onPageSelected then sets this same tab again
					// and notifies the fragment.
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						pager.setCurrentItem(tab.getPosition());
						supportInvalidateOptionsMenu();

						// Tint the selected tab's icon with the secondary color
						try {
							// The custom view is the RelativeLayout built above, whose only child
							// at index 0 is the icon. A missing or unparsable OWNER_SECCOLOR
							// leaves the icon untinted.
							ImageView tabIcon = (ImageView) ((RelativeLayout) tab.getCustomView()).getChildAt(0);
							String sSecColor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("OWNER_SECCOLOR", "");
							if (sSecColor != null && sSecColor.equalsIgnoreCase("") == false) {
								tabIcon.setColorFilter(Color.parseColor("#" + sSecColor));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						// The tint is reset to black on deselection, so only the selected icon
						// carries the secondary colour.
						try {
							((ImageView) ((RelativeLayout) tab.getCustomView()).getChildAt(0)).setColorFilter(Color.BLACK);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
						// The selected navigation index equals the position in aTabNames, so this
						// gives the current tab's type.
						scrollToTop(aTabNames.get(actionBar.getSelectedNavigationIndex()));
					}

					// Calls scrollToTop on the fragment field for the type. The field must already
					// be set, which holds for any tab that has been shown. The radio, spreaker and
					// videolive types have no scroll action.
					private void scrollToTop(String strType) {
						if (strType.equalsIgnoreCase("blogs") == true) {
							blogsFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("photos") == true) {
							photoGalleryFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("videos") == true) {
							youtubeListFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("music") == true) {
							musicFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("more") == true) {
							moreFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("twitter") == true) {
							twitterFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("videochannels") == true) {
							videoChannelsListFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("categories") == true) {
							categoriesFragment.scrollToTop();
						} else if (strType.equalsIgnoreCase("blogs2") == true) {
							blogsFragment2.scrollToTop();
						} else if (strType.equalsIgnoreCase("music2") == true) {
							musicFragment2.scrollToTop();
						}
						// Nothing to scroll for the remaining tabs
					}
				});
				actionBar.addTab(actionBarTab);
				index++;
			}

			// Push Notification registration
			if (sharedPrefs.getString("PUSH_REGISTERED", "").equalsIgnoreCase("") == true && sharedPrefs.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0") == false) {

				// Push is not available for Amazon app
				if (Build.MANUFACTURER.equalsIgnoreCase("amazon") == false) {

					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putString("PREF_REFRESH_CONTENT", "-1");
					edit.commit();

					// Register for Push Notification service with Google Cloud Messaging
					GCMRegistrar.checkDevice(this);
					GCMRegistrar.checkManifest(this);
					// An empty id means this app is not yet registered. register only starts the
					// request and does not wait for an id.
					String regId = GCMRegistrar.getRegistrationId(this);
					if (regId.equals("")) {
						GCMRegistrar.register(this, getResources().getString(R.string.GCM_SenderID));
					} else {
						Log.v(getClass().getSimpleName(), "Already registered");
					}

				} else {
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putString("PREF_REFRESH_CONTENT", "0");
					edit.commit();
				}
			}

			// Check for new posts now; the service schedules its next check itself
			startService(new Intent(this, AlarmService.class));

			// Google Analytics
			mGaInstance = GoogleAnalytics.getInstance(this);
			// The tracker id comes from the GoogleAnalytics string resource.
			myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		} // end if folder exist
	}


	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// Tabs whose content can be refreshed
		if("blogs,photos,videos,music,twitter,categories,blogs2,music2,spreaker,videochannels".contains(this.aTabNames.get(getSupportActionBar().getSelectedTab().getPosition()))) {
			inflater.inflate(R.menu.refresh_menu, menu);
		}

		// Radio tab has its own menu
		if(aTabNames.get(getSupportActionBar().getSelectedTab().getPosition()).equalsIgnoreCase("radio") == true) {
			inflater.inflate(R.menu.radio_menu, menu);
		}

		// Add the home menu item when it is the first tab
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String sHomeMenu = sharedPrefs.getString("OWNER_HOME_MENU_URL", "");		
		String sHomeMenuText = sharedPrefs.getString("OWNER_HOME_MENU_TEXT", "");
		// The inflated home item appears only on the first tab and only when both the URL and the
		// text are configured. The layout's action_donate item is reused, with its title replaced
		// by the text.
		if (getSupportActionBar().getSelectedTab().getPosition() == 0 && sHomeMenu != null && sHomeMenu.equalsIgnoreCase("") == false && sHomeMenuText != null && sHomeMenuText.equalsIgnoreCase("") == false) {
			inflater.inflate(R.menu.home_menu, menu);
			
			MenuItem homeMenuItem = menu.findItem(R.id.action_donate);
			if (homeMenuItem != null) {
				homeMenuItem.setTitle(sHomeMenuText);
			}
		} 

		// Create overflow menu button
		int iMenuIndex = 1;
		// This submenu with id 1 and no title becomes the overflow button. Its icon and
		// show-as-action are set at the end.
		SubMenu overflowMenu = menu.addSubMenu(Menu.NONE, 1, iMenuIndex, null);

		// Twitter
		if (aTabNames.get(getSupportActionBar().getSelectedTab().getPosition()).equalsIgnoreCase("twitter") == true) {
			overflowMenu.add(Menu.NONE, TWITTER_ID, iMenuIndex, getString(R.string.menu_twitter));
			iMenuIndex++;
		}

		// Home menu item on the overflow menu for the other tabs
		if (getSupportActionBar().getSelectedTab().getPosition() != 0 && aTabNames.get(getSupportActionBar().getSelectedTab().getPosition()).equalsIgnoreCase("more") == false) {
			if (sHomeMenu != null && sHomeMenu.equalsIgnoreCase("") == false && sHomeMenuText != null && sHomeMenuText.equalsIgnoreCase("") == false) {
				MenuItem homeMenuItem = overflowMenu.add(Menu.NONE, HOME_MENU_ID, iMenuIndex, sHomeMenuText);
				homeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				iMenuIndex++;
			}
		}

		// Rate this app menu
		MenuItem rateAppMenuItem = overflowMenu.add(Menu.NONE, RATE_APP_ID, iMenuIndex, getString(R.string.rate_app));	
		rateAppMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		iMenuIndex++;

		// recommend this app to friend
		overflowMenu.add(Menu.NONE, RECOMMEND_ID, iMenuIndex, getString(R.string.recommend_app));
		
		// Change overflow icon
		MenuItem subMenuItem = overflowMenu.getItem();  
		subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);  
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);  

		return super.onCreateOptionsMenu(menu);       
	}

	/* Handles the overflow menu selected */
	public boolean onOptionsItemSelected(MenuItem item) {

		// Refresh always acts on the type of the currently selected tab.
		if (item.getItemId() == R.id.action_refresh) {
			String sType = aTabNames.get(getSupportActionBar().getSelectedTab().getPosition());
			menuRefresh(sType);
		} 

		// Home menu item
		else if (item.getItemId() == R.id.action_donate || item.getItemId() == HOME_MENU_ID) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String sHomeMenu = sharedPrefs.getString("OWNER_HOME_MENU_URL", "");
			
			try { 
				// An empty or unhandled home URL makes startActivity throw, which is caught here
				// so the tap does nothing.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sHomeMenu));
				startActivity(browserIntent);
			} catch(Exception e){
				e.printStackTrace();
			}
		} 

		// Share button
		else if (item.getItemId() == R.id.action_share) {

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			ShareItem shareItem = new ShareItem(this);
			// Uses the radio package's FeedAccount, not the photo FeedAccount imported at the top
			// of this class.
			shareItem.Share(sharedPrefs.getString("OWNER_AUDIOSTREAMNAME", ""), sharedPrefs.getString("OWNER_SITE", ""), com.lorrolor.radio.FeedAccount.getHeaderURL());
		} 

		// Twitter
		else if (item.getItemId() == TWITTER_ID) {
			// Ask before opening the owner's Twitter page
			String strTwitter = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_TWITTER", "");
			// A missing handle becomes an empty string, so the message then reads "@'s Twitter
			// page".
			if (strTwitter == null || strTwitter.equalsIgnoreCase("") == true) {
				strTwitter = "";
			} 

			new AlertDialog.Builder(this)
			.setTitle("Notice")
			.setMessage("Would you like to open @" + strTwitter + "'s Twitter page?")
			.setPositiveButton(
					"Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The dialog only names the handle. The page that opens is chosen by
							// TwitterAPI.
							TwitterAPI.openTwitterProfilePage(MainActivity.this);
						}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// ignore, just dismiss
						}
					}).show();

		} 

		// 'Rate This App' menu
		else if (item.getItemId() == RATE_APP_ID) {	
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// BlackBerry App World app
			Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));
			// The store is chosen by os.name "qnx" first, then by manufacturer "amazon", and
			// otherwise Google Play. On Google Play, without OWNER_PACKAGE a username of "foo"
			// gives the package id com.lorrolor.foo.
			if (System.getProperty("os.name").equalsIgnoreCase("qnx") == true) {
				String strOwnerBBWorld = sharedPrefs.getString("OWNER_BBWORLD", "");
				if (strOwnerBBWorld != null && strOwnerBBWorld.equalsIgnoreCase("") == false) {
					launchURL("http://appworld.blackberry.com/webstore/content/" + strOwnerBBWorld);
				} else {
					launchURL("http://appvendor.example/" + getResources().getString(R.string.username));      
				}
			}

			// Others!
			else {

				// Amazon submission
				if (Build.MANUFACTURER.equalsIgnoreCase("amazon") == true) {
					String strAmazon = sharedPrefs.getString("OWNER_AMAZON", "");
					if (strAmazon != null && strAmazon.equalsIgnoreCase("") == false) {
						launchURL("amzn://apps/android?asin=" + strAmazon);
					} else {
						launchURL("http://appvendor.example/" + getResources().getString(R.string.username));      
					}
				} else {		

					// Google Play for everything else
					String strPackage = sharedPrefs.getString("OWNER_PACKAGE", "");
					if (strPackage == null || strPackage.equalsIgnoreCase("") == true) {
						strPackage = "com.lorrolor." + getResources().getString(R.string.username);
					}

					launchURL("https://play.google.com/store/apps/details?id=" + strPackage);
				}
			}

			// Send 'Rate this app' tracking event to Google Analytics	
			myTracker.sendEvent(getResources().getString(R.string.app_name), "Rate This App", null, null);
		}

		// Recommend app to a friend
		else if (item.getItemId() == RECOMMEND_ID) {
			// The body names the app and builds the download link from the username resource.
			String strBody =  "You should try " + getResources().getString(R.string.app_name) + " mobile app!  You can download it for free here:\n\nhttp://appvendor.example/" + getResources().getString(R.string.username) + "\n\nReply if you have any questions.";
			// An empty recipient sends no address array, so the user fills in the "to" field.
			sendEmail("", "Cool App by " + getResources().getString(R.string.app_name), strBody);

			myTracker.sendEvent(getResources().getString(R.string.app_name), "Recommend", null, null);
		} 
		
		return true;
	}

	/**
	 * Handles refreshing the listview for specific tab
	 *  
	 * @param strType - Tab listview types
	 */
	private void menuRefresh(String strType) {
		// Calls refresh on the fragment field for the type, which must already exist. Twitter uses
		// refreshTwitterFeed instead. The more, radio and videolive types do nothing.
		if (strType.equalsIgnoreCase("blogs") == true) {
			blogsFragment.refresh();
		} else if (strType.equalsIgnoreCase("photos") == true) {
			photoGalleryFragment.refresh();	
		} else if (strType.equalsIgnoreCase("videos") == true) {
			youtubeListFragment.refresh();	
		} else if (strType.equalsIgnoreCase("music") == true) {
			musicFragment.refresh();	
		} else if (strType.equalsIgnoreCase("twitter") == true) {
			twitterFragment.refreshTwitterFeed();
		} else if (strType.equalsIgnoreCase("more") == true || strType.equalsIgnoreCase("radio") == true) {
			// if selected page is more tab, then do nothing (no more menu)
		} else if (strType.equalsIgnoreCase("videochannels") == true) {
			videoChannelsListFragment.refresh();
		} else if (strType.equalsIgnoreCase("categories") == true) {
			categoriesFragment.refresh();
		} else if (strType.equalsIgnoreCase("blogs2") == true) {
			blogsFragment2.refresh();
		} else if (strType.equalsIgnoreCase("music2") == true) {
			musicFragment2.refresh();
		} else if (strType.equalsIgnoreCase("spreaker") == true) {
			spreakerFragment.refresh();
		} else if (strType.equalsIgnoreCase("videolive") == true) {
			// Nothing to refresh for live video
		}
	}

	
	
	/**
	 * Get the the fragment to be used for content viewing for this tab
	 * 
	 * @param strType
	 * @param iTabIndex - Index of tab that MainActivity is currently on
	 * @return
	 */
	private Fragment getTabFragment(String strType, int iTabIndex) {
		// Returns the shared static fragment for the type, creating and setting it up only on the
		// first call. Setup done here, such as the category, is therefore fixed by the first
		// position that asks. Unknown types get a new empty Fragment on every call, which is never
		// cached.
		Fragment f = null;
		if (strType.equalsIgnoreCase("blogs") == true) {
			if (blogsFragment == null) {
				// The constructor flag is true only when the blogs tab sits at position 0.
				blogsFragment = new BlogsFragment(iTabIndex == 0);
				// Returns null only for positions 4 and up, so a blogs tab in the fifth slot gets
				// no category.
				String strCatID = getCategoryID(iTabIndex);
				if (strCatID != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + strCatID + " for Blogs tab = " + iTabIndex);
					blogsFragment.setCategoryId(strCatID);
				}
				f = blogsFragment;
				
			} else {
				f = blogsFragment;
			}
		} else if (strType.equalsIgnoreCase("photos") == true) {
			if (photoGalleryFragment == null) {
				photoGalleryFragment = new PhotoGalleryFragment();
				f = photoGalleryFragment;
			} else {
				f = photoGalleryFragment;
			}
		} else if (strType.equalsIgnoreCase("videos") == true) {
			if (youtubeListFragment == null) {
				youtubeListFragment = new YoutubeListFragment();
				f = youtubeListFragment;
			} else {
				f = youtubeListFragment;
			}
		} else if (strType.equalsIgnoreCase("music") == true) {
			if (musicFragment == null) {
				musicFragment = new MusicListingFragment();
				f = musicFragment;
			} else {
				f = musicFragment;
			}
		} else if (strType.equalsIgnoreCase("more") == true) {
			if (moreFragment == null) {
				moreFragment = new MoreFragment();
				f = moreFragment;
			} else {
				f = moreFragment;
			}
		} else if (strType.equalsIgnoreCase("radio") == true) {
			if (radioFragment == null) {
				radioFragment = new RadioFragment();
				f = radioFragment;
			} else {
				f = radioFragment;
			}
		} else if (strType.equalsIgnoreCase("twitter") == true) {
			if (twitterFragment == null) {
				twitterFragment = new TwitterFragment();
				f = twitterFragment;
			} else {
				f = twitterFragment;
			}
		} else if (strType.equalsIgnoreCase("videochannels") == true) {
			if (videoChannelsListFragment == null) {
				videoChannelsListFragment = new VideoChannelsListFragment();
				f = videoChannelsListFragment;
			} else {
				f = videoChannelsListFragment;
			}
		} else if (strType.equalsIgnoreCase("categories") == true) {
			if (categoriesFragment == null) {
				categoriesFragment = new CategoriesFragment();
				f = categoriesFragment;
			} else {
				f = categoriesFragment;
			}
		} else if (strType.equalsIgnoreCase("blogs2") == true) {
			if (blogsFragment2 == null) {
				blogsFragment2 = new BlogsFragment(false);
				String strCatID = getCategoryID(iTabIndex);
				if (strCatID != null) {
					Log.i(getClass().getSimpleName(), "Set Category = " + strCatID + " for Blogs tab = " + iTabIndex);
					blogsFragment2.setCategoryId(strCatID);
					// The category display name is set only when a category id was found.
					blogsFragment2.setCategory(getResources().getString(R.string.tabBlogs2));
				}
				f = blogsFragment2;
			} else {
				f = blogsFragment2;
			}
		} else if (strType.equalsIgnoreCase("music2") == true) {
			if (musicFragment2 == null) {
				musicFragment2 = new MusicListingFragment();
				// The title and the second-tab flag are what set this fragment apart from
				// musicFragment.
				musicFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
				musicFragment2.setSecondMusicTab(true);
				f = musicFragment2;
			} else {					
				f = musicFragment2;
			}
		} else if (strType.equalsIgnoreCase("spreaker") == true) {
			if (spreakerFragment == null) {
				spreakerFragment = new SpreakerFragment();
				f = spreakerFragment;
			} else {
				f = spreakerFragment;
			}
		} else if (strType.equalsIgnoreCase("videolive") == true) {
			if (videoStreamingFragment == null) {
				videoStreamingFragment = new VideoStreamingFragment();
				f = videoStreamingFragment;
			} else {
				f = videoStreamingFragment;
			}
		} else {
			// The empty-type call from TabsPagerAdapter.getItem also lands here.
			f = new Fragment();
		}
		return f;
	}
	
    /**
     * Using strings.xml values, returns the category ID tied to the tab
     * 
     * @param iTabIndex - Tab index
     * @return Category ID attached to this tab
     */
    private String getCategoryID(int iTabIndex) {
    	String strCatID = null;
    	// The switch uses the packed position plus one. In the [blogs, photos] example, position 1
    	// reads tab2_categoryid even though photos came from tab3.
    	switch (iTabIndex + 1) {
    	case 1:
    		strCatID = getResources().getString(R.string.tab1_categoryid);
    		break;
    	case 2:
    		strCatID = getResources().getString(R.string.tab2_categoryid);
    		break;
    	case 3:
    		strCatID = getResources().getString(R.string.tab3_categoryid);
    		break;
    	case 4:
    		strCatID = getResources().getString(R.string.tab4_categoryid);
    		break;
    	}
    	
    	return strCatID;
    }
    
	/**
	 * Gets called when ViewPager goes to this tab
	 * 
	 * @param strType
	 */
	private void callPageSelected(String strType) {
		// Each branch forwards the call to the fragment field for the type, which must already
		// exist. Unknown types are ignored.
		if (strType.equalsIgnoreCase("blogs") == true) {
			blogsFragment.onPageSelected();
		} else if (strType.equalsIgnoreCase("photos") == true) {
			photoGalleryFragment.onPageSelected();	
		} else if (strType.equalsIgnoreCase("videos") == true) {
			youtubeListFragment.onPageSelected();	
		} else if (strType.equalsIgnoreCase("music") == true) {
			musicFragment.onPageSelected();	
		} else if (strType.equalsIgnoreCase("more") == true) {
			moreFragment.onPageSelected();	
		} else if (strType.equalsIgnoreCase("radio") == true) {
			radioFragment.onPageSelected();	
		} else if (strType.equalsIgnoreCase("twitter") == true) {
			twitterFragment.onPageSelected();
		} else if (strType.equalsIgnoreCase("videochannels") == true) {
			videoChannelsListFragment.onPageSelected();
		} else if (strType.equalsIgnoreCase("categories") == true) {
			categoriesFragment.onPageSelected();
		} else if (strType.equalsIgnoreCase("blogs2") == true) {
			blogsFragment2.onPageSelected();
		} else if (strType.equalsIgnoreCase("music2") == true) {
			musicFragment2.onPageSelected();
		} else if (strType.equalsIgnoreCase("spreaker") == true) {
			spreakerFragment.onPageSelected();
		} else if (strType.equalsIgnoreCase("videolive") == true) {
			videoStreamingFragment.onPageSelected();
		}
	}
	
	/**
	 * Get the icon based on the tab type
	 * 
	 * @param strType
	 * @return
	 */
	private Integer getTabIcon(String strType) {
		// Several types share an icon, for example blogs and categories. Any unrecognised type
		// falls back to the launcher icon.
		return strType.equalsIgnoreCase("blogs") ? R.drawable.tab_icon_home : strType.equalsIgnoreCase("photos") ? R.drawable.tab_icon_pictures : strType.equalsIgnoreCase("videos") ? R.drawable.tab_icon_videos : strType.equalsIgnoreCase("music") ? R.drawable.tab_icon_music : strType.equalsIgnoreCase("more") ? R.drawable.tab_icon_more : strType.equalsIgnoreCase("radio") ? R.drawable.tab_icon_microphone : strType.equalsIgnoreCase("twitter") ? R.drawable.tab_icon_twitter : strType.equalsIgnoreCase("videochannels") ? R.drawable.tab_icon_videos : strType.equalsIgnoreCase("categories") ? R.drawable.tab_icon_home : strType.equalsIgnoreCase("blogs2") ? R.drawable.tab_icon_blogs2 : strType.equalsIgnoreCase("music2") ? R.drawable.tab_icon_music2 : strType.equalsIgnoreCase("spreaker") ? R.drawable.tab_icon_microphone : strType.equalsIgnoreCase("videolive") ? R.drawable.tab_icon_microphone : R.drawable.ic_launcher;
	}

	/**
	 * Send email
	 * 
	 * @param sTo
	 * @param sSubject
	 * @param sBody
	 */
	private void sendEmail(String sTo, String sSubject, String sBody) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// A non-empty address is wrapped in the String array form of EXTRA_EMAIL. Otherwise a
		// plain empty string is stored.
		if (sTo.equals("") == false) {
			String[] strRecip = { sTo };
			emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
		} else {
			emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, "");
		}
		emailIntent .putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		emailIntent .putExtra(android.content.Intent.EXTRA_TEXT, sBody);
		emailIntent.setType("message/rfc822");
		// The chooser lets the user pick a mail app for the "message/rfc822" content.
		startActivity(Intent.createChooser(emailIntent , "Send email..."));
	}

	/**
	 * Launch URL Address with Browser
	 * 
	 * @param sURL - Url address to be launched by phone's web browser
	 */
	public void launchURL(String sURL) {

		if (sURL.startsWith("http://") == false && sURL.startsWith("https://") == false && sURL.startsWith("amzn://") == false) {
			// No supported scheme given, assume http
			sURL = "http://" + sURL;
		}


		// The userid resource is only logged.
		Log.i(getClass().getSimpleName(), "UserID: " + getResources().getString(R.string.userid));

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
		startActivity(browserIntent);
	}


	/**
	 * This class manages adapter to support fragments within ViewPager.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for
		 * that position yet.
		 */
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// A position past the end of aTabNames falls back to the empty type, which yields a
			// plain Fragment.
			return aTabNames.size() > index ? getTabFragment(aTabNames.get(index), index) : getTabFragment("", 0);
		}

		@Override
		public int getCount() {
			// The page count must equal the number of action bar tabs, since positions are shared
			// between them.
			return aTabNames.size();
		}
	}
	
	/**
	 * Builds the blogs URLs for this device and stores them in SharedPreferences
	 */
	public void setBlogsURL() {
		// XML read/write
		String strURL_Blogs = getResources().getString(R.string.url_getBlogs);
		strURL_Blogs += "&id=" + getResources().getString(R.string.userid);
		strURL_Blogs += "&username=" + getResources().getString(R.string.username);
		if (System.getProperty("os.name").equalsIgnoreCase("qnx") == true) {
			strURL_Blogs += "&device=1";
		} else if (Build.MANUFACTURER.equalsIgnoreCase("amazon") == true) {
			strURL_Blogs += "&device=4";
			strURL_Blogs += "&pin=" + getDeviceIdOrMac();
			strURL_Blogs += "&version=" + Uri.encode(getVersionName());
			strURL_Blogs += "&model=" + Uri.encode(Build.MODEL);
			strURL_Blogs += "&os=" + Uri.encode(Build.VERSION.RELEASE);
			strURL_Blogs += "&carrier=" + getCarrier();
		} else {
			strURL_Blogs += "&device=2";				
			strURL_Blogs += "&pin=" + getDeviceIdOrMac();
			strURL_Blogs += "&version=" + Uri.encode(getVersionName());
			strURL_Blogs += "&model=" + Uri.encode(Build.MODEL);
			strURL_Blogs += "&os=" + Uri.encode(Build.VERSION.RELEASE);
			strURL_Blogs += "&carrier=" + getCarrier();
		}
		Log.i(getClass().getSimpleName(), "Blogs XML URL: " + strURL_Blogs);
		
		// JSON read - Latest blog id
		String strURL_Latest = getResources().getString(R.string.url_getLatestBlogID);
		// String.replace swaps every occurrence of the USERID and USERNAME placeholders, not just
		// the first.
		strURL_Latest = strURL_Latest.replace("USERID", getResources().getString(R.string.userid));
		strURL_Latest = strURL_Latest.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + strURL_Latest);
		
		// Save URLs in SharedPreferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPrefs.edit();
		// commit writes synchronously, so both keys are stored before onCreate goes on to build
		// the tabs.
		edit.putString("URL_GETBLOGS", strURL_Blogs);
        edit.putString("URL_GETLATESTBLOGID", strURL_Latest);
        edit.commit();
	}
	
	/**
	 * Get device ID, or the WIFI MAC address when there is none
	 * 
	 * @return
	 */
	private String getDeviceIdOrMac() {
		// Falls back to the Wi-Fi MAC address when there is no telephony device id. The result can
		// still be null, and it is then appended as the text "null".
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		if (deviceId == null || deviceId.equals("") == true) {
			//Get WIFI Mac Address
			WifiManager m_wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			deviceId = m_wm.getConnectionInfo().getMacAddress();
		}

		return deviceId;
	}

	/**
	 * Get app's version name
	 * 
	 * @return
	 */
	private String getVersionName() {
		// An empty version name is returned when the package lookup fails.
		String versionName;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		return versionName;
	}
	
	/**
	 * Returns the network operator name URL-encoded as UTF-8. For example, "My Carrier" becomes
	 * "My+Carrier". If reading the name fails, the result is "". If only the encoding fails, the
	 * raw name is returned.
	 */
	private String getCarrier() {
		String sCarrier = "";
		try {
			
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			sCarrier = manager.getNetworkOperatorName();
			sCarrier = URLEncoder.encode(sCarrier,"utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sCarrier;
	}
}
