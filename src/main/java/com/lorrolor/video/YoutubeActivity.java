/*
 * Shows details for the video selected in the FeedAccount singleton: its thumbnail, its title and
 * cleaned description in a WebView, a play button and a share item. Every lookup indexes
 * FeedAccount's parallel title, description and video ID arrays with its selection index, so those
 * arrays must be filled and the index valid before this activity starts. onCreate also tints the
 * action bar from the owner colour preference and loads one banner, either Millennial Media or
 * AdMob. It records which in mAdType so onPause and onResume act on the right view.
 */
package com.lorrolor.video;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.AdListener;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.ShareItem;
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

/**
 * Youtube Activity displays video information.  Does not 
 * actually show the video, use YouTubePlayerActivity for that.
 *
 */
public class YoutubeActivity extends SherlockActivity {

	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Set to "admob" or "millennial" when onCreate loads a banner, otherwise empty. onPause and
	 * onResume touch adView only for "admob", which is exactly when onCreate has assigned it.
	 */
	private String mAdType = "";
	private String sTwitter;
	
	/**
	 * Takes the text between the first "span>" and the next "<span" after it, then normalizes it
	 * through fromHtml and toHtml. Example: in "<b>x</b><span>Body<span>", the first "span>"
	 * starts at 9, so the skip index is 14, the next "<span" is at 18, and the result is "Body".
	 * If either marker is missing, all markup is stripped and the plain text is HTML-escaped so it
	 * can sit inside the page built in onCreate.
	 */
	private String parseDescription() {
		String stringDesc = FeedAccount.getInstance().getDescriptionArray()[FeedAccount.getInstance().getSelectionIndex()];
		int nSpanStart = stringDesc.indexOf("span>");
		int nSpanStartSkip = nSpanStart + "span>".length(); 
		int nSpanEnd = stringDesc.indexOf("<span", nSpanStartSkip);
		// Both markers must be found; otherwise a missing "span>" would leave the start index
		// derived from -1.
		if (nSpanStart >= 0 && nSpanEnd >=0) {
			stringDesc = Html.toHtml(Html.fromHtml(stringDesc.substring(nSpanStartSkip, nSpanEnd)));
		} else {
			Spanned spanDesc = Html.fromHtml(stringDesc);
			stringDesc = TextUtils.htmlEncode(spanDesc.toString());
		}
		return stringDesc;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube);
        mAdType = "";
		
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Turns on the Up affordance, which onOptionsItemSelected answers by finishing the
        // activity.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);    
    	
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
        String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
   	        
