/*
 * Shows a scrollable list of videos from a YouTube feed, with an optional header image above it.
 * onCreateView builds the view and starts LoadCachedFilesTask, which fills the list from the last
 * saved response. onPageSelected, refresh and onRefreshStarted start DownloadRSSTask, which
 * fetches the JSON feed, saves it to cacheFilename and passes the parsed items to setFeedItems on
 * the main thread. RefreshHeaderTask decides whether a newer header image exists and saves it to
 * videos_header.jpg, which onCreateView loads the next time. The account, channel, header state
 * and parsed arrays are kept on the shared FeedAccount instance, and YoutubeActivity reads the
 * selected entry from there.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as the click listener for the rows and as the pull-to-refresh listener. All list loads end
 * in setFeedItems, which both background tasks reach on the main thread.
 */
public class YoutubeListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, OnRefreshListener {
	
	/**
	 * Set by each adapter from the activity it is built for, so rows never use a finished
	 * activity's context.
	 */
	private LayoutInflater inflater = null;
	
	//Connection and read timeout in seconds
	private final static int timeoutSeconds = 20;
	private ListView itemsListView;
	private ProgressBar loadingBar;
	private ImageView logoImageView;
	
	private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
	
	/**
	 * Name of the private app file holding the last downloaded feed. For a channel page it becomes
	 * listing plus the channel ID plus .xml, so each channel keeps its own cache; a channel ID of
	 * UC1 gives listingUC1.xml.
	 */
	private String cacheFilename = "listing.xml";
	
