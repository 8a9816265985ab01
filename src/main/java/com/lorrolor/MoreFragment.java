/*
 * Shows a "More" list of link rows and places a banner ad under it. The row titles and icon names
 * are built once into static lists from shared preferences and string resources. A tap is
 * dispatched by comparing the tapped row's title with the strings those rows were built from, then
 * opens an activity, a browser URL, an email chooser, the dialer or the SMS app. The first time
 * the page is selected, a task posts work to the main thread that loads a Millennial Media banner
 * when the stored publisher ID starts with "mm", an AdMob banner for any other ID, and removes the
 * banner for "0" or an empty ID. onCreateView must run first, because the click handler uses the
 * tracker it sets and the banner code needs the fragment's view.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends SherlockFragment {
	/**
	 * Assigned by the MoreRowAdapter constructor, not by this fragment's own code, and read by
	 * MoreRowAdapter.getView to inflate each row.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Null until the first MoreRowAdapter is built, then shared by every instance of this
	 * fragment; index i of this list goes with index i of moreIcons.
	 */
	private static  List<String> moreTitles = null;
	/**
	 * Drawable resource names, resolved by name when a row is drawn.
	 */
	private static List<String> moreIcons = null;
	/**
	 * After a banner is shown, only the view of the chosen network stays referenced here or in
	 * adViewMM; the other field is set to null.
	 */
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Built with the static titles and kept with them, so the click handler matches every row
	 * against the text it was built from.
	 */
	private static String sOwnerPhone = null;
	/**
	 * Raw number from OWNER_TEXT; its row is titled "Text " followed by this number.
	 */
	private static String sOwnerText = null;
	/**
	 * Either "@" plus the stored handle or, when none is stored, the default Twitter row string.
	 */
	private static String sOwnerTwitter = null;
	private static String sHomeMenuText = null;
	/**
	 * Set as soon as the banner task starts, so the banner is requested at most once per fragment
	 * instance.
	 */
	private boolean bAdLoaded = false;
	/**
	 * The publisher ID last applied; showBanner builds no new view when the stored ID matches it,
	 * ignoring case.
	 */
	private String sCurrentPubID = "";
	/**
	 * Refresh handler for the current Millennial Media view; null while AdMob or no banner is
	 * shown.
	 */
	private RefreshHandler mmHandler;
	/**
	 * Click handling matches rows by their displayed title text, not by position, against the
	 * values MoreRowAdapter built the titles from.
	 */
	private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(
                R.layout.more, container, false);

        ListView moreListView = (ListView) rootView.findViewById(R.id.moreListView); 
        moreListView.setAdapter(new MoreRowAdapter(getActivity())); 
          
        moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
	        // Rows map one-to-one onto moreTitles, so position indexes the list directly. The
	        // first matching branch wins: if the home menu text were the same as the About string,
	        // the About screen would open instead.
	        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

	        	// Preferences are read again on each tap, so URLs and addresses reflect current
	        	// settings even though the row titles stay fixed.
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

				if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_about)))
					startActivity(new Intent(getActivity(), AboutActivity.class));
				
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_facebook))){
					// The Facebook row has no action
				}
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_buy))){
					// This row is only present when the buymusic resource is non-empty, because
					// the adapter checks that before adding it.
					String sUrl = getResources().getString(R.string.buymusic);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sUrl));
					startActivity(intent);
				}
				else if (moreTitles.get(position).equalsIgnoreCase(sHomeMenuText)){
					// The URL is read from preferences at tap time; the title was matched against
					// the text the row was built from.
					String sHomeMenu = prefs.getString("OWNER_HOME_MENU_URL", "");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sHomeMenu));
					startActivity(intent);						
				}
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_email))){
					
					// If the package lookup fails, the version line is sent empty and the email
					// still goes out.
					String sVersName ="";
					try {
					   PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
					   sVersName = pInfo.versionName;					   
					} catch (PackageManager.NameNotFoundException e) {
					}
					
					String strOwnerEmail = prefs.getString("OWNER_EMAIL", "");
					// An unset address falls back to the support address.
					if (strOwnerEmail.equals(""))
						strOwnerEmail = "support@app.example";

					// Builds a body such as "Model: <maker> <model>", then "Device Build:
					// <release>", then "Version: <name>", then a dashed separator and a blank
					// line.
					String strBody =  "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
									  "Device Build: " + Build.VERSION.RELEASE + "\n" +
									  "Version: " + sVersName + "\n" +
				                      "-----\n\n";
									  
					// The subject is ">>> " followed by the app name.
					sendEmail(strOwnerEmail, ">>> " + getResources().getString(R.string.app_name), strBody);
					// For Analytics
    				myTracker.sendEvent(getResources().getString(R.string.app_name), "Email", null, null);					
				}
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_site))){

					String sOwnerSite = prefs.getString("OWNER_SITE", "");
					Log.i(this.getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
					// An empty OWNER_SITE falls back to the site string resource.
					if (sOwnerSite.equals(""))
						sOwnerSite = getResources().getString(R.string.site);

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sOwnerSite));
					startActivity(intent);
				}
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_settings))){
					startActivity(new Intent(getActivity(), SettingsPage.class));
				}
				else if (moreTitles.get(position).equalsIgnoreCase(getActivity().getString(R.string.more_row_videos))){
					startActivity(new Intent(getActivity(), YoutubeListActivity.class));
				}
				else if (moreTitles.get(position).equalsIgnoreCase(sOwnerTwitter)){
					startActivity(new Intent(getActivity(), TwitterActivity.class));
				}
				else if (sOwnerPhone != null && moreTitles.get(position).equalsIgnoreCase("Call " + sOwnerPhone) ){
					try {	            
			            // startActivity throws ActivityNotFoundException when no app handles the
			            // dial intent; the catch shows a dialog instead.
			            Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse("tel:" + sOwnerPhone) );              
			            startActivity(intent);        
			        } catch (Exception e){
			            String title = "Not supported on this Device";
			            String message = "Unable to call this number from this device.";
			            	                
			            new AlertDialog.Builder(getActivity())
			            .setTitle(title).setMessage(message)
			            .setPositiveButton("OK", null)
			            .show();
			        }								
				}	
				else if (sOwnerText != null && moreTitles.get(position).equalsIgnoreCase("Text " + sOwnerText) ){
					try {	            
			            // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the
			            // number; failure is handled the same way as the call row.
			            Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse("sms:" + sOwnerText) );              
			            startActivity(intent);        
			        } catch (Exception e){
			            String title = "Not supported on this Device";
			            String message = "Unable to send text messages from this device.";
			            	                
			            new AlertDialog.Builder(getActivity())
			            .setTitle(title).setMessage(message)
			            .setPositiveButton("OK", null)
			            .show();
			        }								
				}	
	        } 
    	}); 
        
		// Get an analytics tracker
    	mGaInstance = GoogleAnalytics.getInstance(getActivity());
    	// The tracker ID comes from a string resource.
    	myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
    			
        return rootView;
    }
	
    /**
     * Needs the fragment to be attached, since it uses getActivity here and getView later in
     * showBanner.
     */
    public void onPageSelected()
    {	
    	Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
    	
		// Update the title for this tab
    	getActivity().getActionBar().setTitle(this.getResources().getString(R.string.tabMore));

    	if (bAdLoaded == false){   
    			// The flag is set right after execute, so a preference change made later does not
    			// reload the banner from this method.
    			new LoadBannerTask().execute();    			
    			bAdLoaded = true;
    	}
    }
    
    /**
     * Needs the fragment's view to exist, otherwise getView returns null.
     */
    public void scrollToTop(){
    	((ListView)getView().findViewById(R.id.moreListView)).smoothScrollToPosition(0);
    }
    
    /**
     * doInBackground only posts showBanner to the main looper, so every view change happens on the
     * UI thread.
     */
    public class LoadBannerTask extends AsyncTask<String, Void, String> {
		
		/**
		 * All the sizes below are in density-independent pixels.
		 */
		private static final int BANNER_AD_WIDTH = 320;
		private static final int BANNER_AD_HEIGHT = 50;
		// IAB Leaderboard 728x90
		private static final int IAB_LEADERBOARD_WIDTH = 728;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;
		private static final int MED_BANNER_WIDTH = 480;
		private static final int MED_BANNER_HEIGHT = 60;
 		
    	public LoadBannerTask(){
			Log.v(this.getClass().getSimpleName(), "Load Banner Task()");
    	}
    	
		@Override
		protected String doInBackground(String... arg0) {
			// Show the banner on the UI thread
			
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	showBanner();
			    }
			};
			// This returns at once, and showBanner runs later, possibly after the fragment has
			// been detached.
			mainHandler.post(myRunnable);
			return null;
		}
		
		@SuppressLint("CutPasteId")
		private void showBanner(){
			// The fragment may have left before this ran; it then has no banner to show.
			if (getActivity() == null)
				return;
			// If there's a Publisher Banner Zone, display the banner
			String sZoneID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("AdPublisherID", "");

			try{	    		
	    		// A value of "Y" stops new banners from being built, but the removal branch below
	    		// still runs for "0" or an empty ID.
	    		boolean bOverride = getResources().getString(R.string.bOverrideAd).equals("Y");
	    		
	    		// Create AdView
	    		if (bOverride == false && !(sZoneID.equals("0") 
	    				|| sZoneID.equals("")
	    				|| sZoneID.equalsIgnoreCase(sCurrentPubID) ) ){

	    			Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");

	    			RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);  
	    			// Any earlier banner is cleared before the new view is added.
	    			layout.removeAllViews(); 
	    			RelativeLayout.LayoutParams params; 
	    			
	    		if (sZoneID.startsWith("mm")){
	    			Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
	    			sCurrentPubID = sZoneID;
	    			adViewMM = new MMAdView(getActivity());
	    			// replace strips every "mm" in the string, not only the prefix; for example
	    			// "mm12345" becomes "12345".
	    			String sZoneIDalt = sZoneID.replace("mm", "");
	    			
	    			adViewMM.setApid(sZoneIDalt);
	    			adViewMM.setId(MMSDK.getDefaultAdId());
	    			
	    			// Auto size ad to screen 
	    			int placementWidth = BANNER_AD_WIDTH;
		            int placementHeight = BANNER_AD_HEIGHT;
		            if (canFit(IAB_LEADERBOARD_WIDTH)) {
		                placementWidth = IAB_LEADERBOARD_WIDTH;
		                placementHeight = IAB_LEADERBOARD_HEIGHT;
		            } else
		                if (canFit(MED_BANNER_WIDTH)) {
		                    placementWidth = MED_BANNER_WIDTH;
		                    placementHeight = MED_BANNER_HEIGHT;
		                }
		            adViewMM.setWidth(placementWidth);
		            adViewMM.setHeight(placementHeight);

		            Log.i(this.getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
		            
		            // Calculate what width/height to use in pixels
		            int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		            int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());

		            // Set ad layout size
		            params = new RelativeLayout.LayoutParams(w, h);  
	    		    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);  
	    		    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    		    layout.addView(adViewMM, params);				   
	    		    
	    			HashMap<String, String> metaData = new HashMap<String, String>();
					metaData.put("keywords", getResources().getString(R.string.description));
					MMRequest request = new MMRequest();
					request.setMetaValues(metaData);

					adViewMM.setMMRequest(request);
	    		   			
					// Gives AdListener the container and the pixel height computed above.
					adViewMM.setListener(new AdListener(layout, h));					
					adViewMM.getAd();
					
					if (adViewMM != null) {
						// The new handler, wrapping the new view, replaces any earlier one.
						RefreshHandler handler = new RefreshHandler(adViewMM);
						setMmHandler(handler);
					}

					adView = null;
	    		}
	    		else{
	    			// Any ID that does not start with "mm" is used directly as the AdMob ad unit
	    			// ID.
	    			Log.i(this.getClass().getSimpleName(), "Load AdMob");
	    			sCurrentPubID = sZoneID;
	    			adView = new AdView(getActivity());
	    			adView.setAdUnitId(sZoneID);
	    			// SMART_BANNER sizes itself to the screen width, which matches the full-width,
	    			// wrap-content parameters below.
	    			adView.setAdSize(AdSize.SMART_BANNER);
	    			
	    			// Set AdView size
	    		    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    			layout.addView(adView, params);   		     

	    		    // Load banner
	    			AdRequest adRequest = new AdRequest.Builder().build();
	    			adView.loadAd(adRequest);

	    			// The Millennial Media view and its refresh handler are dropped so that only
	    			// the AdMob view is referenced.
	    			adViewMM = null;
	    			setMmHandler(null);

	    		}     
            }
	    		
	    		// If Ad ID is set to 0 or empty, then Remove the banner from Android View
	    		// and clean-up resources
	    		if (sZoneID.equals("0") || sZoneID.equals("")){
        			Log.i(this.getClass().getSimpleName(), "Remove Banner");
        			 
        			RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);  
	    			layout.removeAllViews(); 
	    			
	    			sCurrentPubID = sZoneID;
        			adView = null;
        			adViewMM = null;
					setMmHandler(null);

	    		}

	    	}catch(Exception ex){
	    		// Errors are printed and not thrown again, so a failure leaves no banner and does
	    		// not stop the fragment.
	    		ex.printStackTrace();
	    	}
		}
	    
	    /**
	     * Compares the screen width in pixels with the ad width converted from dp; at density 1.5
	     * the 728dp leaderboard needs at least 1092 pixels.
	     */
	    protected boolean canFit(final int adWidth) {
	        final int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        return metrics.widthPixels >= adWidthPx;
	    }
    }
    
    /**
     * Reads the static lists; only the first adapter built while moreTitles is null fills them.
     */
    public class MoreRowAdapter extends BaseAdapter{ 

		private Activity activity; 
		
		public MoreRowAdapter(Activity a){ 
		    activity = a; 
		  
		    // The inflater comes from the activity this adapter is built for.
		    inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
		    
			// Later adapters reuse the existing lists, so preference changes made after the first
			// build do not change the rows.
			if (moreTitles == null){
		    	
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				sOwnerTwitter = prefs.getString("OWNER_TWITTER", "");
				String sHomeMenu = prefs.getString("OWNER_HOME_MENU_URL", "");
				sHomeMenuText = prefs.getString("OWNER_HOME_MENU_TEXT", "");
				
				Log.i(this.getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);
				if (sOwnerTwitter == null || sOwnerTwitter.equals(""))
					sOwnerTwitter = activity.getString(R.string.more_row_twitter);
				else
					sOwnerTwitter = "@" + sOwnerTwitter;
		    	
				// Each title is added together with its icon so the two lists stay aligned by
				// index; the order of the adds is the display order.
				moreTitles= new ArrayList<String>(); 
				moreIcons = new ArrayList<String>();
				
				moreTitles.add(activity.getString(R.string.more_row_about));
				moreIcons.add("icon_info");
				
				// Add owner phone if it exists
				sOwnerPhone = prefs.getString("OWNER_PHONE", "");
				if (sOwnerPhone != null && !sOwnerPhone.equals("")){
					moreTitles.add("Call " + sOwnerPhone);
					moreIcons.add("icon_phone");
				}

				// Don't add Twitter "Internal Link" if Twitter is already in the Tabs
				if (!isMainTab("twitter")){
					moreTitles.add(sOwnerTwitter);
					moreIcons.add("icon_twitter");
				}
				
				if (!activity.getString(R.string.buymusic).equalsIgnoreCase("")){
					moreTitles.add(activity.getString(R.string.more_row_buy));
					moreIcons.add("icon_music");
				}
				// The home menu row needs both a URL and a label.
				if (sHomeMenu != null && !sHomeMenu.equals("") && sHomeMenuText != null && !sHomeMenuText.equals("") ){
					moreTitles.add(sHomeMenuText);
					moreIcons.add("icon_credit");
				}
				
				moreTitles.add(activity.getString(R.string.more_row_email));
				moreIcons.add("icon_email");

				moreTitles.add(activity.getString(R.string.more_row_site));
				moreIcons.add("icon_site");
				
				// Add owner text number if it exists
				sOwnerText= prefs.getString("OWNER_TEXT", "");
				if (sOwnerText != null && !sOwnerText.equals("")){
					moreTitles.add("Text " + sOwnerText);
					moreIcons.add("icon_message");
				}
				
				// Don't add Videos "Internal Link" if Videos is already in the Tabs
				if (!isMainTab("videos")){
					moreTitles.add(activity.getString(R.string.more_row_videos));
					moreIcons.add("icon_video");
				}
		    }

		}
		
		@Override
		public int getCount() { 
			return moreTitles.size(); 
		} 
	
		@Override
		public Object getItem(int position) { 
			// Returns the position itself, not the title; click handling reads moreTitles directly
			// instead.
			return position; 
		} 
	
		@Override 
		public long getItemId(int position) { 
			return position; 
		} 
		
		public View getView(int position, View convertView, ViewGroup parent) { 
		    // Each call inflates a new row without reusing convertView.
		    View v = inflater.inflate(R.layout.more_row, null); 
	
		    // More Row Title
		    TextView rowTextView = (TextView) v.findViewById(R.id.rowTextView); 
		    rowTextView.setText(moreTitles.get(position)); 
		    
		    // Icon
		    ImageView rowImgView = (ImageView)v.findViewById(R.id.rowIconView);
		    // getIdentifier returns 0 for an unknown name, so each icon name added in the
		    // constructor must exist as a drawable for getDrawable to succeed.
		    int resId = getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName());
		    rowImgView.setImageDrawable(getResources().getDrawable(resId));
		    
		    return v; 
		}

    }
    
    private void sendEmail(String sTo, String sSubject, String sBody){
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
    	// Set TO
    	if (!sTo.equals("")){
    		String[] strRecip  = { sTo };
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
    	}
    	else
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
    	
    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);

    	emailIntent.putExtra(Intent.EXTRA_TEXT, sBody);
    	// The message/rfc822 type limits the chooser to apps that handle email messages.
    	emailIntent.setType("message/rfc822");
    	startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

	public RefreshHandler getMmHandler() {
		return mmHandler;
	}

	/**
	 * Set to a new handler when a Millennial Media banner loads and to null when AdMob is shown or
	 * the banner is removed.
	 */
	public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	}
	
	/**
	 * Compares case-insensitively, so a tab2 resource of "Twitter" makes isMainTab("twitter")
	 * return true.
	 */
	private boolean isMainTab(String tabName){
		return (this.getResources().getString(R.string.tab1).equalsIgnoreCase(tabName) ||
				this.getResources().getString(R.string.tab2).equalsIgnoreCase(tabName) ||
				this.getResources().getString(R.string.tab3).equalsIgnoreCase(tabName) ||
				this.getResources().getString(R.string.tab4).equalsIgnoreCase(tabName)	);
	}
}