		// if PrimaryColor isn't set by app, then leave default color(s)
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			
		} else {
			try {
				// The preference holds a hex colour without the '#', so "FF0000" becomes
				// "#FF0000". Color.parseColor throws IllegalArgumentException for unparsable text;
				// the exception is printed and the default bar colour stays.
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
		        actionBar.setBackgroundDrawable(colorDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		setTitle("Videos");

		String sZoneID = prefs.getString("AdPublisherID", "");
		sTwitter = prefs.getString("OWNER_TWITTER", "");
		Log.i(this.getClass().getSimpleName(), "Zone ID: " + sZoneID);
		Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);
		
        // Advertising Banner
    	if (!getResources().getString(R.string.bOverrideAd).equals("Y")) {
    		// "0" or empty disables ads. This check runs only in onCreate, so a changed preference
    		// takes effect only in a new instance of the activity.
    		if (sZoneID.equals("0") || sZoneID.equals("")) {

    		} else {
				Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
			
	        	if (sZoneID.startsWith("mm")) {
					Log.i(this.getClass().getSimpleName(), "Load Millennial Media");

	        		
					// Create MMAdView 
					adViewMM = new MMAdView(this);
					
					// Every "mm" is removed from the ID to form the APID. The widest of 728, 480
					// or 320 dp that canFit accepts then sets the placement.
					String sZoneIDalt = sZoneID.replace("mm", "");
					adViewMM.setApid(sZoneIDalt);
			        adViewMM.setId(MMSDK.getDefaultAdId());
			        int placementWidth = BANNER_AD_WIDTH;
			        int placementHeight = BANNER_AD_HEIGHT;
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

					// Layout params need pixels. The pixel height is also given to AdListener
					// together with the container.
					int layoutWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
					int layoutHeight =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobVideos);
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
			        mAdType = "millennial";
        
	        	} else {
	        		
        		
					// Create the adView
					adView = new AdView(this);
					adView.setAdUnitId(sZoneID);
					// SMART_BANNER sizes the ad to the screen width, which is why the container
					// uses MATCH_PARENT width and WRAP_CONTENT height.
					adView.setAdSize(AdSize.SMART_BANNER);
			        
			        // Find layout in XML
			        RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobVideos);
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			        										RelativeLayout.LayoutParams.MATCH_PARENT, 
			        										RelativeLayout.LayoutParams.WRAP_CONTENT);
			        layout.addView(adView, params);

					// Initiate a generic request to load it with an ad
					AdRequest request = new AdRequest.Builder().build();
					adView.loadAd(request);

			        // Remember the ad type for pause and resume.
			        mAdType = "admob";
	        	}
    		}
    	}
		
        WebView wv = (WebView) findViewById(R.id.titleDescWebView);
        wv.setBackgroundColor(Color.BLACK);
        
 
	    Button playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {	
				// On a QNX os.name or an Amazon-made device, the video opens as a YouTube watch
				// URL through ACTION_VIEW, and a failure to start it is printed rather than
				// thrown. Every other device gets YouTubePlayerActivity with the video ID.
				if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
					try {
						String sURI = "http://www.youtube.com/watch?v=" + FeedAccount.getInstance().getVideoIDArray()[FeedAccount.getInstance().getSelectionIndex()];
						Intent browserIntentBB = new Intent(Intent.ACTION_VIEW , Uri.parse(sURI));
			    		startActivity(browserIntentBB);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent(YoutubeActivity.this, YouTubePlayerActivity.class);
					String videoID = FeedAccount.getInstance().getVideoIDArray()[FeedAccount.getInstance().getSelectionIndex()];
					intent.putExtra("video_id", videoID);
					// FLAG_ACTIVITY_NO_HISTORY finishes the player as soon as the user leaves it,
					// so it is never found on the back stack later.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}

			}
        });
		
		ImageView youtubeImageView = (ImageView) findViewById(R.id.youtubeView);
		// The thumbnail URL is derived from the selected video ID; DownloadImageTask fetches it
		// asynchronously into the image view.
		String imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(FeedAccount.getInstance().getVideoIDArray()[FeedAccount.getInstance().getSelectionIndex()]);
		new DownloadImageTask(youtubeImageView).execute(imageURL);
		
		// The title is HTML-escaped here, while parseDescription supplies its own encoded or
		// normalized markup. Both are styled white so they show on the black WebView background.
		String sHTMLData = "<html><body><h2 style=\"color:#ffffff;\">" + TextUtils.htmlEncode(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getSelectionIndex()]) +
							"</h2><div style=\"color:#ffffff;\">" +
							parseDescription() +
							"</div></body></html>";
		// The page goes in as base64, so its '#' and '%' characters are not read as URL syntax.
		wv.loadData(Base64.encodeToString(sHTMLData.getBytes(), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
		
		mGaInstance = GoogleAnalytics.getInstance(this);	
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		// The event label is the selected video's title, so each video viewed is counted
		// separately.
		myTracker.sendEvent(getResources().getString(R.string.app_name), "Videos", FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getSelectionIndex()], null);
    }
    
    
    @Override
	protected void onPause() {
		super.onPause();	

        // Forwards to the refresh helper only when one is set, and pauses the AdMob view only when
        // mAdType says it was created.
        if (mmHandler != null) {
        	mmHandler.onPause();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
        	adView.pause();
        }
	}	
	
	
	@Override
	protected void onResume() {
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
    		// Only the AdMob view gets a destroy call before the activity goes away.
    		adView.destroy();
    	}
        super.onDestroy();
    }

	/**
	 * Converts the dp width to pixels at the current density and compares it with the full screen
	 * width in pixels.
	 */
	protected boolean canFit(int width) {
		int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
		DisplayMetrics dm = getResources().getDisplayMetrics(); 
		return dm.widthPixels >= widthPixels;
	}

	
	/**
	 * Refresh helper for a Millennial banner; it is checked for null before every use.
	 */
	private RefreshHandler mmHandler;

	
	// Ad banner sizes in dp.
	private static final int BANNER_AD_HEIGHT = 50;
	/**
	 * Placement sizes in dp; each width pairs with the height beside it when onCreate picks a
	 * Millennial placement.
	 */
	private static final int BANNER_AD_WIDTH = 320;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int IAB_LEADERBOARD_WIDTH = 728;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    // Adds the share action defined in youtube_menu to the action bar.
	    inflater.inflate(R.menu.youtube_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		
	    // Shares the selected title, an https watch link and the large thumbnail URL through
	    // ShareItem.
	    if (item.getItemId() == R.id.shareButton) {
	    	String sTitle = FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getSelectionIndex()];
	    	String sPermalink = "https://www.youtube.com/watch?v=" + FeedAccount.getInstance().getVideoIDArray()[FeedAccount.getInstance().getSelectionIndex()];
	    	String imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(FeedAccount.getInstance().getVideoIDArray()[FeedAccount.getInstance().getSelectionIndex()]);
			ShareItem share = new ShareItem(this);
			share.Share(sTitle, sPermalink, imageURL);
	    }
	    
		// Returns true for every item, including any neither branch handles, so nothing is passed
		// on to the superclass.
		return true;
	}
	
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;

}