	/**
	 * Picks the layout, stores the views, sets up the account and pull-to-refresh, shows any saved
	 * header image and starts the cached load. It does not start a network download;
	 * onPageSelected does that on first load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View rootView;
		
		// The header and no-header layouts must both contain listProgressBar, listView and
		// ptr_layout, since those are looked up without a check; logoImageView is checked for null
		// before use.
		if (FeedAccount.getInstance().showHeader()) {
			rootView = inflater.inflate(R.layout.youtube_list, container, false);
		} else {
			rootView = inflater.inflate(R.layout.youtube_list_no_header, container, false);
		}
		
        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) rootView.findViewById(R.id.listView);
        
        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        
        // The user ID and username come from string resources on every view creation, before the
        // URLs below are logged.
        FeedAccount.getInstance().setUserID( this.getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername( this.getResources().getString(R.string.username));
        
        Log.v(this.getClass().getSimpleName(), "YouTube RSS URL:" + FeedAccount.getInstance().youtubeRSSURL());
        Log.v(this.getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());
        
        // No channel ID means the owner's own feed, so the account name and playlist ID are read
        // from default preferences, with empty strings when unset.
        if (FeedAccount.getInstance().getChannelID() == "") {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
	        //Get the YouTube User ID from Preferences
	        String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(), "YouTube: " + sYouTube);
	        FeedAccount.getInstance().setYoutube(sYouTube);	
	  		
	        String sPlaylistId = preferences.getString("OWNER_PLAYLISTID", "");
	        Log.v(this.getClass().getSimpleName(), "Playlist Id: " + sPlaylistId);
	        FeedAccount.getInstance().setPlaylistId(sPlaylistId); 
        } else { 	//Channel given: enable up navigation and use a per-channel cache file
        	getActivity().getActionBar().setHomeButtonEnabled(true);
        	getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    		// replace swaps the ".xml" suffix, so listing.xml with channel ID UC1 becomes
    		// listingUC1.xml.
    		cacheFilename = cacheFilename.replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
        }
		
		
		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        // Every child of the layout can start a pull, and onRefreshStarted below receives it.
        ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
               .listener(this)
               .options(Options.create()
                       .noMinimize() // Here we make the refresh scrolling view non-minizable    
                       .build())
               .setup(mPullToRefreshLayout);
        
        if (FeedAccount.getInstance().showHeader()) {
        	// The file is written by the header download in RefreshHeaderTask; until one has
        	// succeeded this step is skipped and the layout's own image stays.
        	if (  getActivity().getFileStreamPath("videos_header.jpg").exists() ) {
	        	FileInputStream fis = null;
	        	
	        	try {
	        	    fis = getActivity().openFileInput("videos_header.jpg");
	        	    Bitmap bm = BitmapFactory.decodeStream(fis);
	        	    
	        	    if (logoImageView != null) {
	        	    	logoImageView.setImageBitmap(bm);
	        	    }
	        	} catch (OutOfMemoryError e) {
	        		e.printStackTrace();
	        	} catch (IOException e) {
		            e.printStackTrace();
		        }  finally {
		        	if (fis != null) {
		        		try {
		        			fis.close();
		        		} catch (IOException e) {
		        			e.printStackTrace();
		        		}
		        	}
		        }
        	}
        }
        
		// The tracker is created here because onStart uses it, and onStart runs after
		// onCreateView.
		mGaInstance = GoogleAnalytics.getInstance(getActivity());
        myTracker = mGaInstance.getTracker(this.getResources().getString(R.string.GoogleAnalytics));
        
		// Runs off the main thread; when no cache file exists it only logs, and the list stays
		// empty until a download finishes.
		new LoadCachedFilesTask(this).execute();
        
		return rootView;
	}
	
	/**
	 * Called when this page becomes visible. It sets the action bar title, starts a header check
	 * when headers are shown, and downloads the feed only on the first load.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		if (getActivity() != null) {
			// A non-empty channel name is used as the title; otherwise the tabVideos string is
			// shown.
			if (FeedAccount.getInstance().getChannelName() != "") {
				getActivity().getActionBar().setTitle(FeedAccount.getInstance().getChannelName());
			} else {
				getActivity().getActionBar().setTitle(this.getResources().getString(R.string.tabVideos) );
			}
		} else {
			// Not attached: there is no page to refresh, and the work below needs the activity.
			return;
		}
		
		if (FeedAccount.getInstance().showHeader()) {
	       	//Start Spinner
			if (getView() != null) {
		        // The header spinner is found through the logo view's parent, so progressBar must
		        // sit in the same container as logoImageView; RefreshHeaderTask.onPostExecute
		        // hides it again.
		        View v = (View) getView().findViewById(R.id.logoImageView).getParent();
		         
		        if (v != null) {
		          	ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);
		          	if(spinner != null){
		          		spinner.setVisibility(View.VISIBLE);
		          	}
		        }
			}
	        
    		new RefreshHeaderTask(this).execute();
		}
		

		// The first-load flag is cleared right after the download starts, so later page selections
		// reuse the shown list and only pull-to-refresh or refresh fetch again.
		if (FeedAccount.getInstance().getFirstLoad() ) {
	        if (FeedAccount.getInstance().getChannelID() == "") {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
				
		        //Get the YouTube User ID from Preferences
		        String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
		        Log.v(this.getClass().getSimpleName(), "YouTube: " + sYouTube);
		        FeedAccount.getInstance().setYoutube(sYouTube);	
		  		
		        String sPlaylistId = preferences.getString("OWNER_PLAYLISTID", "");
		        Log.v(this.getClass().getSimpleName(), "Playlist Id: " + sPlaylistId);
		        FeedAccount.getInstance().setPlaylistId(sPlaylistId); 
	        }
	        
	        // The list spinner stays visible until setFeedItems hides it, on success or failure.
	        loadingBar.setVisibility(View.VISIBLE);
	        
			new DownloadRSSTask(this).execute( new String[] { FeedAccount.getInstance().youtubeJSONURL() } );
			FeedAccount.getInstance().setFirstLoad(false);
		}
	}
	
	/**
	 * Sends one screen view, named by the app_name string, each time the fragment starts.
	 */
	@Override
    public void onStart() {
	     super.onStart();
	     myTracker.sendView( this.getResources().getString(R.string.app_name) );
	}
	
