/*
 * Shows the live-video page: onCreateView inflates the layout, fills in the owner description from
 * shared preferences, wires the play button to VideoViewActivity and sends one analytics event.
 * When the host calls onPageSelected, a LoadBannerTask posts showBanner to the main thread.
 * showBanner reads the "AdPublisherID" preference and loads, swaps or removes a Millennial Media
 * or AdMob banner in the R.id.admob container. showBanner shares sCurrentPubID, adView, adViewMM
 * and mmHandler with the pause, resume and destroy callbacks, so a banner is rebuilt only when the
 * publisher ID changes.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.AdListener;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.HashMap;
import java.util.Map;

public class VideoStreamingFragment extends SherlockFragment {

	
	/**
	 * Compared with "admob" in onPause and onResume to decide whether the AdMob view is paused and
	 * resumed. showBanner sets it to the banner it loads and empties it when it removes the
	 * banner; onCreateView resets it to empty.
	 */
	private String mAdType = "";
	
	/**
	 * Refresh helper for the Millennial Media banner. onPause and onResume forward to it only
	 * while it is non-null, and showBanner replaces or clears it whenever the banner changes.
	 */
	private RefreshHandler mmHandler;
	public RefreshHandler getMmHandler() {
		return mmHandler;
	}


	public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	}


	/**
	 * Default constructor used by Android OS.
	 */
	public VideoStreamingFragment() {
	}
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Publisher ID of the banner now shown; empty means none. showBanner compares the preference
	 * to it, ignoring case, so selecting the page again with an unchanged ID keeps the existing
	 * banner instead of reloading it.
	 */
	private String sCurrentPubID = "";
	private String sTwitter;
	private String sOwnerSite;

	/**
	 * Called to do initial creation of a view.
	 * This is called between {@link Activity#onCreate(Bundle)} and
	 * {@link Activity#onStart()}.
	 * 
	 * <p>You should return a {@link View} containing the desired UI.
	 * 
	 * @return {@link View} instance
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.video_streaming, container, false);
		mAdType = "";
				
		// Each missing preference key yields an empty string rather than null, so the text view
		// and the later comparisons never see null.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		String sZoneID = prefs.getString("AdPublisherID", "");
		String sDesc = prefs.getString("OWNER_DESCRIPTION", "");
		sTwitter = prefs.getString("OWNER_TWITTER", "");
		sOwnerSite = prefs.getString("OWNER_SITE", "");
		Log.i(this.getClass().getSimpleName(), "Zone ID: " + sZoneID);
		Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
		Log.i(this.getClass().getSimpleName(), "Website: " + sOwnerSite);
		
		// Set title/description.
		TextView tv = (TextView) rootView.findViewById(R.id.titleDescWebView);
		tv.setBackgroundColor(Color.BLACK);
		tv.setTextColor(Color.WHITE);
		tv.setText(sDesc);

		Button playButton = (Button) rootView.findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each tap starts VideoViewActivity with no extras; the player gets nothing from
				// this fragment.
				Intent myIntent = new Intent(getActivity(), VideoViewActivity.class);
				getActivity().startActivity(myIntent);
			}
		});
		
		
		mGaInstance = GoogleAnalytics.getInstance(getActivity());	
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		// One event per view creation: the category is the app name, the action is "Live Video"
		// and the label is the description resource.
		myTracker.sendEvent(getActivity().getResources().getString(R.string.app_name), "Live Video", getActivity().getResources().getString(R.string.description), null);
		
		return rootView;
	}
	
	
	/**
	 * Called when page is made visible.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		if (this.getActivity() != null) {
			this.getActivity().getActionBar().setTitle(getResources().getString(R.string.VideoLiveName));
			// Runs on every selection while attached, so the banner is re-evaluated each time the
			// page becomes visible.
			new LoadBannerTask().execute();
		}
	}

	
	/**
	 * Async Task to load Ad Banner.
	 *
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
		
	    /**
	     * The background thread only posts showBanner to the main looper and returns null. All
	     * view work happens later on the UI thread, after execute has already returned.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	    	// Can't access UI directly from an async task.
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
		 * Decides from the current preference which banner should be shown. When the bOverrideAd
		 * resource is "Y", no banner is loaded, but the removal step further down still runs. Any
		 * exception thrown during setup is printed and swallowed.
		 */
		@SuppressLint("CutPasteId")
		private void showBanner() {
	    	// The fragment may have left before this ran; it then has no banner to show.
	    	if (getActivity() == null)
	    		return;
	    	// Advertising Banner
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String sZoneID = prefs.getString("AdPublisherID", "");
	        try {
	        	if (!getResources().getString(R.string.bOverrideAd).equals("Y")) {
	        		// "0" or empty means ads are off. An ID equal to sCurrentPubID means the right
	        		// banner is already in place. Both branches therefore do nothing here.
	        		if (sZoneID.equals("0") || sZoneID.equals("")) {
	        			
	        		} else if (sZoneID.equalsIgnoreCase(sCurrentPubID)) {
	        			
	        		} else {
						Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
					    RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
						// Clearing the container drops the previous banner before the new one is
						// added, so at most one ad view sits in it; a dropped AdMob banner is
						// destroyed.
						layout.removeAllViews();
						if (adView != null) {
							adView.destroy();
						}
					
						if (sZoneID.startsWith("mm")) {
							Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
							sCurrentPubID = sZoneID;
	        		
							// Create MMAdView 
							adViewMM = new MMAdView(getActivity());
							
							// replace drops every "mm" in the ID, so "mm12345" becomes the APID
							// "12345".
							String sZoneIDalt = sZoneID.replace("mm", "");
							adViewMM.setApid(sZoneIDalt);
					        adViewMM.setId(MMSDK.getDefaultAdId());
					        int placementWidth = BANNER_AD_WIDTH;
					        int placementHeight = BANNER_AD_HEIGHT;
					        // Picks the widest placement the screen can hold, trying 728 dp, then
					        // 480 dp, and falling back to 320x50. Example: a 1080-pixel-wide
					        // screen at density 2.0 turns 728 dp into 1456 px, which does not fit,
					        // and 480 dp into 960 px, which does, so the placement is 480x60.
					        if (canFit(IAB_LEADERBOARD_WIDTH)) {
					        	placementWidth = IAB_LEADERBOARD_WIDTH;
					        	placementHeight = IAB_LEADERBOARD_HEIGHT; 
					        } else if (canFit(MED_BANNER_WIDTH)) {
					        	placementWidth = MED_BANNER_WIDTH;
					        	placementHeight = MED_BANNER_HEIGHT; 
					        }
					        adViewMM.setWidth(placementWidth);
					        adViewMM.setHeight(placementHeight);
							Log.i(this.getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);

							// The placement is set in dp on the ad view, but layout params need
							// pixels. At density 2.0 a 60 dp height becomes 120 px, and that pixel
							// height is also passed to AdListener along with the container.
							int layoutWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
							int layoutHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
							layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
							layout.addView(adViewMM, layoutParams);

							// Load ad to view
					        Map<String,  String> metaData = new HashMap<String,  String>();
					        metaData.put("keywords", getResources().getString(R.string.description));
					        MMRequest mmRequest = new MMRequest();
					        mmRequest.setMetaValues(metaData);
					        adViewMM.setMMRequest(mmRequest);
					        adViewMM.setListener(new AdListener(layout, layoutHeight));
					        adViewMM.getAd();
							
					        // Create Handler for refresh.
					        if (adViewMM != null) {
					        	// Wraps the new Millennial view so the lifecycle callbacks can
					        	// pause and resume it.
					        	setMmHandler(new RefreshHandler(adViewMM));
					        }
							// Clearing adView keeps onDestroy from destroying an AdMob banner that
							// has already been removed from the layout.
							adView = null;
							mAdType = "millennial";
						} else {
							Log.i(this.getClass().getSimpleName(), "Load AdMob");
							sCurrentPubID = sZoneID;
	
	        		
							// Create the adView
							adView = new AdView(getActivity());
							adView.setAdUnitId(sZoneID);
							// SMART_BANNER sizes the ad to the screen width, so the container
							// params are MATCH_PARENT by WRAP_CONTENT rather than computed pixel
							// sizes.
							adView.setAdSize(AdSize.SMART_BANNER);
					        
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
																	RelativeLayout.LayoutParams.MATCH_PARENT, 
																	RelativeLayout.LayoutParams.WRAP_CONTENT);
					        layout.addView(adView, params);

							// Initiate a generic request to load it with an ad
							AdRequest request = new AdRequest.Builder().build();
							adView.loadAd(request);
							mAdType = "admob";

					        // AdMob needs no refresh handler.
							adViewMM = null;
					        // Clearing the Millennial references stops onPause and onResume from
					        // forwarding to the replaced banner.
					        setMmHandler(null);
						}
	        		}
	        	}
	        	
	    		// Runs even when the override flag is "Y". If ads are now off but a banner was
	    		// shown before, the banner is removed. Storing the off value in sCurrentPubID
	    		// makes later calls skip this removal.
	    		if (sZoneID.equals("0") || sZoneID.equals("")) {  
	    			if (sCurrentPubID.equalsIgnoreCase("0") || sCurrentPubID.equalsIgnoreCase("")) {
	    				
	    			} else {	// Remove Ad
		    			// Ads are disabled, remove ad from view.
						Log.i(this.getClass().getSimpleName(), "Remove Banner");
					    RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
						layout.removeAllViews();	 
						sCurrentPubID = sZoneID;
						// The removed AdMob banner is destroyed before its reference is cleared.
						if (adView != null) {
							adView.destroy();
						}
		       	        adView = null;
		       	        mAdType = "";
		       	        adViewMM = null;
		       	        setMmHandler(null);
	    			}
	    		}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}

		/**
		 * Converts a width in dp to pixels at the current density, then reports whether the full
		 * screen width (not the container's width) is at least that many pixels.
		 */
		protected boolean canFit(int width) {
			int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
			DisplayMetrics dm = getResources().getDisplayMetrics(); 
			return dm.widthPixels >= widthPixels;
		}
		
		// Ad banner sizes in dp.
		private static final int BANNER_AD_HEIGHT = 50;
		/**
		 * Widths and heights in dp of the three placements showBanner chooses between; each width
		 * pairs with the height beside it.
		 */
		private static final int BANNER_AD_WIDTH = 320;
		private static final int MED_BANNER_HEIGHT = 60;
		private static final int MED_BANNER_WIDTH = 480;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;
		private static final int IAB_LEADERBOARD_WIDTH = 728;

		
	}
	
	
	/**
	 * Called when the Fragment is no longer resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
        if (mmHandler != null) {
        	mmHandler.onPause();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
        	adView.pause();
        }
	}	
	
	
	/**
	 * Called when the Fragment is visible to the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if (mmHandler != null) {
     	   mmHandler.onResume();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
        	adView.resume();
        }
	}	

	
	
    @Override
    public void onDestroy() {
        // Destroy the AdView.
    	if (adView != null) {
    		// Only the AdMob view gets a destroy call before the fragment goes away.
    		adView.destroy();
    	}
        super.onDestroy();
    }

	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}
	
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;


}
