/*
 * Shows a list of blog posts from an XML feed, and also applies the feed's channel-level settings
 * to the app. When a tab is selected, LoadCachedFilesTask reads the cached feed file in the
 * background and parses it with parseXML. setFeedItems then copies the items into the FeedAccount
 * singleton's parallel arrays and binds a BlogsListingRowAdapter that reads those arrays. After a
 * cache load, the code starts a full download (DownloadRSSTask) if the app version is new;
 * otherwise CheckForNewItems compares the server's latest id with latestblogid and refreshes only
 * when the server has newer posts. Pull-to-refresh and refresh() also start the download, which
 * rewrites the cache before parsing. Each parse stores owner settings in shared preferences,
 * passes header data to the other sections, and runs LoadBannerTask, which picks Millennial Media
 * or AdMob from the stored publisher ID.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.categories.BlogsActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class BlogsFragment extends SherlockFragment implements AdapterView.OnItemClickListener, OnRefreshListener {
	/**
	 * Used for both the connect and read timeouts of both download tasks, converted to
	 * milliseconds, so 20 becomes 20000 ms.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * App-private file holding the raw feed text. DownloadRSSTask writes it and
	 * LoadCachedFilesTask reads it back. Every BlogsFragment uses the same name, so tabs share one
	 * cache and each applies its own category filter when parsing.
	 */
	public static final String cacheFilename = "blogs.xml";
	/**
	 * Shared by every BlogsListingRowAdapter this fragment creates; an adapter replaces it only
	 * when its context is a different activity.
	 */
	private LayoutInflater inflater=null;
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Both URLs come from the default shared preferences in onCreateView and are empty strings
	 * when the keys are unset.
	 */
	private String mURL_XML_Blogs = null;
    private String mURL_XML_LatestID = null;
    private ProgressBar loadingBar;
    private ListView itemsListView;
    
    private String strCategoryID = "";//filter the blogs that are shown in this tab
    private String strCategory = ""; // shown as the action bar title
    
    private RefreshHandler mmHandler; //Millennial Media
    
    /**
     * Publisher ID of the banner currently shown. showBanner rebuilds the banner only when the
     * stored ID differs from this value; empty means no banner has been added.
     */
    private String sCurrentPubID = "";//Publisher ID for Banner Ads
    /**
     * onPageSelected starts a new LoadBannerTask only while this is false.
     */
    private boolean bAdLoaded = true;
    /**
     * Set by parseXML from titleOverride or from the feed's channel-level title; the first list
     * row shows it.
     */
    private String title = "";
    private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
    /**
     * blogid of the first titled item in the latest parse, or 0 before any parse. CheckForNewItems
     * compares the server's latest id against it.
     */
    private int latestblogid = 0;
    /**
     * The first tab loads its feed from onCreateView instead of waiting for a later onPageSelected
     * call.
     */
    private boolean bFirstTab = false;
    /**
     * Computed by isMultipleBlogs. When true, every selection of this tab reloads from the cache
     * so the tab re-applies its own filter.
     */
    private boolean bMultipleBlogs = false;
    /**
     * True only while onCreateView runs, so the onPageSelected call made from there loads the
     * cache even when bMultipleBlogs is false.
     */
    private boolean bFirstLoad = true;
    /**
     * Category title; when non-empty it replaces the feed's own title.
     */
    private String titleOverride = "";
    private int iSelected = 0;
	
    //Used when the system recreates the fragment; onCreate restores the settings below
    public BlogsFragment(){
    }
    
    /**
     * No category filter is set, so parseXML keeps every titled item.
     */
    public BlogsFragment(boolean bFirstTab){
		this.bFirstTab = bFirstTab;
	} 
    
    //Show only the blogs of the category at position iSelected and use its title
	public BlogsFragment(boolean bFirstTab, int iSelected){
    	this.iSelected = iSelected;
		this.bFirstTab = bFirstTab;
		// Reads the id and the title at the same index of the categories FeedAccount arrays. An
		// index past the end of either array throws ArrayIndexOutOfBoundsException from this
		// constructor.
		strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[this.iSelected];
		titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[this.iSelected]; 
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
        	bFirstTab = savedInstanceState.getBoolean("bFirstTab");
        	strCategoryID = savedInstanceState.getString("strCategoryID");
        	strCategory = savedInstanceState.getString("strCategory");
        	titleOverride = savedInstanceState.getString("titleOverride");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bFirstTab", bFirstTab);
        outState.putString("strCategoryID", strCategoryID);
        outState.putString("strCategory", strCategory);
        outState.putString("titleOverride", titleOverride);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.blogs_list, container, false);
        super.onCreate(savedInstanceState);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.mURL_XML_Blogs = preferences.getString("URL_GETBLOGS", "");
         
        Log.v(this.getClass().getSimpleName(), "Blogs RSS URL:" + mURL_XML_Blogs);
        
        this.mURL_XML_LatestID = preferences.getString("URL_GETLATESTBLOGID", "");
        
        Log.v(this.getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
        
        // Set here so the possible onPageSelected call below loads the cache. It is cleared after
        // that call, so later selections load only when bMultipleBlogs is true.
        bFirstLoad = true;
        
        bMultipleBlogs = isMultipleBlogs();
        
        loadingBar = (ProgressBar)rootView.findViewById(R.id.listProgressBar);
        itemsListView = (ListView)rootView.findViewById(R.id.listView);
        
        // Now find the PullToRefreshLayout to setup
        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                .listener(this)
                .options(Options.create().noMinimize()
          	      .build())
                .setup(mPullToRefreshLayout);
    	
    	// Obtain the shared Tracker instance.
    	mGaInstance = GoogleAnalytics.getInstance(getActivity());
    	// onStart runs after onCreateView in the fragment lifecycle, so myTracker is set by the
    	// time sendView is called there.
    	myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
        
    	//The first tab loads its content right away
    	if (bFirstTab){
    		onPageSelected();
    	}
    	
    	bFirstLoad = false;
    	
    	return rootView;
    }
    
    /**
     * Starts a cache load on the first load or when several blog tabs exist, sets the action bar
     * title, and retries the banner if bAdLoaded is false. For example, with bMultipleBlogs false
     * a second selection only resets the title.
     */
    public void onPageSelected(){
    	Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
    	
    	if (bFirstLoad || bMultipleBlogs){
    		// The cache load runs in the background. Afterwards it posts either a full refresh or
    		// a check for newer items.
    		new LoadCachedFilesTask(this).execute();
    	}
    	
    	// A null or empty category falls back to the app name.
    	if (strCategory != null && ! strCategory.equalsIgnoreCase("") ){
	    	getActivity().getActionBar().setTitle(strCategory);
    	}else{
    		getActivity().getActionBar().setTitle(this.getResources().getString(R.string.app_name));
    	}
    	
    	//If the Ad isn't loaded then try to load it again
    	if (! bAdLoaded){
    		new LoadBannerTask().execute();
    	}
    }
    
    /**
     * Pull-parses the feed text. Text inside an <item> goes into that item's map under the name of
     * the enclosing tag; text outside items goes into userList. Returns the titled items that
     * match strCategoryID. Both tasks call it from doInBackground, so its UI work is posted with
     * runOnUiThread. Side effects: it resets latestblogid and title, writes owner settings to
     * preferences, passes header data to the other sections, and starts a banner load.
     */
    public List<Map<String,String>> parseXML(String feedStr, Activity activity) throws XmlPullParserException, IOException 
	{ 
		// Both collections are created at START_DOCUMENT. getEventType reports that event first
		// after setInput, so they exist before any tag is handled.
		List<Map<String,String>> items = null;
		Map<String,String> currentItem = null;

		XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		// With namespaces off, a prefixed tag keeps its prefix in getName, so "media:content" is
		// matched by that whole string.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(feedStr));

		int eventType = parser.getEventType();
		// Name of the tag from the previous event. getName returns null for text events, so for
		// <title>Hello</title> the START_TAG sets "title", the TEXT "Hello" is stored under
		// "title", and previousName then becomes null.
		String previousName = "";
		
		// Without an override, title is cleared here; it is set again at the end of the parse
		// either way.
		if (titleOverride == null || titleOverride.equalsIgnoreCase("")){
			title = "";
		}
		
		// Each parse takes the newest id again, so it advances when a refresh brings newer items.
		latestblogid = 0;
		
		// Channel-level values: text of elements outside any item (the first value for each name
		// is kept), plus "tag:attribute" keys.
		Map<String,String> userList = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String tagName=parser.getName();
			switch (eventType){
			// Attributes are stored as "name:attribute", e.g. <photosheader lastupdate="x">
			// outside an item gives userList key "photosheader:lastupdate", and inside an item the
			// same key in the item's map.
			case XmlPullParser.START_TAG:
				// The <item> start tag itself is handled while currentItem is still null, so that
				// tag's own attributes go into userList as "item:attr". Attributes of its child
				// tags go into the item's map.
				if (currentItem != null){
					for (int i = 0; i < parser.getAttributeCount(); i++){
						String attrib = parser.getAttributeName(i);
						String value = parser.getAttributeValue(null, attrib);
						currentItem.put(tagName + ":" + attrib, value);
					}
				}else{
					for (int i = 0; i < parser.getAttributeCount(); i++){
						String attrib = parser.getAttributeName(i);
						String value = parser.getAttributeValue(null, attrib);
						userList.put(tagName  + ":" + attrib, value);
					}
				}
				
				// A nested <item> doesn't replace the open one, because currentItem is already
				// non-null.
				if (tagName.equalsIgnoreCase("item") && currentItem == null) {
					currentItem = new HashMap<String,String>();
				} 
				
				break;
			
			case XmlPullParser.END_TAG:
				if (tagName.equalsIgnoreCase("item") && currentItem != null){
					// Items with a missing or empty title are dropped. items is non-null here
					// because START_DOCUMENT ran first.
					if (items != null && currentItem.get("title") != null && ! currentItem.get("title").equalsIgnoreCase("")){
						
						// The first kept item of this parse sets latestblogid; the feed is assumed
						// newest-first. A missing or non-numeric blogid throws
						// NumberFormatException out of parseXML.
						if (latestblogid == 0){
							latestblogid = Integer.parseInt(currentItem.get("blogid"));
						}
						
		            	// latestblogid was taken above, before this filter, so it comes from the
		            	// first titled item of any category. An item without a categoryid is kept
		            	// only when the filter is empty, since equalsIgnoreCase(null) is false.
		            	// The comparison ignores case.
		            	String strBlogCat = currentItem.get("categoryid");
		            	
		            	if (strCategoryID == null || strCategoryID.equalsIgnoreCase("") || strCategoryID.equalsIgnoreCase(strBlogCat)){
		            		items.add(currentItem);
		            	}
					}
					// Cleared so text between items goes back to userList and the next <item>
					// starts a fresh map.
					currentItem = null;
				} 
				break;
			
			case XmlPullParser.TEXT:
				// Inside an item a later value overwrites an earlier one under the same name, so
				// of two <category> children the last is kept.
				if (previousName != null && currentItem != null){
					if (! parser.isWhitespace()){
						// Because next() is used rather than nextToken(), CDATA sections also
						// arrive here as TEXT.
						currentItem.put(previousName, parser.getText());
					}
				}
					
				// Outside items the first value wins. A channel <title>A</title> followed by
				// <image><title>B</title></image> leaves "title" as "A".
				if (currentItem == null && userList.get(previousName) == null){
					try{
						if (! parser.isWhitespace()){
							userList.put(previousName, parser.getText());
						}
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				break;
			
			case XmlPullParser.START_DOCUMENT:
				items = new ArrayList<Map<String, String>>();
				userList = new HashMap<String,String>();
				break;
			}
			// Updated after every event, text events included, so a TEXT event pairs with the tag
			// that came just before it.
			previousName = tagName;
			eventType=parser.next();
		}
		
		// A non-empty override wins; otherwise the channel title is used, which is null if the
		// feed has none.
		if (titleOverride != null && ! titleOverride.equalsIgnoreCase("")){
			title = titleOverride;
		}else{
			title = userList.get("title");
			
			Log.i(this.getClass().getSimpleName(), "Title: " + userList.get("title"));
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = preferences.edit();
		// Every key is written on every parse. A value missing from the feed passes null, which
		// SharedPreferences treats as removing that key, so a setting dropped from the feed is
		// cleared.
		edit.putString("OWNER_DESCRIPTION",userList.get("description"));
		edit.putString("OWNER_EMAIL", userList.get("email"));
		edit.putString("OWNER_SITE",userList.get("website"));
		edit.putString("OWNER_TWITTER", userList.get("twitter"));
		edit.putString("OWNER_FACEBOOK", userList.get("facebook"));
		edit.putString("OWNER_YOUTUBE", userList.get("youtube"));
		edit.putString("OWNER_INSTAGRAM", userList.get("instagram"));
		edit.putString("OWNER_BLOGTALK", userList.get("blogtalkradio"));
		edit.putString("OWNER_SOUNDCLOUD", userList.get("soundcloud"));
		edit.putString("OWNER_MUSICFEED", userList.get("musicfeed"));
		edit.putString("OWNER_VIMEO", userList.get("vimeo"));
		edit.putString("OWNER_FLICKR", userList.get("flickr"));
		edit.putString("OWNER_AUDIOSTREAM", userList.get("audiostream"));
		edit.putString("OWNER_AUDIOSTREAMNAME", userList.get("audiostreamname"));
		edit.putString("OWNER_PLAYLISTID", userList.get("playlistid"));
		// showBanner reads this key to choose and load the banner.
		edit.putString("AdPublisherID", userList.get("apublisherid"));
		edit.putString("OWNER_PRIMARYCOLOR", userList.get("primarycolor"));
		// The adapter reads this colour for the first row's title background; the primary colour
		// is applied below.
		edit.putString("OWNER_SECCOLOR", userList.get("seccolor"));
		edit.putString("OWNER_PHONE", userList.get("phonenum"));
		edit.putString("OWNER_TEXT", userList.get("textnum"));
		edit.putString("OWNER_BBWORLD", userList.get("bbworld"));
		edit.putString("OWNER_AMAZON", userList.get("amazon"));
		edit.putString("OWNER_PACKAGE", userList.get("package"));
		edit.putString("OWNER_HOME_MENU_URL", userList.get("homemenu"));
		edit.putString("OWNER_HOME_MENU_TEXT", userList.get("homemenutext"));
		
		// The commit is done before the banner task below is started, so showBanner reads the new
		// AdPublisherID.
		edit.commit();
		
		final String sPrimaryColor = userList.get("primarycolor");
		
		final Activity finalActivity = activity;
		// parseXML runs off the main thread here, so the action bar and menu changes are posted to
		// it.
		activity.runOnUiThread(new Runnable() {
			   @Override
			   public void run() {
				   setHeaderColor(sPrimaryColor, finalActivity);
				   
				   setHomeMenu(finalActivity);
			   }
			  });
		
		// Keys follow the attribute rule above: "photosheader:lastupdate" is an attribute of
		// <photosheader>, and "photosheader" holds that element's text.
		String sPhotosHeaderDate = userList.get("photosheader:lastupdate");
		
		if (sPhotosHeaderDate != null){
			com.lorrolor.photo.FeedAccount.setHeaderDate(sPhotosHeaderDate); 
		}
		
		String sPhotosHeaderURL = userList.get("photosheader");
		if (sPhotosHeaderURL != null){
			com.lorrolor.photo.FeedAccount.setHeaderURL(sPhotosHeaderURL);
		}
		
		//Videos
		String sVideosHeaderDate = userList.get("videosheader:lastupdate");
		if (sVideosHeaderDate != null){
			com.lorrolor.video.FeedAccount.setHeaderDate(sVideosHeaderDate);
		}
		
		String sVideosHeaderURL = userList.get("videosheader");
		if (sVideosHeaderURL != null){
			com.lorrolor.video.FeedAccount.setHeaderURL(sVideosHeaderURL); 
		}
		
		//Radio
		String sRadioHeaderDate = userList.get("radiophoto:lastupdate");
		if (sRadioHeaderDate != null){
			com.lorrolor.radio.FeedAccount.setHeaderDate(sRadioHeaderDate);
		}
		
		String sRadioHeaderURL = userList.get("radiophoto"); 
		if (sRadioHeaderURL != null){
			com.lorrolor.radio.FeedAccount.setHeaderURL(sRadioHeaderURL);
		}
		
		//Music
		String sMusicHeaderDate = userList.get("musicheader:lastupdate");
		// Unlike the other sections, the music setters are called even when the values are null.
		com.lorrolor.music.FeedAccount.setHeaderDate(sMusicHeaderDate); 
		
		String sMusicHeaderURL = userList.get("musicheader");
		com.lorrolor.music.FeedAccount.setHeaderURL(sMusicHeaderURL);
			
		// showBanner uses getView, so the banner task starts only while the fragment has its view.
		// Because of the ID check, re-running it with an unchanged ID adds nothing new.
		if (this.getView() != null){
			new LoadBannerTask().execute();
	    }
		
		return items;
	} 
	
	/**
	 * The colour is stored without '#', so "3366CC" becomes "#3366CC". A malformed value makes
	 * Color.parseColor throw IllegalArgumentException, which is caught and leaves the old
	 * background in place.
	 */
	private void setHeaderColor(String sPrimaryColor, Activity activity){
		Log.i(this.getClass().getSimpleName(), "setHeaderColor");
		
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")){
    		 try{
    			 Log.i(this.getClass().getSimpleName(), "Primary Color: " + sPrimaryColor);
    			 
    			 ActionBar actionBar = activity.getActionBar();
    			 ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
    			 actionBar.setBackgroundDrawable(colorDrawable);
    		     
    			 /***** Toggle the title so it is redrawn over the new background *******/
	     		actionBar.setDisplayShowTitleEnabled(false);
	     		actionBar.setDisplayShowTitleEnabled(true);

    		 }catch (Exception e)
    		 {
    			 e.printStackTrace();
    		 }
    	 }else{
    		 Log.i(this.getClass().getSimpleName(), "Primary Color is null or blank");
    	 }
	}
				
	/**
	 * Matches the activity by its simple class name and then casts it. Any other activity is left
	 * as it is, and any exception is only printed.
	 */
	private void setHomeMenu(Activity activity){
		
		try{
			/** Rebuild the options menu so it picks up the home menu settings **/
			if (activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")){
				MainActivity mainActivity = (MainActivity) activity; 
				
				mainActivity.supportInvalidateOptionsMenu();
			}
			
			if (activity.getClass().getSimpleName().equalsIgnoreCase("BlogsActivity")){
				BlogsActivity blogsActivity = (BlogsActivity) activity; 
				
				blogsActivity.supportInvalidateOptionsMenu();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
		
    /**
     * doInBackground does no real work. It only posts showBanner to the main looper, because the
     * ad views must be built on the main thread. The size constants are in dp.
     */
    public class LoadBannerTask extends AsyncTask<String, Void, String> {
    	private static final int MED_BANNER_WIDTH = 480; 
    	private static final int MED_BANNER_HEIGHT = 60; 
    	private static final int BANNER_AD_WIDTH = 320;
    	private static final int BANNER_AD_HEIGHT = 50;
    	private static final int IAB_LEADERBOARD_WIDTH = 728;
    	private static final int IAB_LEADERBOARD_HEIGHT = 90;
    	
    	@Override
		protected String doInBackground(String... params) {
    		Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                	showBanner();
                }
            };

            mainHandler.post(myRunnable);
            
    		return null;
    	}
    	
    	/**
    	 * New banners are added only when the bOverrideAd resource isn't "Y". "0" or "" means no
    	 * ad, and an ID equal to sCurrentPubID is skipped. IDs starting with "mm" go to Millennial
    	 * Media and all others to AdMob. The second block removes the banner when the ID has been
    	 * cleared.
    	 */
    	@SuppressLint("CutPasteId")
		private void showBanner(){
    		// The fragment may have left before this ran; it then has no banner to show.
    		if (getActivity() == null)
    			return;
    		/**** Show Banner Ad ***/
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		String sZoneID = preferences.getString("AdPublisherID", "");
    		
    		try {
	    		//If the Ad ID has changed from what we previously loaded for the Ad, then show a new ad
	    		if (! getResources().getString(R.string.bOverrideAd).equals("Y") && ! sZoneID.equals("0") && ! sZoneID.equals("") && ! sZoneID.equalsIgnoreCase(sCurrentPubID)){
	    			
					Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
		    		RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
		    		// Removes the previous banner of either network before the new one is added.
		    		layout.removeAllViews();
		    		 
		    		if (sZoneID.startsWith("mm")){
			    		    
			    		Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
			    		
			    		sCurrentPubID = sZoneID;
			    		
			    		adViewMM = new MMAdView(getActivity());
			    		
			    		// "mm12345" becomes "12345" before it is passed as the ad placement ID.
			    		String sZoneIDalt = sZoneID.replace("mm", "");
			    		
			    		adViewMM.setApid(sZoneIDalt);
			    		adViewMM.setId(MMSDK.getDefaultAdId());
			    		
						int deviceAdWidth, deviceAdHeight;
			    		
			    		//Find the largest ad size that fits the screen
			    		
			    		//Test IAB Leaderboard = 728 x 90
				        if (canFit(IAB_LEADERBOARD_WIDTH)) {
				            deviceAdWidth = IAB_LEADERBOARD_WIDTH;
				            deviceAdHeight = IAB_LEADERBOARD_HEIGHT;
				        } else if (canFit(MED_BANNER_WIDTH)) {
							//Test MED_BANNER = 480 x 60
				            deviceAdWidth = MED_BANNER_WIDTH;
				            deviceAdHeight = MED_BANNER_HEIGHT;
				        } else {
				        	//Test regular banner = 320 x 50
				            deviceAdWidth = BANNER_AD_WIDTH;
				            deviceAdHeight = BANNER_AD_HEIGHT; 
				        }
			    		
			    		// The ad view receives the size in dp; the layout parameters below use the
			    		// pixel values converted from it.
			    		adViewMM.setWidth(deviceAdWidth);
			    		adViewMM.setHeight(deviceAdHeight); 
			    		
			    		Log.i(this.getClass().getSimpleName(), "Placement Width = " + deviceAdWidth + ", Height = " + deviceAdHeight);
			    		
			    		// At density 2.0, 320x50 dp becomes 640x100 px.
			    		deviceAdWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deviceAdWidth, getResources().getDisplayMetrics());
			    		deviceAdHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deviceAdHeight, getResources().getDisplayMetrics());
			    		
			    		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(deviceAdWidth, deviceAdHeight);
			    		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			    		layout.addView(adViewMM, layoutParams);
			    		    
			    		Map<String,String> metaData = new HashMap<String, String>();
						// The app's description resource is sent as the request keywords.
						metaData.put("keywords", getResources().getString(R.string.description));
							
				        MMRequest request = new MMRequest();
				        request.setMetaValues(metaData);
			    		 
				        adViewMM.setMMRequest(request);
					
				        adViewMM.setListener(new AdListener(layout, deviceAdHeight));
					
				        adViewMM.getAd(); // Download the ad from Millenial Media.
				        
				        if (adViewMM != null){
					        // The handler is replaced with one bound to the new ad view;
					        // getMmHandler exposes it.
					        mmHandler = new RefreshHandler(adViewMM);
					    }
					
				        // Only one network's view is kept at a time, so the AdMob reference is
				        // dropped here and the Millennial ones at the AdMob branch.
				        adView = null;//We are using the MM Ad so don't use AdMob
		    		}else{ //Load AdMob banner
		    			Log.i(this.getClass().getSimpleName(), "Load AdMob");
		    			
		    			sCurrentPubID = sZoneID;
			    		
		    			adView = new AdView(getActivity());
		    			
		    			adView.setAdUnitId(sZoneID);
		    			// SMART_BANNER spans the screen width, which matches the FILL_PARENT width
		    			// with WRAP_CONTENT height below.
		    			adView.setAdSize(AdSize.SMART_BANNER); 
		    			
		    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
				                 (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						
						layout.addView(adView, params);
						
						AdRequest adRequest = new AdRequest.Builder().build();
						
						adView.loadAd(adRequest);
						
						adViewMM = null;
						mmHandler = null;
		    		}
	    		} 
	    		
			    //If the Ad ID has been removed then take it out
	    		if ((sZoneID.equals("0") || sZoneID.equals("")) && (! sCurrentPubID.equalsIgnoreCase("0") && ! sCurrentPubID.equalsIgnoreCase(""))){
					Log.i(this.getClass().getSimpleName(), "Remove Banner"); 
		    		RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
		    		layout.removeAllViews();
		    		
		    		sCurrentPubID = sZoneID;
		    		
		    		adView = null;
		    		adViewMM = null;
		    		mmHandler = null;
			     }
    		}catch (Exception e){
    			e.printStackTrace();
    		}
		}
    	    	    
	    /**
	     * Converts the ad width from dp to pixels and compares it with the screen width in pixels.
	     */
	    protected boolean canFit(int adWidth) { 
	        int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, 
	        		getResources().getDisplayMetrics()); 
	        DisplayMetrics metrics = getResources().getDisplayMetrics(); 
	        return metrics.widthPixels >= adWidthPx; 
	    }
    }
	
    /**
     * Sends one screen view, named after the app, on each start, using the tracker set in
     * onCreateView.
     */
    public void onStart() {
        super.onStart();
        
        myTracker.sendView(getResources().getString(R.string.app_name));
    }
    
    @Override
    public void onRefreshStarted(View view) {
    	loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);
     
        new DownloadRSSTask(this).execute(mURL_XML_Blogs);
        
    }
    
    // This is a shortcut method for us.
    public void refresh() {
    	
    	try{
    		if (getView() != null){
	            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
	            mPullToRefreshLayout.setRefreshing(true);
    		}
    		
	        loadingBar.setVisibility(View.VISIBLE);
	        itemsListView.setEnabled(false);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
         
    	new DownloadRSSTask(this).execute(mURL_XML_Blogs);
    }
    
    /**
     * Downloads the feed, caches it and parses it in the background. Any failure leaves the result
     * null, and setFeedItems shows an error dialog for null.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
	    private BlogsFragment fragment;
	    
	    public DownloadRSSTask(BlogsFragment fragment){
	      this.fragment=fragment;
	    }
	
	    protected List<Map<String,String>> doInBackground(String... urls) { 
	        String rssURL = urls[0];
	        String feedStr = "";
	        InputStream inStream = null;
	        List<Map<String,String>> items = null;
	        FileOutputStream outputStream = null;
	        
	        try 
	        {
	        	URL url = new URL(rssURL);
	        	URLConnection con = url.openConnection();
	        	// Without these timeouts a stalled server could keep the loading bar up without
	        	// limit. Here each wait ends after 20 seconds.
	        	con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(BlogsFragment.timeoutSeconds));
	        	con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(BlogsFragment.timeoutSeconds));
	        	inStream = con.getInputStream();

	        	// InputStreamReader uses the platform default charset, which is UTF-8 on Android.
	        	BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

	        	String str;
	        
	        	while ((str = in.readLine()) != null) {
	        		// Line breaks are put back, so the cached text matches the feed's line
	        		// structure.
	        		feedStr += str + "\n";
	        	}
	        	
	        	in.close();
	        	
	            // The cache is written only while the fragment is attached, because openFileOutput
	            // needs the activity.
	            if (getActivity() != null){
	            	// MODE_PRIVATE replaces any earlier cache file with this download.
	            	outputStream = getActivity().openFileOutput(BlogsFragment.cacheFilename, Context.MODE_PRIVATE);
	        	    outputStream.write(feedStr.getBytes());
	            }
	        	
	        	outputStream.close();

	        	// The cache is written before parsing, so the next cache load reads this same
	        	// text.
	        	items = fragment.parseXML(feedStr, getActivity());
	        	
	        }catch(Exception e){
	        	e.printStackTrace();
	        } finally {
	        	if (inStream != null){
		        	try{
		        		inStream.close();
		        	}catch (IOException e){}
	        	}
	        	
	        	if (outputStream != null){
		        	try{
		        		outputStream.close();
		        	}catch (IOException e){}
	        	}
	        }
	            
	        return items;
      	}

      	/**
      	 * Runs on the main thread, so setFeedItems can update the list and the pull layout.
      	 */
      	protected void onPostExecute(List<Map<String,String>> items) {
	      if(fragment!=null){
	        fragment.setFeedItems(items);
	      }
		}
    }
    
    /**
     * Fetches the server's latest blog id as plain text and compares it with latestblogid. A
     * refresh is posted only for a larger value: server "42" against 40 refreshes, against 42 it
     * does nothing.
     */
    public class CheckForNewItems extends AsyncTask<String, Void, String> {
    	public CheckForNewItems(BlogsFragment fragment){
	    }
	
	    protected String doInBackground(String... urls) { 
	        try 
	        {
	        	Log.i(this.getClass().getSimpleName(), "CheckForNewItems - doInBackground");
	        	
		        String rssURL = urls[0];
		        String feedStr = "";
		        InputStream inStream = null;
	        	
		        try
		        {
		        	URL url = new URL(rssURL);
		        	URLConnection con = url.openConnection();
		        	con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(BlogsFragment.timeoutSeconds));
		        	con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(BlogsFragment.timeoutSeconds));
		        	inStream = con.getInputStream();

		        	BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

		        	String str;
		        
		        	while ((str = in.readLine()) != null) {
		        		// Lines are joined with no separator, so a body of "42\n" becomes "42".
		        		feedStr += str;
		        	}
		        	
		        	in.close();
		        	
		        	Log.i(this.getClass().getSimpleName(), "Latest Blog ID: " + feedStr);
		        	Log.i(this.getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);
		        } catch(Exception e){
		        	e.printStackTrace();
		        } finally {
		        	if (inStream != null){
			        	try{
			        		inStream.close();
			        	}catch (IOException e){} 
		        	} 
		        }
	        	
	        	// An empty body after a failed request, or any non-numeric text, throws
	        	// NumberFormatException. The outer catch handles it, and no refresh happens.
	        	int latestitem = Integer.parseInt(feedStr);
	        	
	        	if (Float.isNaN(latestitem)){
	        		Log.i(this.getClass().getSimpleName(), "Not valid value from the server."); 
	        	} else if (latestitem <= latestblogid){
	        		//we already have the most recent items
	        		Log.i(this.getClass().getSimpleName(), "We already have the most recent items");
	        	} else {
	        		// refresh touches views, so it is posted to the main looper instead of running
	        		// on this worker thread.
	        		Handler mainHandler = new Handler(Looper.getMainLooper());

	                Runnable myRunnable = new Runnable() {
	                    @Override
	                    public void run() {
	                    	/** we don't have the latest items so retrieve them. **/
			        		Log.i(this.getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
			        		refresh();
	                    }
	                };

	                mainHandler.post(myRunnable);
	        	}
	        	
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
	            
	        return null;
      	}
    }
        
    /**
     * Reads the cache file in the background, parses it, and posts the result and the next step to
     * the main thread. A missing file or any exception leads to a full refresh instead.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
    	private BlogsFragment fragment;
	   
    	public LoadCachedFilesTask(BlogsFragment fragment){
    		this.fragment=fragment;
	    }
    	
    	@Override
    	protected String doInBackground(final String... strings) { 
    		try{
	    		File cacheFile = getActivity().getFileStreamPath(BlogsFragment.cacheFilename);
	    			
	    		if (cacheFile.exists()){
	    			BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(BlogsFragment.cacheFilename)));
	    			StringBuffer stringBuffer = new StringBuffer();

	    			String inputString;
	    			while ((inputString = inputReader.readLine())!=null)
	    			{
	    				stringBuffer.append(inputString + "\n");
	    			}
	    				
	    			inputReader.close();
	    				
	    			// Parsing runs on this background thread, including parseXML's preference
	    			// writes and banner start.
	    			final List<Map<String,String>> items = parseXML(stringBuffer.toString(), getActivity());
	    			
	    			Handler mainHandler = new Handler(Looper.getMainLooper());

		            Runnable myRunnable = new Runnable() {
		            	@Override
		            	public void run() {
		            		//Set feed items
		        			if (items != null){
		        				setFeedItems(items);
		        			}
		        			
		            		try{
		    	    			/** Refresh when the app version is newer than the one stored **/
		    	    			boolean bRefresh = false;
		    	    			
		    	    			final PackageManager pm = getActivity().getPackageManager();
		    	    			PackageInfo pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
		    	    		
		    	    			int versionNumber = pInfo.versionCode;
		    	    		
		    	    			Log.i(this.getClass().getSimpleName(), "Version of Current App: " + String.valueOf(versionNumber));
		    	    		
		    	    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    	    			String strPrefCurrentVers = preferences.getString("PREF_CURRENT_VERSION", "");
		    	    		
		    	    			Log.i(this.getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + strPrefCurrentVers);
		    	    			
		    	    			if (strPrefCurrentVers.equalsIgnoreCase("")){
		    	    				bRefresh = true;
		    	    			}else{
		    	    				int iCurrent = Integer.parseInt(strPrefCurrentVers);
		    	    				if (iCurrent < versionNumber){
		    	    					bRefresh = true;
		    	    				}
		    	    			}
		    	    			
		    	    			if (bRefresh){
		    	    				Log.i(this.getClass().getSimpleName(), "Newer Version so refresh app.");
		    	    				refresh();
		
		    	    				SharedPreferences.Editor edit = preferences.edit();
		    	    				// The version is recorded once the refresh has started, so the
		    	    				// next cache load takes the CheckForNewItems path.
		    	    				edit.putString("PREF_CURRENT_VERSION", String.valueOf(versionNumber));
		    	    				edit.commit();
		    	    			}else{
		    	    				// The latest-id URL comes from preferences in onCreateView.
		    	    				new CheckForNewItems(fragment).execute(mURL_XML_LatestID);
		    	    			}
		    	    		
		    	    		}catch (PackageManager.NameNotFoundException e){} 
		            	}
		            };
		            
		            mainHandler.post(myRunnable);
	    		}else{
	    			// With no cache there is nothing to show, so the feed is downloaded directly.
	    			Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Refresh!");
	    			Handler mainHandler = new Handler(Looper.getMainLooper());
		
	                Runnable myRunnable = new Runnable() {
	                    @Override
	                    public void run() { 	
				        	Log.i(this.getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
				        	
				        	refresh();
	                    }
	                };

	                mainHandler.post(myRunnable);
	    		}		        			
    		}catch (Exception e){
    			e.printStackTrace();
    			// This runs on the background thread, and refresh touches views, so it is posted to
    			// the main thread.
    			new Handler(Looper.getMainLooper()).post(new Runnable() {
    				@Override
    				public void run() {
    					refresh();
    				}
    			});
    		} 
    		
    		return null;
    	}
    }
    
    /**
     * Copies the parsed maps into parallel arrays on the FeedAccount singleton. Index i refers to
     * the same post in every array, and the adapter and onItemClick read them by list position. A
     * null list means the load failed and shows an error dialog instead.
     */
    public void setFeedItems(List<Map<String,String>> items){
		if(items!=null){
			int numItems = items.size();
			
			// New arrays are made on every call, sized to the list. An empty list gives
			// zero-length arrays, which makes the adapter show its no-items row.
			FeedAccount.getInstance().setItemIDArray(new String[numItems]);
			FeedAccount.getInstance().setTitleArray(new String[numItems]);
			FeedAccount.getInstance().setLinkArray(new String[numItems]);
			FeedAccount.getInstance().setDateArray(new String[numItems]);
			FeedAccount.getInstance().setDescriptionArray(new String[numItems]); 
			FeedAccount.getInstance().setPicArray(new String[numItems]);
		
			for(int i=0; i < numItems; i++) {
				final Map<String,String> item= items.get(i);
				
				FeedAccount.getInstance().getItemIDArray()[i] = item.get("blogid");
				FeedAccount.getInstance().getTitleArray()[i] = item.get("title");
				FeedAccount.getInstance().getLinkArray()[i] = item.get("link");
				FeedAccount.getInstance().getDateArray()[i] = item.get("pubDate");
				FeedAccount.getInstance().getDescriptionArray()[i] = item.get("description");

				// The image name is added to a fixed base address. A missing or empty name becomes
				// "", which the adapter skips.
				if (item.get("image") != null && ! item.get("image").equalsIgnoreCase("")){
					FeedAccount.getInstance().getPicArray()[i] = "http://www.media-host.example/images/" + item.get("image");
				}else{
					FeedAccount.getInstance().getPicArray()[i] = "";
				}
			}
			
			if (getView() != null) {
			    // The adapter copies the array references in its constructor, so it must be built
			    // after the arrays are filled.
			    BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
			
			    ListView listView = (ListView)getView().findViewById(R.id.listView);
			    listView.setAdapter(adapter);
			    listView.setOnItemClickListener(this);  
			
			    if (itemsListView != null){
			    	// itemsListView is enabled again here, after onRefreshStarted or refresh
			    	// disabled it.
			    	itemsListView.setAdapter(adapter);
			    	itemsListView.setOnItemClickListener(this);  
			    	itemsListView.setEnabled(true);
			    }
			}
			
			if(loadingBar!=null){
				loadingBar.setVisibility(View.INVISIBLE);
			}
			
			if (this.getView() != null){
				PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshComplete();
			}
		}else if (getActivity() != null){ 
			String error="Network Error";
 	        String message="Failed to connect to network. Please try again later."; 
     		
 	        new AlertDialog.Builder(getActivity())
     		.setTitle(error)
     		.setMessage(message)
     		.setPositiveButton("OK", null)
     		.show();
     		
 	        loadingBar.setVisibility(View.INVISIBLE);
 	        itemsListView.setEnabled(true);
     		
 	        if (this.getView() != null){
				PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshComplete();
			}
     		
 	       // This adapter reads whatever arrays FeedAccount already holds, so earlier items stay
 	       // listed, or the no-items row if there are none.
 	       BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
	 	              
		    // As on the success path, the list is bound only while the fragment has its view.
		    if (getView() != null){
		    	ListView listView = (ListView)getView().findViewById(R.id.listView);
		     
		    	listView.setAdapter(adapter);
		    	listView.setOnItemClickListener(this);
		    }
		}
	}
    
    /**
     * Row 0 uses the feature layout with the blog title and the large image; other rows show the
     * post date. Every row shows its title and starts an image download when an image URL is
     * present. The arrays are read once, in the constructor.
     */
    public class BlogsListingRowAdapter extends BaseAdapter {
    	private Activity activity;
    	private String[] titleArray;
        private String[] dateArray;
        private String[] imageURLArray;
          
        public BlogsListingRowAdapter(Activity a) {
            activity = a;
            
            titleArray = FeedAccount.getInstance().getTitleArray();
            dateArray = FeedAccount.getInstance().getDateArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();
            
            // The shared inflater is reused while the activity stays the same and replaced when
            // the adapter gets a different one.
            if(inflater == null || inflater.getContext() != activity){
            		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }
        
        public int getCount() {
        	// With no arrays yet, or no items in them, the list shows one row, the no-items layout.
        	return titleArray==null || titleArray.length == 0 ? 1 : titleArray.length;
        }
        
        /**
         * The position serves as both the item and its id.
         */
        public Object getItem(int position) {
        	return position;
        }
        
        public long getItemId(int position) {
        	return position;
        }
        
        /**
         * Each call inflates a new row and convertView isn't reused, so a row scrolled back into
         * view starts its image download again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = null;
        	
        	try{
	            if(titleArray == null || titleArray.length == 0){
	            	v = inflater.inflate(R.layout.no_items_listing_row, null);
	            }else{
		       	    String strImage = imageURLArray[position]; //URL at the smallest size
		               
		       	    if (position == 0){
		    	  	   	v = inflater.inflate(R.layout.blogs_list_feature, null);
		           
		    	   	   	if (strImage != null){
		                	// "photo-s.jpg" becomes "photo.jpg".
		                	strImage = strImage.replace("-s.jpg", ".jpg");//The first item will always show the large image 
		           		}
		    	   	   	
		    	   	   	TextView blogTitle = (TextView)v.findViewById(R.id.blogTitle); 
		                 
		    	   	   	// A blank feed title falls back to the BlogTitle resource, and the same
		    	   	   	// text is stored as FeedAccount's blog title.
		    	   	   	if (BlogsFragment.this.title == null || BlogsFragment.this.title.equalsIgnoreCase("")){
		    	   	   		blogTitle.setText(getResources().getString(R.string.BlogTitle));
		    	   	   		FeedAccount.getInstance().setBlogTitle(getResources().getString(R.string.BlogTitle));
		    	   	   	}else{
		    	   	   		blogTitle.setText(BlogsFragment.this.title);
		    	   	   		FeedAccount.getInstance().setBlogTitle(BlogsFragment.this.title);
		    	   	   	}
		    	   	 
		    	   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    			// parseXML stores this colour without '#'; a malformed value is caught
		    			// below and leaves the default background.
		    			String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
		       		 
		    			if (sSecColor != null && ! sSecColor.equalsIgnoreCase("")){
		    				try{
		    						ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sSecColor));
		    						// setBackground exists only from API 16; older versions use
		    						// setBackgroundDrawable.
		    						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    							blogTitle.setBackground(colorDrawable);
		    						}else{
		    							blogTitle.setBackgroundDrawable(colorDrawable);
		    						}
		    				}catch (Exception e){
		    						e.printStackTrace();
		    				}
		    			}
		       	   	}else{
		       	   		v = inflater.inflate(R.layout.blogs_list_row, null);
		   	   			
		       	   		TextView dateTextView = (TextView)v.findViewById(R.id.dateTextView); 
		   	   			// Expects the feed date as day name, day, English month name, year,
		   	   			// hours:minutes and zone, and shows it as "MMM dd, yyyy". A date in
		   	   			// another form throws ParseException, caught at the end of getView, so the
		   	   			// rest of that row's setup is skipped.
		   	   			SimpleDateFormat sd = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.ENGLISH);  //the format of the feed date 
		   	   			Date dDate = sd.parse(dateArray[position]);   //parse the string into date form 
		   	   		 
		   	   			String dateStr = DateFormat.format("MMM dd, yyyy", dDate).toString(); //format for display

		   	   			dateTextView.setText(dateStr);
		       	   	}
		       	   	
		   			TextView title = (TextView)v.findViewById(R.id.titleTextView); 
		   			title.setText(titleArray[position]);

		   			if (strImage != null && ! strImage.equalsIgnoreCase("")){
		   				// The spinner is looked up through the image view's parent and made
		   				// visible before the download starts.
		   				View parentView = (View) v.findViewById(R.id.thumbImageView).getParent();
		   				
		   				if (parentView != null){
		   					ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);

			                if (spinner != null){
			                	spinner.setVisibility(View.VISIBLE);
			                }
		   				}
		   				
			            ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
			            
			            new DownloadImageTask(thumbImageView).execute(strImage);
		            }
	           }
           }catch (Exception e)
           {
        	 e.printStackTrace();
           } 
        	
        	return v;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
  	   if(FeedAccount.getInstance().getItemIDArray() != null && FeedAccount.getInstance().getItemIDArray().length != 0){
  		 
  		 Log.v(this.getClass().getSimpleName(), "Blog ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
  		 Log.v(this.getClass().getSimpleName(), "Title: " + FeedAccount.getInstance().getTitleArray()[position]);
  		 Log.v(this.getClass().getSimpleName(), "Date/Time: " + FeedAccount.getInstance().getDateArray()[position]);
  		 
  		 FeedAccount.getInstance().setSelectionIndex(position);
  		 FeedAccount.getInstance().setCurrentIndex(position);
  		 
  		 Intent intent = new Intent(getActivity(), BlogActivity.class);
  		 
  	     startActivity(intent);
       }
    }
    
    public void scrollToTop(){
    	// Does nothing before onCreateView has set the list.
    	if (itemsListView != null){
    		itemsListView.smoothScrollToPosition(0);
    	}
    }
    
   	 public RefreshHandler getMmHandler() {
			return mmHandler;
	 }
	
	 public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	 }

	 /**
	  * Takes effect at the next parse; the list already shown isn't filtered again.
	  */
	 public void setCategoryId(String strCatId){
		 strCategoryID = strCatId;
	 }
	 
	 public String getCategoryId(){
		 return strCategoryID;
	 }
	 
	 /**
	  * onPageSelected uses this value as the action bar title when it is non-empty.
	  */
	 public void setCategory(String strCategory){
		 this.strCategory = strCategory;
	 }
	 
	 public String getCategory(){
		 return strCategory;
	 }
	 
	 /**
	  * Returns true when tab1 is "categories", or when more than one of the five tab resources
	  * starts with "blogs". For example, tab1 "blogs" and tab3 "blogs2" give a count of 2 and
	  * true; only tab2 "blogs" gives false.
	  */
	 private boolean isMultipleBlogs(){
		boolean bResult = true;
		 
		if (getResources().getString(R.string.tab1).equals("categories")){
			bResult = true;
		}else{
			int iCount = 0;
			 
			if (getResources().getString(R.string.tab1).startsWith("blogs")){
				iCount ++;
			} 
			
			if (getResources().getString(R.string.tab2).startsWith("blogs")){
				iCount ++;
			}
			
			if (getResources().getString(R.string.tab3).startsWith("blogs")){
				iCount ++;
			}
			
			if (getResources().getString(R.string.tab4).startsWith("blogs")){
				iCount ++;
			}
			
			if (getResources().getString(R.string.tab5).startsWith("blogs")){
				iCount ++;
			}
			
			if (iCount > 1){
				bResult = true;
			}else{
				bResult = false;
			}
		}
		
		return bResult; 
	 }

}