	/**
	 * Reloads the feed on request from outside this fragment, showing the refresh state and
	 * disabling the list until setFeedItems runs.
	 */
	public void refresh() {
		if (FeedAccount.getInstance().getChannelID() == "") {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
	        //Get the YouTube User ID from Preferences
	        String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(), "YouTube: " + sYouTube);
	        FeedAccount.getInstance().setYoutube(sYouTube);	
	  		
	        String sPlaylistId = preferences.getString("OWNER_PLAYLISTID", " ");
	        Log.v(this.getClass().getSimpleName(), "Playlist Id: " + sPlaylistId);
	        FeedAccount.getInstance().setPlaylistId(sPlaylistId); 
        } else {
	        // The name is assigned whole, so calling refresh again gives the same file name.
	        cacheFilename = "listing" + FeedAccount.getInstance().getChannelID() + ".xml";
        }
        
		//Show Loading
		try {
			// Each view is checked first because this can run while the view is not created yet;
			// any other failure is logged and the download still starts.
			if (getView() != null) {
			    PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
			    mPullToRefreshLayout.setRefreshing(true);
			}
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
		    if (itemsListView != null) { 
		      itemsListView.setEnabled(false);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		


		// The URL is built from the account values set just above, so they must be set first.
		new DownloadRSSTask(this).execute( new String[] { FeedAccount.getInstance().youtubeJSONURL() } );
	}
	
	
	/**
	 * Loads the saved feed file and hands the parsed entries to setFeedItems. The fragment passed
	 * in is not kept; the task uses the enclosing fragment, so getActivity must be non-null while
	 * it runs.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
	    public LoadCachedFilesTask(YoutubeListFragment fragment) {

	    }

	    /**
	     * Returns nothing; the result is delivered by posting to the main looper instead of
	     * through onPostExecute.
	     */
	    protected String doInBackground (String... strings) {
	    	try {
		    	// cacheFilename is read when this runs, so it uses whatever name onCreateView has
		    	// already set.
		    	File file = getActivity().getFileStreamPath(cacheFilename);
				
				if ( file.exists() ) {
					final BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename) ));
	    			String inputString;
	    			StringBuffer stringBuffer = new StringBuffer();
	    			 
	    			// Lines are joined with newline characters, which leaves the JSON text
	    			// unchanged for parsing.
	    			while ((inputString = inputReader.readLine()) != null) {
	    				stringBuffer.append(inputString + "\n");
	    			}
	    			inputReader.close();
	    			
	    			// The saved file holds the response as received, before Http.formatJSON, and
	    			// is parsed as it is here.
	    			final List<Map<String, String>> items = parseJSON( stringBuffer.toString() );
	    			
	    			if (items != null) {
		    			// setFeedItems touches views, so it is posted to the main thread's
		    			// Handler.
		    			Handler mainHandler = new Handler(Looper.getMainLooper());
		    			 
		    			Runnable myRunnable = new Runnable() {
		    			    @Override
		    			    public void run() {
		    			    	setFeedItems(items);	
		    			    }
		    			};
		    			 
		    			mainHandler.post(myRunnable);
	    			} else 
	    				throw new Exception();
				} else {
					Log.i (getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit");
				}
	    	} catch (Exception e) {
				e.printStackTrace();
			}
			// A missing file, a read error, a JSON error or a null result all end here with only a
			// log entry, and the list is left unchanged.
			return null;
	    }
	}
	
	/**
	 * Downloads the feed at the single given URL, saves it to cacheFilename and returns the parsed
	 * entries, or null on any failure.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        
	    /**
	     * Kept so onPostExecute can pass the result to the fragment that started the task.
	     */
	    private YoutubeListFragment fragment;
	 
	    public DownloadRSSTask(YoutubeListFragment fragment) {
	        this.fragment = fragment;
	    }
	 
	    /**
	     * Expects exactly one URL; urls[0] is read without a length check.
	     */
	    protected List<Map<String, String>> doInBackground(String... urls) {
	        
	    	String feedURL = urls[0];
	    	String feedStr = "";
	    	List<Map<String, String>> items = null;
	    	FileOutputStream outputStream = null;
			InputStream inStream = null;
			
	    	try {
		        URL url = new URL(feedURL);
		
				URLConnection con = url.openConnection();
				
		        // Both timeouts are 20 seconds, so 20000 milliseconds after the conversion.
		        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		        
				inStream = con.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
		        String line;
		     
				// readLine drops line breaks and nothing is put back, so the body is one line of
				// text.
				while ((line = in.readLine()) != null) {
		    	  feedStr=feedStr + line;
		        }
		        
		        in.close();
		        
		        //Cache the raw response for offline loading
		   		outputStream = YoutubeListFragment.this.getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
		        // The response is saved before formatting and parsing, so a body that fails to
		        // parse still replaces the previous cache.
		        outputStream.write(feedStr.getBytes());
		        outputStream.close(); 
		   		
		        // The formatted text, not the saved text, is what gets logged and parsed here.
		        feedStr = Http.formatJSON( feedStr );
		        
		        Log.i(getClass().getSimpleName(), "json=" + feedStr);
		        
		        // A parse failure or a missing key throws into the catch below, leaving items
		        // null.
		        items = parseJSON( feedStr );
	        } catch (Exception e){
	        	e.printStackTrace();
	        } finally {
	    		if ( inStream != null ) {
	    			try {
	    				inStream.close();
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    			
	        	if (outputStream != null) {
	        		try {
	        			outputStream.close();
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	    	// Null here makes setFeedItems show the error dialog.
	    	return items;
	     
	    }
	 
	    /**
	     * Runs on the main thread, so the list can be updated directly.
	     */
	    protected void onPostExecute ( final List<Map<String, String>> items) {
	    	
	    	fragment.setFeedItems( items );	        
	    
	    }
	}
	
	/**
	 * Decides whether a newer header image should be shown and returns its URL, or null when none
	 * is needed. onPostExecute then hides the spinner or starts the image download.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
	 
	    public RefreshHeaderTask(YoutubeListFragment fragment) {

	    }
	    
	    /**
	     * Scans the header XML for a videosheader element. If its lastupdate attribute is not
	     * newer than the saved date it returns null; otherwise it returns the element's first
	     * non-whitespace text as the image URL. Returns null when no such element exists.
	     */
	    private String parseHeaderURL( String feedStr) throws Exception {
			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");
	
		    XmlPullParserFactory pullParserFactory;
		    pullParserFactory = XmlPullParserFactory.newInstance();
		    XmlPullParser parser = pullParserFactory.newPullParser(); 
		
		    // With namespaces off, attributes are read by their plain names, which is why
		    // getAttributeValue below passes a null namespace.
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(new StringReader(feedStr));
		    
		    
		    int eventType = parser.getEventType();
		    String name = "";
		    
		    
		    // name keeps the last tag name seen because TEXT events have no name; this lets the
		    // text inside videosheader be matched to its tag.
		    while (eventType != XmlPullParser.END_DOCUMENT){
		    	if (parser.getName() != null) {
		    		name = parser.getName();
		    	}

	        	switch(eventType){
	            	case XmlPullParser.START_TAG:
	                	// Tag and attribute names match without regard to case, so VideosHeader
	                	// and LastUpdate also count.
	                	if(name.equalsIgnoreCase("videosheader")){
		    				 for (int i = 0; i < parser.getAttributeCount(); i++) 
		    				 {
		    					 String attrib = parser.getAttributeName(i);					 
		    					 
		    					 if (attrib.equalsIgnoreCase("lastupdate")) {
		    						 // The value is the header date from the server, for example
		    						 // the lastupdate text on the videosheader tag.
		    						 String value = parser.getAttributeValue(null, attrib);
		    							    						 
		    						 // shouldUpdateHeader may throw, and that ends the parse in
		    						 // doInBackground's catch with a null result.
		    						 if (!FeedAccount.getInstance().shouldUpdateHeader(YoutubeListFragment.this.getActivity(), value) ) {
			    							Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
			    							return null;
		    						 }
		    					 }
		                    }
	                	}
		
	                break;
		            case XmlPullParser.TEXT:
	            	
	            		// When the date check passed, or the tag had no lastupdate attribute, the
	            		// first non-blank text of the tag is taken as the image URL.
	            		if ((name.equalsIgnoreCase("videosheader") )  && !parser.isWhitespace() ) {
	            			Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
	            			return parser.getText() ; 
	            		}
		
	                break;
		
		        }
		        eventType = parser.next();
		    }
		    Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
			// Reaching the end without videosheader text means no header update.
			return null;
	    }

	    /**
	     * Asks the server only when the saved header date or URL is empty; otherwise it compares
	     * the saved date. onRefreshStarted clears the date, so a pull always leads to a server
	     * check.
	     */
	    protected String doInBackground(String... urls) {
	        String imageUrl = null;
	
	        Log.v(this.getClass().getSimpleName(), "Videos sHeaderDate: " + FeedAccount.getHeaderDate());
	        Log.v(this.getClass().getSimpleName(), "Videos sHeaderURL: " + FeedAccount.getHeaderURL());
	        
	        // Either value being empty is enough to go to the server.
	        if ( FeedAccount.getHeaderDate().equalsIgnoreCase("")  || FeedAccount.getHeaderURL().equalsIgnoreCase("") ) {	//No stored values, check the server
	        		        
		        String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
		        Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
		        
		        // With no check URL there is nothing to ask, and null is returned, which hides the
		        // spinner.
		        if (refreshCheckURL != null) {
		        	String feedStr="";
		    		InputStream inStream = null;
		    		URL url;
		    		FileOutputStream outputStream = null;
		    		
		    		
		    		try {
		    			
		    			url = new URL(refreshCheckURL);
		    		
		    			URLConnection con = url.openConnection();
		    			//Set Timeout
		    			con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		    			con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		    			
		    			inStream = con.getInputStream();
		    		
		    			BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
		    			String line;
		    		
		    			while ((line = in.readLine()) != null) {
		    				feedStr=feedStr + line;
		    			}
		    			
		    			in.close();
		    			
		    			//Store the feed to local disk
		    			outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
	    				// The raw header XML is kept in the private file blogs.xml before parsing.
	    				outputStream.write(feedStr.getBytes());
	    				outputStream.close();
		    			// The parsed URL, or null, becomes the task result through the return at
		    			// the end.
		    			imageUrl = parseHeaderURL( feedStr );
		    		} catch (Exception e){
		    			e.printStackTrace();
		    	        	// Any network, file or XML error gives null, so onPostExecute just
		    	        	// hides the spinner.
		    	        	return null;
		    		} finally {
		    			if ( inStream != null ) {
		    				try {
		    					inStream.close();
		    				} catch (IOException e) {
		    					e.printStackTrace();
		    				}
		    			}
		    	    	if (outputStream != null) {
		    	    		try {
		    	    			outputStream.close();
		    	    		} catch (IOException e) {
		    	    			e.printStackTrace();
		    	    		}
		    	    	}
		            }
		        }
	

	        } else {
	        	// Saved date and URL are both present, so no network request is made here.
	        	Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
	        	try {
					// A ParseException from the stored date is logged and treated as no update
					// needed, as is a fragment that was left before this check ran.
					if (YoutubeListFragment.this.getActivity() != null && FeedAccount.getInstance().shouldUpdateHeader(YoutubeListFragment.this.getActivity(), FeedAccount.getHeaderDate()) ) {
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
	        	Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
	        }
	        
			return imageUrl;
	     
	    }
	 
	    /**
	     * Runs on the main thread. Without a view it does nothing, so the spinner state is left as
	     * it was.
	     */
	    protected void onPostExecute ( final String url) {
	    	if (getView() != null) {
				// Null means no newer header, so only the header spinner is hidden.
				if (url == null) {
			        View v = (View) getView().findViewById(R.id.logoImageView).getParent();
			         
			        if (v != null) {
			          	ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);
			          	if(spinner != null){
			          		spinner.setVisibility(View.INVISIBLE);
			          	}
			        }
				} else {
		
					// Downloads the header into the logo view and, through the delegate, saves it
					// and hides the spinner.
					DownloadImageTask downloader = new DownloadImageTask((ImageView)getView().findViewById(R.id.logoImageView), new  DownloadImageTask.DownloadImageDelegate() {
		
						public void imageDownloadFinished(ImageView imgView, Bitmap img) {
					        // imgView is the header view, whose context stays valid after the user
					        // leaves, when getView() and getActivity() are null.
					        View v = (View) imgView.getParent();
					         
					        if (img == null) {
						        if (v != null) {
						          	ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);
						          	if(spinner != null){
						          		spinner.setVisibility(View.INVISIBLE);
						          	}
						        }
					        } else {
						        	// Any older header file is removed first, so the new image
						        	// fully replaces it.
						        	File file = imgView.getContext().getFileStreamPath("videos_header.jpg");
									if(file.exists() ) {
										file.delete();
									}
			
									FileOutputStream out = null;
									
									try {
									       out = imgView.getContext().openFileOutput("videos_header.jpg", Context.MODE_PRIVATE);
									       // Saved as JPEG at quality 100; onCreateView decodes
									       // this file on the next view creation. A write error is
									       // logged, and the spinner is still hidden below.
									       img.compress(Bitmap.CompressFormat.JPEG, 100, out);
									       out.flush();
									} catch (Exception e) {
									       e.printStackTrace();
									} finally {
									       try {
									           if (out != null) {
									               out.close();
									           }
									       } catch (IOException e) {
									    	   e.printStackTrace();
									       }
									}
						        
						        	if (v != null) {
							          	ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);
							          	if(spinner != null){
							          		spinner.setVisibility(View.INVISIBLE);
							          	}
							        }
					        }
						}
					});
		
					downloader.execute(url);
				}
	        }
	    }
	 
	}
	
	/**
	 * Turns the feed JSON into one map per entry, with the keys title, videoId, description and
	 * imageUrl, in the feed's order. getJSONArray throws JSONException when the items key is
	 * missing, and any entry missing snippet, resourceId, videoId, thumbnails or the default
	 * thumbnail url fails the whole parse. An empty items array gives an empty list.
	 */
	private List<Map<String, String>> parseJSON(String json) throws JSONException {
		JSONObject job = new JSONObject(json);
		// Get the JSON Array of entries
		JSONArray jArray =  job.getJSONArray("items");
		
		List<Map<String, String>> items = null;
		
		// For N entries the list gets N maps in the same order, so list index i matches feed index
		// i.
		if (jArray != null) {
		    int numItems = jArray.length();
		    items = new ArrayList<Map<String,String>>();
		   	        
	        for (int i = 0; i < numItems; i++) {
	        	JSONObject jItem = jArray.getJSONObject(i);
	        	 
	        	Map<String, String> currentItem = new HashMap<String, String>();
	        	
	        	// Every field comes from the entry's snippet object; the thumbnail is the one
	        	// under the default key.
	        	currentItem.put("title", jItem.getJSONObject("snippet").getString("title"));
	        	currentItem.put("videoId", jItem.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
	        	currentItem.put("description", jItem.getJSONObject("snippet").getString("description"));
	        	currentItem.put("imageUrl", jItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));
	        	
	        	items.add(currentItem);
	        }
		}
		
        return items;
	}
	
	/**
	 * Builds one row per title, taking its thumbnail from the matching index of imageURLArray, so
	 * both arrays must have the same length. Null arrays give a single row with the no-videos
	 * layout.
	 */
	public class YoutubeListingRowAdapter extends BaseAdapter {
	    private Activity activity;
	    private String [] titleArray;
	    private String [] imageURLArray;
	
	    
	    /**
	     * Takes the arrays as given without copying, and sets the fragment's shared inflater from
	     * this activity.
	     */
	    public YoutubeListingRowAdapter(Activity a, String[] titles, String[] imageURLs) {
	        activity = a;
	        titleArray = titles;
	        imageURLArray = imageURLs;
	        
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
	    /**
	     * Null titles give a count of 1 so the placeholder row is shown; an empty array gives 0
	     * rows.
	     */
	    public int getCount() {
	    	int size = 1;
	    	if (titleArray != null) {
	    		size = titleArray.length;
	    	}
	    	return size;
	    }
	    
	    /**
	     * Returns the position itself, since row data is read from the arrays by index.
	     */
	    public Object getItem(int position) {
	        return position;
	    }
	    
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Inflates a new row each time, without reusing convertView, and starts one thumbnail
	     * download per row shown. Any error is logged, and null or the partly built row is
	     * returned.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View v = null;
	    	
	    	try {
	    		// Even positions use youtube_listing_row and odd ones youtube_listing_row_alt, so
	    		// rows 0, 2, 4 share one look and rows 1, 3, 5 the other.
	    		if (position % 2 == 0) {
	    			v = inflater.inflate(R.layout.youtube_listing_row, null);
	    		} else {
	    			v = inflater.inflate(R.layout.youtube_listing_row_alt, null);
	    		}
	       
	    		TextView title = (TextView)v.findViewById(R.id.titleTextView);
	    		
	    		// The title array is indexed by position, so it must have at least getCount()
	    		// entries.
	    		if (titleArray != null && titleArray.length != 0) {
		    		title.setText(titleArray[position]);
		    	
		    		ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
		    		DownloadImageTask task = new DownloadImageTask(thumbImageView);
		    		task.execute(imageURLArray[position]);
	    		} else {
	    			// Reached only with null titles, where getCount gives the one placeholder row.
	    			v = inflater.inflate(R.layout.no_videos_listing_row, null);
	    		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	return v;
	    }
	}
	
	/**
	 * Receives the parsed entries on the main thread from both tasks. Non-null items are copied
	 * into the FeedAccount arrays and shown; null, after any failed download, shows an error
	 * dialog and the placeholder row. In both cases the list spinner is hidden and the
	 * pull-to-refresh ends when the view exists.
	 */
	public void setFeedItems ( List<Map<String, String>> items ) {
		
		if ( items != null ) {
			// The lists are stored before the view check, so the account data is updated even when
			// the fragment has no view.
			FeedAccount.getInstance().setFeedItems(items);
			
			// The four arrays share this size and order, so index i holds the title, thumbnail,
			// video ID and description of entry i; YoutubeActivity can read them by the selection
			// index.
			int numItems = items.size();
			
			String [] titleArray = new String[numItems];
			String [] imageURLArray = new String[numItems];
			String [] videoIDArray = new String[numItems];
			String [] descriptionArray = new String[numItems];
			
			Map<String, String> item;
			for (int i = 0; i < numItems; i++) {
				item = items.get(i);
				titleArray[i] = item.get("title");
				
				imageURLArray[i] = item.get("imageUrl");
				videoIDArray[i] = item.get("videoId");
				descriptionArray[i] = item.get("description");
			}
			FeedAccount.getInstance().setDescriptionArray(descriptionArray);
			FeedAccount.getInstance().setVideoIDArray(videoIDArray);
			
			FeedAccount.getInstance().setTitleArray(titleArray);
			
	
			// The adapter is built from this activity when the view exists, so an activity that
			// has gone away is never used for rows.
			if (getView() != null) {
		        YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(this.getActivity(), titleArray, imageURLArray);
		        ListView listView = (ListView) getView().findViewById(R.id.listView);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(this);
				
			    // The list is enabled again here, since refresh and onRefreshStarted disable it
			    // while loading.
			    if (itemsListView != null) { 
			      itemsListView.setAdapter(adapter);
			      itemsListView.setOnItemClickListener(this);
			      itemsListView.setEnabled(true);
			    }
			}
			
		    // Hidden whether or not the view exists, since the field may be set from an earlier
		    // view.
		    if (loadingBar != null) {
		    	loadingBar.setVisibility(View.INVISIBLE);
		    }
			
			if (getView() != null) {
			    PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
			    mPullToRefreshLayout.setRefreshComplete();
			}
			
			return;
		} 
		
		// With the view gone (the fragment left or detached) there is nothing to report the
		// failure on.
		if (getView() == null) {
			return;
		}
		
		// An empty account name or the text undefined counts as no account. For example, an empty
		// name gives Network Error; a set name whose download failed gives No Videos.
		boolean bNoAccount = (  (FeedAccount.getInstance().getYoutube().length() == 0) || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined") );
		
		String error = (bNoAccount)? "Network Error" : "No Videos";
		String msg = (bNoAccount)? "Failed to connect to network. Please try again later." : "There are no videos available at this time.  Please click Refresh on the Main tab or try again later.";
		new AlertDialog.Builder( this.getActivity() )
			.setTitle( error )
			.setMessage( msg )
			.setPositiveButton("OK", null)
			.show();			
		
		
	    loadingBar.setVisibility(View.INVISIBLE);
	    
	    itemsListView.setEnabled(true);
	    
		if (getView() != null) {
		    PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
		    mPullToRefreshLayout.setRefreshComplete();
		}

	    // Null arrays make the adapter show one no-videos row; onItemClick ignores the tap because
	    // the account's title array is checked there.
	    YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(this.getActivity(), null, null);
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
    //Click Listing Item
	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Opens a video only when the account holds titles; the tapped position is stored on the
		// shared account first, for YoutubeActivity to read.
		if (FeedAccount.getInstance().getTitleArray() != null && FeedAccount.getInstance().getTitleArray().length != 0 ) {
	        //Open the selected video
	        FeedAccount.getInstance().setSelectionIndex( position );
	
	        startActivity( new Intent(this.getActivity(), YoutubeActivity.class) );
		}
    }
	
	/**
	 * Scrolls smoothly to the first row, and does nothing before the view exists.
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
    		itemsListView.smoothScrollToPosition(0);
		}
	}

	/**
	 * Called by the pull-to-refresh layout. It refetches the feed and, when headers are shown,
	 * forces a fresh header check.
	 */
	@Override
	public void onRefreshStarted(View view) {
		
		// The account is re-read from preferences only on the owner's page, with no channel ID set.
		if (FeedAccount.getInstance().getChannelID() == "") {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
			//Get the YouTube User ID from Preferences
	        String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	        Log.v(this.getClass().getSimpleName(), "onRefreshStarted - YouTube: " + sYouTube);
	        FeedAccount.getInstance().setYoutube(sYouTube);	
		}
		// Both views are used without a null check, so this relies on onCreateView having set
		// them, which holds once the layout can be pulled.
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		
		// Only the account name is reloaded here; the playlist ID stays as set earlier when the
		// URL is built.
		new DownloadRSSTask(this).execute( new String[] { FeedAccount.getInstance().youtubeJSONURL() } );
		
		if (FeedAccount.getInstance().showHeader()) {
			// Clearing the saved date makes RefreshHeaderTask ask the server instead of trusting
			// the stored values.
			FeedAccount.setHeaderDate("");
		       //Start Spinner
			View v = (View) getActivity().findViewById(R.id.logoImageView).getParent();
	         
	        if (v != null) {
	        	ProgressBar spinner = (ProgressBar) v.findViewById(R.id.progressBar);
	        	if(spinner != null){
	        		spinner.setVisibility(View.VISIBLE);
	        	}
	        }
	        
			// Runs alongside the feed download; each task ends its own spinner independently.
			new RefreshHeaderTask(this).execute();
        }
			   
	}
	
	
}
