/*
 * Shows the newest episode from a Spreaker user's feed, lets the user play it while it is live,
 * and follows playback through callbacks from the shared MediaPlayerService. refresh starts a
 * DownloadURLTask that fetches the episodes JSON off the main thread, caches it and passes the
 * text to loadStreamInfo, which sets mEpisodeID and whether the play button shows. playStream
 * hands a shoutcast URL built from mEpisodeID to the service, and the delegate callbacks then keep
 * bStreamLoaded, the button label and an ongoing notification in step. A phone state listener
 * pauses playback during calls and resumes it afterwards, and onPageSelected queues one banner per
 * fragment, chosen between Millennial Media and AdMob from a stored publisher ID.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.AdListener;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.music.MediaPlayerService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs itself as the service's delegate in onCreateView, so the track callbacks below are the
 * way playback state reaches this fragment.
 */
public class SpreakerFragment extends SherlockFragment implements MediaPlayerService.MediaPlayerServiceDelegate{

	private AdView adView;

	/**
	 * Set together with mmHandler for a Millennial banner; both are cleared again when AdMob or no
	 * banner is chosen.
	 */
	private MMAdView adViewMM;
	private RefreshHandler mmHandler;
	/**
	 * Holds "admob", "millennial" or empty; onResume calls adView.resume() only for "admob", and
	 * showBanner sets that value only together with a new adView.
	 */
	private String mAdType = "";

	/**
	 * episode_id of the newest result when it is live, or empty when it is not; playStream puts it
	 * into the stream URL.
	 */
	private String mEpisodeID = "";
	private String mEpisodeTitle = "";
	
	private ProgressBar loadingBar;

	private final static String cacheFilename = "livestreaming.xml";

	public static final int NOTIFICATION_ID = 10;

	/**
	 * Used for both the connect and the read timeout, so 20 seconds gives 20000 ms each.
	 */
	private final static int timeoutSeconds = 20;
	private boolean bStreamLoaded = false;
	/**
	 * Publisher ID of the banner now shown; showBanner skips reloading when the stored ID equals
	 * it, ignoring case.
	 */
	private String sCurrentPubID = "";
	/**
	 * Set as soon as the first LoadBannerTask is queued, so onPageSelected queues the banner only
	 * once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	
	private String strSpreakerID = "";
	private GoogleAnalytics      mGaInstance;
	private Tracker              myTracker;
	
	/**
	 * Read from the default preferences under OWNER_TWITTER, with empty as the default, and only
	 * logged here.
	 */
	private String sTwitter;
	
