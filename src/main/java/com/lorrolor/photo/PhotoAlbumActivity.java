/*
 * Shows the thumbnails of the album currently chosen in FeedAccount in a grid, with an optional
 * banner ad above it, and opens the full-photo pager when a thumbnail is tapped. onCreate reads
 * the ad zone from the default shared preferences. It picks Millennial Media when the zone begins
 * with "mm" and AdMob otherwise, and shows no ad for an empty or "0" zone or when the override
 * resource is "Y". It then colors the action bar, titles the screen with the album name, binds
 * PhotoAlbumRowAdapter to the grid and sends one analytics event. A tap stores the position as
 * FeedAccount's current photo index before starting PhotoPageActivity, which reads it back.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.AdListener;
import com.lorrolor.DownloadImageTask;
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
import java.util.List;
import java.util.Map;

public class PhotoAlbumActivity extends SherlockActivity implements AdapterView.OnItemClickListener
{
    /**
     * Ad sizes in density-independent pixels. onCreate tries them from widest to narrowest.
     */
    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;
    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;
    private AdView adView;
    private RefreshHandler mmHandler;
    private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
    /**
     * Records which ad network was loaded: "millennial", "admob", or empty when no ad is shown.
     * onResume checks it.
     */
    private String mAdType = "";
    private MMAdView adViewMM;
    
  /**
   * Grid adapter over the current album's photos. The list is read once at construction, so a
   * later album change in FeedAccount isn't seen until a new adapter is made.
   */
  public class PhotoAlbumRowAdapter extends BaseAdapter 
  { 
		private Activity activity;
		private List<Album.Photo> photos;
		
		public PhotoAlbumRowAdapter(Activity a) 
		{
			activity = a;
			
			photos = FeedAccount.getInstance().getCurrentAlbumPhotos();
			
			// The inflater is a field of the activity, filled by the first adapter built for it.
			if(inflater == null)
				inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} 
		
		public int getCount() 
		{ 
			// A null list is treated as an empty album.
			return photos == null ? 0 : photos.size();
		} 
 
		public Object getItem(int position) 
		{ 
			// Returns the position itself rather than a photo; onItemClick relies only on the
			// position.
			return position; 
		} 
 
		public long getItemId(int position) 
		{ 
			return position; 
		} 
 
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
	    	// A fresh view is inflated on every call and convertView is not reused, so each cell
	    	// starts with its progress bar visible.
	    	View v = inflater.inflate(R.layout.photo_album_item, null);

			if(photos != null && photos.size() != 0)
			{
	    	    final Album.Photo photo   = photos.get(position);
	    	    
	    	    ImageView thumbImageView  = (ImageView)  v.findViewById(R.id.imageView);
	    	    
				
	    	    // A bitmap already held by FeedAccount is shown at once and its spinner hidden.
	    	    // Otherwise DownloadImageTask fetches the thumbnail into the image view.
	    	    Bitmap thumb = FeedAccount.getInstance().getImage(photo.getThumbURL());
				if(thumb != null)
				{
					ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar);
					pb.setVisibility(ProgressBar.INVISIBLE);
					
					thumbImageView.setImageBitmap(thumb);
				}
				else
				{
						new DownloadImageTask(thumbImageView).execute(photo.getThumbURL());
				}
			}
			
			return v;
		}
	}
    
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        
  	  	setContentView(R.layout.photo_album);
  	  	  	  	
  	  	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
  		// An empty default means the key was never stored, and the check below treats that like
  		// "0".
  		String sZoneID = preferences.getString("AdPublisherID", "");

  	  	Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
  	  	
  	  	if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("")) // 0 = do not show
  	  	{
  		  	Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
  		  	
  		  	if (sZoneID.startsWith("mm"))
  		  	{
  		  		Log.i(getClass().getSimpleName(), "Load Millennial Media");
  		  		//Millennial Media
  		  		adViewMM = new MMAdView(this);
  		  		
  		  		// Every "mm" in the zone is removed, not only the prefix. The rest becomes the
  		  		// placement id; for example "mm12345" gives "12345".
  		  		sZoneID = sZoneID.replace("mm","");
  		  		
  		  		adViewMM.setApid(sZoneID);
  		  	    adViewMM.setId(MMSDK.getDefaultAdId());
  		  		
  		  	    int placementWidth = BANNER_AD_WIDTH;
  		    	int placementHeight = BANNER_AD_HEIGHT;
  		    	
  		    	// Picks the widest size whose width, converted to pixels, fits the screen. For
  		    	// example, on a 600-pixel-wide screen at density 1.5, 728dp needs 1092px and 480dp
  		    	// needs 720px, both too wide, so the 320x50 banner is used.
  		    	if (canFit(IAB_LEADERBOARD_WIDTH)) {
  		    		// we could place a IAB_LEADERBOARD
  		    		placementWidth = IAB_LEADERBOARD_WIDTH;
  		    		placementHeight = IAB_LEADERBOARD_HEIGHT;
  		    		} else if (canFit(MED_BANNER_WIDTH)) {
  		    		// we could place a MED_BANNER
  		    		placementWidth = MED_BANNER_WIDTH;
  		    		placementHeight = MED_BANNER_HEIGHT;
  		    		} else {
  		    		// we could place a normal BANNER
  		    		placementWidth = BANNER_AD_WIDTH;
  		    		placementHeight = BANNER_AD_HEIGHT;
  		    	}
  		    	
  		    	// The ad view itself gets the dp sizes; only the layout parameters below are
  		    	// converted to pixels.
  		    	adViewMM.setWidth(placementWidth);
  		        adViewMM.setHeight(placementHeight);
  		  		
  		    	Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
  		    	
  		    	// After this conversion placementHeight is in pixels, and that pixel value is what
  		    	// the layout params and AdListener receive.
  		    	placementWidth = (int) TypedValue.applyDimension( 
  					TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources 
  					().getDisplayMetrics());
  				placementHeight = (int) TypedValue.applyDimension( 
  					TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources 
  					().getDisplayMetrics());
  		    	
  		    	RelativeLayout adRelativeLayout = (RelativeLayout) findViewById(R.id.admobPhotos);
  		      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(placementWidth , placementHeight);
  		      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
  		      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
  		      adRelativeLayout.addView(adViewMM, layoutParams);

  		    	Map<String, String> metaData = new HashMap<String, String>();
  		    	
  		    	metaData.put("keywords", getResources().getString(R.string.description)); //Set keywords you want to send with ad request
  		    	MMRequest request = new MMRequest();
  		    	request.setMetaValues(metaData);
  		    	adViewMM.setMMRequest(request);
  		    	
  		    	adViewMM.setListener(new AdListener(adRelativeLayout, placementHeight));
  		    	
  		    	adViewMM.getAd();
  		  		mAdType = "millennial";
  		  	}
  		  	else
  		  	{
  		  		// In the AdMob path the whole zone string is the ad unit id, and a smart banner
  		  		// fills the container's width.
  		  		adView = new AdView(this);
  		  		
  			  	adView.setAdUnitId(sZoneID);
  			    adView.setAdSize(AdSize.SMART_BANNER);
  			    
  			    RelativeLayout layout = (RelativeLayout) findViewById(R.id.admobPhotos);
  	        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
  	            layout.addView(adView, params);
  	            
  		      AdRequest adRequest = new AdRequest.Builder().build();
  			    adView.loadAd(adRequest);
  			    
  			    mAdType = "admob";
  		  	}
  	  	}

        //Setup the Action Bar with an Up Caret
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        

  	  	// change color of actionbar
	  	String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
	  	// The preference holds a hex color without '#'. Color.parseColor throws
	  	// IllegalArgumentException on a malformed value, which is caught so the default bar color
	  	// stays.
	  	if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
	  		try {
		  	    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
		  	    ab.setBackgroundDrawable(colorDrawable);
	  		}
	  		catch (Exception e) {
	  			e.printStackTrace();
	  		}
	  	}

  	  	// Photo Album Title
  	  	Album curAlbum = FeedAccount.getInstance().getAlbums().get(FeedAccount.getInstance().getCurrentAlbumIndex());
  		// The album comes from FeedAccount's current album index, which must be valid before this
  		// activity starts. Its name is also used as the analytics label below.
  		setTitle(curAlbum.albumName);
		//Set the title of the Action Bar
		ab.setTitle(getTitle());
  	     
  		GridView gridView = (GridView) findViewById (R.id.gridView);
   
  		gridView.setAdapter( new PhotoAlbumRowAdapter(this));
	
  		gridView.setOnItemClickListener(this);
  		
  	  	// Obtain the shared Tracker instance.
  		mGaInstance = GoogleAnalytics.getInstance(this);
	  	// The tracker id comes from a string resource. The event records the app name, the
	  	// "Photos" category and the album name.
	  	myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	  	
  	  	myTracker.sendEvent(getResources().getString(R.string.app_name),
  	  						"Photos",
  	  					    curAlbum.albumName,
  	  			            null);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	if(mmHandler != null)
    		mmHandler.onResume();
    	
		// adView exists only when the AdMob path ran, which mAdType confirms before resume is
		// called.
		if (mAdType.equalsIgnoreCase("admob"))
			adView.resume();
	}
    
    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() 
    {
    	// Only the AdMob view is destroyed here. adView is null when no ad was shown or the
    	// Millennial Media path was used.
    	if (adView != null)
    		adView.destroy();
    	
        super.onDestroy();
    }
    
    /**
     * Converts the ad width from dp to pixels using the screen density and compares it with the
     * display width in pixels. For example, 320dp at density 2 needs at least 640 pixels.
     */
    protected boolean canFit(int adWidth) {
    	int adWidthPx = (int) TypedValue.applyDimension( 
    	   TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics()); 

    	DisplayMetrics metrics = getResources().getDisplayMetrics(); 
    	//if screen is at least as wide as an pixel sized ad
    	return(metrics.widthPixels >= adWidthPx);
    }
    
	 public boolean onOptionsItemSelected(MenuItem item) {
		 // Only the Up caret is acted on, yet true is returned for every item, so no item falls
		 // through to default handling.
		 if (item.getItemId() == android.R.id.home)	// back button
			finish();
			
		 return true;
	 }
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		// PhotoPageActivity opens at this index, so it must be stored before startActivity.
		FeedAccount.getInstance().setCurrentPhotoIndex(position);
		startActivity(new Intent(this, PhotoPageActivity.class));
	}
	
	/**
	 * Set once by the first adapter built for this activity.
	 */
	private LayoutInflater inflater = null;
}