	private TelephonyManager   mTelephonyManager;
	private PhoneStateListener mPhoneCallListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);
		
		mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// A view created again (e.g. after the pager dropped it) replaces the earlier listener.
		if (mPhoneCallListener != null)
			mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		// mShouldResume records whether this listener paused the stream itself, so only a stream
		// it paused is started again once the call ends.
		mPhoneCallListener = new PhoneStateListener() {
			
			private boolean mShouldResume   = false;
		    private boolean mIncommingCall  = false;
		
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		        
		    	Log.d("PhoneStateListener","Call from "+incomingNumber+": "+state);
		    	
		        switch (state) {
		        
		        	case TelephonyManager.CALL_STATE_IDLE:
		        		
		        		mIncommingCall = false;
		        		resumeIfNeeded();
		        		break;
		        	case TelephonyManager.CALL_STATE_RINGING:
		        		
		        		mIncommingCall = true;
		        		pauseIfNeeded();
		        		
		        		break;
		        	case TelephonyManager.CALL_STATE_OFFHOOK:
		        		
		        		// After an answered incoming call, RINGING has already paused; calling
		        		// pauseIfNeeded again would see a stopped player and set mShouldResume to
		        		// false, so IDLE would not resume. An outgoing call goes straight to
		        		// OFFHOOK and pauses here.
		        		if (!mIncommingCall) {
		                    pauseIfNeeded();
		                }
		        		break;
		                    
				}
		    }
		    
		    private void pauseIfNeeded() {
		        
		    	// The playing state is read before the toggle, because togglePlayPause flips
		    	// whatever state the player is in.
		    	mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
		        Log.i(getClass().getSimpleName(), "pauseIfNeeded: "+mShouldResume);
		        if (mShouldResume) 
		            MediaPlayerService.getInstance().togglePlayPause();
		        
		    }
		    
		    private void resumeIfNeeded() {
		        
		    	Log.i(getClass().getSimpleName(), "resumeIfNeeded: "
		    			+ ""+mShouldResume);
		        
		        if (mShouldResume) {
		            // Cleared before toggling so that a second IDLE event does not toggle the
		            // player again.
		            mShouldResume = false;
		            MediaPlayerService.getInstance().togglePlayPause();
		        }
		        
		    }
		    
		};         
		
		// This listener stays registered until onDestroy, or a new view's listener, switches it to
		// LISTEN_NONE. Calls are watched even while another page of the activity is showing.
		mTelephonyManager.listen(mPhoneCallListener ,PhoneStateListener.LISTEN_CALL_STATE);       
			
		View rootView = inflater.inflate(R.layout.audio_streaming, container, false);
		
		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);

		// The same ID builds both the episodes feed URL and the follow page URL.
		strSpreakerID = getActivity().getResources().getString(R.string.SpreakerID);

		//Get a Tracker
        mGaInstance = GoogleAnalytics.getInstance(getActivity());
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		//set up the callback for updates
		MediaPlayerService.getInstance().setDelegate(this);
		
		//set the twitter link
		sTwitter = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_TWITTER", "");
		Log.i(getClass().getSimpleName(), "Twitter: "+sTwitter);
		
		//load the show info
		refresh();

		Button btnListenNow = (Button) rootView.findViewById(R.id.btnListenNow);
		btnListenNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// bStreamLoaded becomes true in trackStartedPlaying, and false again when the stream
				// stops, ends, fails or is reset or another live episode is loaded. Until then the button only
				// toggles the loaded stream.
				if(!bStreamLoaded)
					playStream();
				else
					MediaPlayerService.getInstance().togglePlayPause();
			}

		});	
        
		// Opens the follow page through followOnSpreaker, which also sends an analytics event.
		Button btnFollowOnSpreaker = (Button) rootView.findViewById(R.id.btnFollow);
		btnFollowOnSpreaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followOnSpreaker();
			}
		});
		
		return rootView;

	}
	
	/**
	 * Sets the action bar title and reloads the feed only while the service's player is not
	 * playing. The banner is queued only on the first call.
	 */
	public void onPageSelected() {

		Log.i(getClass().getSimpleName(),"onPageSelected: "+getClass().getCanonicalName());
		getActivity().getActionBar().setTitle("Live");
	
		//load the Live Stream
		if(!MediaPlayerService.getInstance().getMediaPlayer().isPlaying()){
			this.refresh();
		}
		
		//load the banner ad
		if(!bAdLoaded){
			// bAdLoaded is set right after queuing, not after the banner shows, so a banner that
			// fails to load is not tried again from here.
			new LoadBannerTask().execute();
			bAdLoaded = true;
		}
		
    }
	
	/**
	 * Needs the activity still attached: the notification, the bound service and the phone
	 * listener are all reached through it or through fields set in onCreateView.
	 */
	@Override
	public void onDestroy() {
		
		Log.i(getClass().getSimpleName(),"onDestroy()" );

		if (adView != null) {
			adView.destroy();
		}
		
		//remove the notification
		NotificationManager manager         = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);	
		
        //get rid of the stream! The next tap loads it again.
        if(MediaPlayerService.getInstance().getMediaPlayer().isPlaying()){	
        	// Only a playing stream is reset; a paused one stays loaded in the service.
        	MediaPlayerService.getInstance().reset();
        	bStreamLoaded = false;
        }
        
        // The shared static flag is cleared before unbinding, so a second onDestroy does not
        // unbind the same connection again.
        if(MediaPlayerService.mBound){
        	MediaPlayerService.mBound = false;
		    getActivity().unbindService(MediaPlayerService.mConnection);
		}
        
        //stop listening to phone state changes
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
        
        
		super.onDestroy();
		
	}
	
	@Override
	public void onStart() {
	
		super.onStart();
	
		// Sends a screen view named after the app on every start, not only the first one.
		myTracker.sendView(getResources().getString(R.string.app_name));
	
	}
	
	@Override
	public void onResume() {
	    
		super.onResume();

		if (mmHandler != null) {
	    	mmHandler.onResume();
	    }
	 
	    // adView is non-null here because showBanner sets mAdType to "admob" only after creating
	    // it.
	    if (mAdType.equalsIgnoreCase("admob")){
     	    adView.resume();
        }
	    
	}
		
    public void refresh() {  
    	
		Log.v(getClass().getSimpleName(),"refreshStreamInfo()");
		
		if (loadingBar != null) 	//check for null in case it is not initialized yet
  			loadingBar.setVisibility(View.VISIBLE);
  		new DownloadURLTask(this).execute("http://api.spreaker.com/user/"+strSpreakerID+"/episodes");
        
    }
    
    public void loadStreamInfo(String feedStr){

    	// A download that ends after the view was destroyed has nothing to show; a new view
    	// loads the info again.
    	if (getView() == null)
    		return;

    	String sDesc = "";
    	
    	try {
		
    		// Expects the shape response.pager.results; any missing key or malformed text throws
    		// JSONException, shows the error dialog, and still reaches the code that hides the
    		// loading bar.
    		String sJson =  Http.formatJSON(feedStr);
    		
    		JSONObject json  = new JSONObject(sJson);
        	JSONObject responseObj  = json.getJSONObject("response"); 
        	JSONObject pagerObj  = responseObj.getJSONObject("pager");
    		JSONArray tracksArray = pagerObj.getJSONArray("results"); 
    		  	
	    	int numItems = tracksArray.length();
	    	
	    	// With zero results the text, button and episode state stay as they were.
	    	if(numItems > 0){
	    		
		    	JSONObject jsonResult = tracksArray.getJSONObject(0);
		    	
		    	if(jsonResult != null){
	    		    		    	
			 	      JSONObject authorObj  = jsonResult.getJSONObject("author");

			             	
			    	sDesc = authorObj.getString("description");
		
			    	Log.v(getClass().getSimpleName(),"Track Description: "+sDesc);
			    	
			    	mEpisodeTitle = jsonResult.getString("title");
			    	
			    	TextView txtDesc = (TextView) getView().findViewById(R.id.titleDescWebView);

			        txtDesc.setText(sDesc);

			        TextView txtView = (TextView) getView().findViewById(R.id.txtStatus);
			        Button btnPlay = (Button) getView().findViewById(R.id.btnListenNow);
			        
			        if(jsonResult.getString("type").equals("LIVE")){
			        	txtView.setVisibility(View.INVISIBLE);
			            btnPlay.setVisibility(View.VISIBLE);
			            // A new live episode, for example 101 after 100, clears bStreamLoaded so
			            // the next tap loads the new stream instead of toggling the old one.
			            if (!jsonResult.getString("episode_id").equals(mEpisodeID))
			            	bStreamLoaded = false;
			            mEpisodeID = jsonResult.getString("episode_id");
			        }
			        else{
		            	txtView.setVisibility(View.VISIBLE);
			            btnPlay.setVisibility(View.INVISIBLE);
		            	// The button is hidden in this branch, so playStream is not reached
		            	// through it while the ID is empty.
		            	mEpisodeID = "";
		            }
		    	}	    	
	    	}
		    
    	} catch (JSONException e) {
			
			new AlertDialog.Builder(getActivity())
    		.setTitle("Error")
    		.setMessage("Failed to retrieve show info. Please click Refresh or try again later.")
    		.setPositiveButton("OK",null).show();
			
		}
    	
        if (loadingBar != null) 	//check for null in case it is not initialized yet
  			loadingBar.setVisibility(View.INVISIBLE);
    	
    
    }

    public void playStream() {
    	
    	  try{
    		  
    		  //the stream URL forces HTTP and disables the preroll
			  Log.v(getClass().getSimpleName(),"Play URL: http://api.spreaker.com/listen/episode/"+mEpisodeID+"/shoutcast?force_http=true&preroll=false");

			  MediaPlayerService.getInstance().loadTrackURL("http://api.spreaker.com/listen/episode/"+mEpisodeID+"/shoutcast?force_http=true&preroll=false");
 
			  myTracker.sendEvent(
					  getResources().getString(R.string.app_name), // Category
					  "Spreaker",             						// Action
					  "Play Stream",                   				// Label
					  null);
			  
		  }
		  catch(Exception e){

			  getActivity().runOnUiThread(new Runnable() {
	
				  @Override		            		
			      public void run() {
	
					  new AlertDialog.Builder(getActivity())
			    		.setTitle("Error")
			    		.setMessage("There was an error loading the stream. Please click Refresh or try again later.")
			    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			              public void onClick(DialogInterface dialog, int which) {
			              }						
			          }).show();
					  
					  if (loadingBar != null)		//check for null in case it is not initialized yet
						  loadingBar.setVisibility(View.INVISIBLE);
			            
				  }
	            
			  });				
			
			  e.printStackTrace();
		  }
		  
    }

    /**
     * Shows the loading bar while the service buffers; trackStartedPlaying or trackError hides it
     * again.
     */
    @Override
	public void trackStartedLoading(){

	  if (loadingBar != null) 	//check for null in case it is not initialized yet
	      loadingBar.setVisibility(View.VISIBLE);
	  
	}
    
	@Override
	public void trackStartedPlaying() {
		
		Log.i(getClass().getSimpleName(),"trackStatedPlaying()");
		
		if (loadingBar != null) 	//check for null in case it is not initialized yet
            loadingBar.setVisibility(View.INVISIBLE);
		
		// Set before the view work, so the button toggles the stream even if the block below
		// throws.
		bStreamLoaded = true;
		
		try{
			
			Button btnListenNow = (Button) getView().findViewById(R.id.btnListenNow);
			// The label says "Stop Stream" while playing; pause, stop, end and error callbacks set
			// it back to "Listen Now".
			btnListenNow.setText("Stop Stream");

			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(getActivity())
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle("LIVE")
			        .setContentText(mEpisodeTitle)
			        .setOngoing(true);

			// Creates an explicit intent for an Activity in your app
		    Intent intent = new Intent(getActivity(), MainActivity.class);
		    // Using the same action and category as the launcher icon, a tap on the notification
		    // opens MainActivity with the same intent the launcher sends.
		    intent.setAction(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		    PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
			mBuilder.setContentIntent(pendingIntent);
	
			NotificationManager notificationManager         = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// The same NOTIFICATION_ID is cancelled on pause, stop, end, error and in onDestroy,
			// so each of these removes this ongoing notification.
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Progress and duration updates are not shown by this fragment.
	 */
	@Override
	public void trackUpdated(int percentComplete) {
		
	}
	
	/**
	 * bStreamLoaded stays true on pause, so the next tap toggles the same stream back on instead
	 * of loading it again.
	 */
	@Override
	public void trackPaused() {
		
		NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(NOTIFICATION_ID);
    	
		if (getView()!= null){
	        Button btnListenNow = (Button) getView().findViewById(R.id.btnListenNow);
	        btnListenNow.setText("Listen Now");
		}
		
	}

	/**
	 * Clearing bStreamLoaded makes the next tap call playStream and load the stream afresh.
	 */
	@Override
	public void trackStopped() {
		
		bStreamLoaded = false;
		NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(NOTIFICATION_ID);	
		
		if (getView()!= null){
	        Button btnListenNow = (Button) getView().findViewById(R.id.btnListenNow);
	        btnListenNow.setText("Listen Now");
		}
	    
	}
	
	@Override
	public void trackEndedPlaying() {
		
		bStreamLoaded = false;
		if (getView()!= null){
	        Button btnListenNow = (Button) getView().findViewById(R.id.btnListenNow);
	        btnListenNow.setText("Listen Now");
		}
		
		NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(NOTIFICATION_ID);
    	
	}
	
	@Override
	public void updateDuration(int Duration){               
		
	}   
	

	/**
	 * Cancels the notification first, and any failure while showing the dialog is ignored, so the
	 * loading bar and track index are still reset.
	 */
	@Override
	public void trackError(int what, int extra) {
		
		bStreamLoaded = false;
    	NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.cancel(NOTIFICATION_ID);
		
		//tell the user
		try{
		
			new AlertDialog.Builder(getActivity())
	    		.setTitle("Error")
	    		.setMessage("There was an error playing the stream ("+what+"/"+extra+"). Please click Refresh or try again later.")
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {
	              }						
	          }).show();
		
		}
		catch(Exception e){
			
		}
		
		if (loadingBar != null) 	//check for null in case it is not initialized yet
			loadingBar.setVisibility(View.INVISIBLE);
         
        //on error reset any track choice
		MediaPlayerService.getInstance().setTrackIndex(-1);

	}
	
    /**
     * Downloads the episode feed, caches it to a file and hands it to the fragment.
     */
    public class DownloadURLTask extends AsyncTask<String, Void, String> {

        /**
         * The fragment that receives the downloaded text in onPostExecute.
         */
        private SpreakerFragment fragment;

        public DownloadURLTask(SpreakerFragment fragment) {
            this.fragment = fragment;
        }

		/**
		 * Returns the text read so far: an empty string when the connection fails, and the whole
		 * body once reading ends.
		 */
		@Override
		protected String doInBackground(String... args) {
		
		    String feedStr = "";
		    String sURL     = args[0];	//get the passed in string

			InputStream inStream = null;
			FileOutputStream outputStream = null;
		    
			try{
			    	
			        URL url = new URL(sURL);
			        URLConnection con = url.openConnection();
			        con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
			        con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));

		        	inStream = con.getInputStream();
			            
		        	BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
		    	    String line;
		    	    while ((line = in.readLine()) != null) {
		        	   // Lines are joined without separators, so line breaks are dropped; the JSON
		        	   // parser does not need them.
		        	   feedStr = feedStr + line;
		    	    }
			        in.close();
			            
			        // The cache file is written only after the whole body is read, replacing its
			        // earlier contents, and MODE_PRIVATE keeps it private to the app.
			        outputStream = getActivity().openFileOutput(cacheFilename,Context.MODE_PRIVATE);
	             	outputStream.write(   feedStr.getBytes() );
			        outputStream.close();
	            
			    }
				catch (Exception e) {
					
					e.printStackTrace();
					
			    } finally {
			        // Closes whichever streams an exception left open; errors from closing are
			        // ignored so the read text is still returned.
			        try {
			            if (inStream != null) {
			            	inStream.close();
			            }
			        } catch (IOException e) {
			            // Don't do anything.
			        }
			        try {
			            if (outputStream != null) {
			            	outputStream.close();
			            }
			        } catch (IOException e) {
			            // Don't do anything.
			        }
			    }
			    
			    return feedStr;
	
		}
	
		/**
		 * Runs on the main thread, so loadStreamInfo can change views and show dialogs.
		 */
		@Override
		protected void onPostExecute(String result) {
		      
		    this.fragment.loadStreamInfo(result);
		  
		}
		
	}//end DownloadURLTask
    
    /**
     * The background step only posts showBanner to the main looper, because creating ad views and
     * changing the layout must happen on the main thread.
     */
    public class LoadBannerTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
		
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
	 * Sizes in dp; showBanner and canFit convert them to pixels with the display density.
	 */
	private static final int BANNER_AD_WIDTH = 320;
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;

	/**
	 * Loads a banner only when the bOverrideAd resource is not "Y" and the stored ID is neither
	 * "0" nor empty and differs from sCurrentPubID. An ID starting with "mm" picks Millennial
	 * Media with "mm" removed, so "mm12345" gives the apid 12345; any other ID is used as an AdMob
	 * unit ID.
	 */
	@SuppressLint("CutPasteId")
	private void showBanner(){
		// The fragment may have left before this ran; it then has no banner to show.
		if (getActivity() == null)
			return;

		String sZoneID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("AdPublisherID","");
		 
		try {
		          
			//load the ad
			if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("") &&
			    !(sZoneID.equalsIgnoreCase(sCurrentPubID))){

				Log.i(getClass().getSimpleName(),  "Load AdView for Publisher ID: ("+sZoneID+")");
								
				//Remove previous views
				RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
				layout.removeAllViews();
				
				if(sZoneID.startsWith("mm")){

					Log.i(getClass().getSimpleName(), "Load Millennial Media");

					sCurrentPubID = sZoneID;
					
			        adViewMM = new MMAdView(getActivity());
	
			        String sZoneIDalt = sZoneID.replace("mm", "");
			        adViewMM.setApid(sZoneIDalt);
			        adViewMM.setId(MMSDK.getDefaultAdId());
			        
			        //configure the ad size
			        //320x50 is default
			        int placementWidth  = BANNER_AD_WIDTH;
			        int placementHeight = BANNER_AD_HEIGHT;
			        // Picks the widest size that fits: at density 1.0 on an 800 px wide screen 728
			        // dp is 728 px and fits; at density 3.0 on a 1080 px screen 728 dp is 2184 px
			        // and 480 dp is 1440 px, so it falls back to 320x50.
			        if (canFit(IAB_LEADERBOARD_WIDTH)) {
			        	placementWidth = IAB_LEADERBOARD_WIDTH;
			        	placementHeight = IAB_LEADERBOARD_HEIGHT; 
			        } else if (canFit(MED_BANNER_WIDTH)) {
			        	placementWidth = MED_BANNER_WIDTH;
			        	placementHeight = MED_BANNER_HEIGHT;
			        }
					adViewMM.setWidth(placementWidth);
					adViewMM.setHeight(placementHeight);
					Log.i(getClass().getSimpleName(),  "Placement Width = "+ placementWidth + ", Height = " + placementHeight );
		
					//convert to pixels					
					int pixelsWidth  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth   , getResources().getDisplayMetrics());
					int pixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight  , getResources().getDisplayMetrics());
				
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixelsWidth,pixelsHeight);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			        layout.addView(adViewMM, params);
					
			        Map<String, String> metaData = new HashMap<String, String>();
			        metaData.put("keywords", getResources().getString(R.string.description));

			        MMRequest request = new MMRequest();						
			        request.setMetaValues(metaData);
			        adViewMM.setMMRequest(request);
			        adViewMM.setListener(new AdListener(layout, pixelsHeight));
			        adViewMM.getAd();
			        
			        if (adViewMM != null) {
			        	// onResume forwards to this handler while a Millennial banner is shown.
			        	mmHandler = new RefreshHandler(adViewMM);	
			        }

			        mAdType = "millennial";
			        // Clearing the AdMob view keeps onResume and onDestroy from touching a banner
			        // that was removed from the layout.
			        adView = null;
				}
				else{//Use AdMob
					
					Log.i(getClass().getSimpleName(), "Load AdMob");

					sCurrentPubID = sZoneID;
			        
			        adView = new AdView(getActivity());            
			        adView.setAdUnitId(sZoneID);
			        // SMART_BANNER sizes the ad to the screen width, which matches the
			        // MATCH_PARENT width of the layout parameters.
			        adView.setAdSize(AdSize.SMART_BANNER);
			        
			        AdRequest.Builder builder = new AdRequest.Builder();
			        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			              RelativeLayout.LayoutParams.MATCH_PARENT, 
			              RelativeLayout.LayoutParams.WRAP_CONTENT);
			        
			        layout.addView(adView, params);

			        adView.loadAd(builder.build());

			        mAdType = "admob";
			        adViewMM = null;
			        mmHandler = null;
			         
				}
				
			}

			//remove the banner ad if no longer defined
			if( sZoneID.equals("0") || sZoneID.equals("")){
				
				if (!sCurrentPubID.equalsIgnoreCase("0") || !(sCurrentPubID.equalsIgnoreCase(""))) {
					
					Log.i(getClass().getSimpleName(),  "Remove Banner");

					//Remove previous views
					RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
					layout.removeAllViews();
					
					mAdType = "";
					sCurrentPubID = sZoneID;
					adView = null;
					adViewMM = null;
					mmHandler = null;
					
		        }
						  
			}
			
			
		} catch (Exception e) {
	
			// Any exception, such as a view that no longer exists, is only logged and leaves the
			// banner state as it was.
			e.printStackTrace();
		}

	}// showBanner
	
	/**
	 * True when the ad width in dp, converted to pixels, is no wider than the screen in pixels.
	 */
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx; 
	}
		
    }//end loadBannerTask
    
    /**
     * Opens the follow page in whichever app handles a VIEW intent for the link; if none does,
     * startActivity throws and the analytics event is not sent.
     */
    public void followOnSpreaker() {
    	String url = "http://www.spreaker.com/follow/user/"+strSpreakerID;
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	startActivity(intent);

    	myTracker.sendEvent(
    			this.getResources().getString(R.string.app_name), // Category
                "Spreaker",             						// Action
                "Follow",                          				// Label
                null);  
	}

}
