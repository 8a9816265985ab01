/*
 * Shows a grid of blog categories, filled first from a categories feed cached in private storage
 * and then refreshed from the network. On creation, LoadCachedFilesTask parses the cached file and
 * posts the result to setFeedItems on the main thread. It then starts a full refresh when the
 * cache is missing or the stored app version is absent or older; otherwise it starts
 * CheckForNewItems to compare the server's latest blog id with latestblogid. A refresh runs
 * DownloadRSSTask, which downloads and caches both the categories and the blogs feed and hands the
 * parsed categories to setFeedItems. setFeedItems writes ids, titles and picture slots into the
 * shared FeedAccount singleton, fills pictures from the cached blogs file, and binds
 * CategoriesRowAdapter, which reads those same arrays. Every parseXML call also starts
 * LoadBannerTask, which builds or removes the ad banner on the main thread.
 */
package com.lorrolor.categories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.AdListener;
import com.lorrolor.BlogsFragment;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CategoriesFragment extends SherlockFragment implements AdapterView.OnItemClickListener, OnRefreshListener {
	private GridView itemsListView;
	/**
	 * Built in onCreateView from a string resource by replacing the USERID and USERNAME
	 * placeholders, then passed to every DownloadRSSTask.
	 */
	private String mURL_XML_Cats = null;
	/**
	 * Both feed URLs come from default shared preferences and are the empty string when the key is
	 * absent.
	 */
	private String mURL_XML_Blogs = null;
	private String mURL_XML_LatestID = null;
	private LayoutInflater inflater=null;
	private ProgressBar loadingBar;
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Wraps the Millennial Media view while that network is shown, and is null when AdMob or no
	 * banner is shown; readable through getMmHandler.
	 */
	private RefreshHandler mmHandler;
	/**
	 * Publisher id of the banner now in place; showBanner rebuilds the ad only when the preference
	 * value differs from it, so repeated LoadBannerTask runs with the same id leave the ad alone.
	 */
	private String sCurrentPubID = "";
	/**
	 * onPageSelected asks for a banner only while this is false.
	 */
	private boolean bAdLoaded = true;
	/**
	 * Newest blog id known locally, set by setCategoryPictures from the cached blogs file; while
	 * it is 0, any positive id from the server makes CheckForNewItems start a refresh.
	 */
	private int latestblogid = 0;
	private Tracker myTracker;
    private GoogleAnalytics mGaInstance;
    /**
     * DownloadRSSTask overwrites this private file with the raw categories feed, and
     * LoadCachedFilesTask reads it at startup.
     */
    public final static String cacheFilename = "categories.xml";
    /**
     * Used as both the connect and the read timeout of each URL connection, converted to
     * milliseconds: 20 seconds becomes 20000.
     */
    private final static int timeoutSeconds = 20;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
       
       // Views are looked up before LoadCachedFilesTask starts, because the work it posts calls
       // refresh and setFeedItems, which use loadingBar and itemsListView.
       final View rootView = inflater.inflate(R.layout.categories, container, false);
       
       super.onCreate(savedInstanceState); 
       
       mURL_XML_Cats = getResources().getString(R.string.url_getCategories);
       // String.replace swaps every occurrence, so a placeholder repeated in the template is
       // filled everywhere.
       mURL_XML_Cats = mURL_XML_Cats.replace("USERID", getResources().getString(R.string.userid));
       mURL_XML_Cats = mURL_XML_Cats.replace("USERNAME", getResources().getString(R.string.username));
       Log.v(getClass().getSimpleName(), "Categories RSS URL:" + mURL_XML_Cats);
       
       SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
       mURL_XML_Blogs = preferences.getString("URL_GETBLOGS", "");
       Log.v(getClass().getSimpleName(), "Blogs RSS URL:" + mURL_XML_Blogs);
       mURL_XML_LatestID = preferences.getString("URL_GETLATESTBLOGID", "");
       Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
       
       // Locate the progress bar
       loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
       itemsListView = (GridView) rootView.findViewById(R.id.gridView);
		
       PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        
       // Passing this as listener routes every pull gesture on any child of the layout to
       // onRefreshStarted.
       ActionBarPullToRefresh.from(getActivity())
               .allChildrenArePullable()
               .listener(this)
               .options(Options.create()
                       .noMinimize()
                       .build())
               .setup(mPullToRefreshLayout);
       
       // Create an instance of GoogleAnalytics.
       mGaInstance = GoogleAnalytics.getInstance(this.getActivity());
       
       // Use the tracking ID from the resources.
       myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
       
       /* Execute Code to load up the cached files if available before doing any downloading.. */
       new LoadCachedFilesTask(this).execute();
		
       return rootView;
	}
	
	/**
	 * Resets the action bar title to the app name and requests a banner only when none is marked
	 * as loaded.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		
		getActivity().getActionBar().setTitle(getResources().getString(R.string.app_name));
		
        if (!bAdLoaded) {
     	   new LoadBannerTask().execute();
       }		
	}
	
	/**
	 * Returns one map per item element whose categoryid text is non-empty, in feed order. For
	 * example, an item holding categoryid 7 and category News gives {categoryid=7, category=News}.
	 * On the TEXT event after the categoryid start tag, lastName is "categoryid", so the text 7 is
	 * stored under that key. Items without a categoryid are dropped. The list is created on
	 * START_DOCUMENT, the first event a pull parser reports.
	 */
	private List<Map<String, String>> parseXML(String feedStr) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = null;
		Map<String, String> currentItem = null;
		
	    XmlPullParserFactory pullParserFactory;
        
	    pullParserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = pullParserFactory.newPullParser();
	    
	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    parser.setInput(new StringReader(feedStr));
	    
	    int eventType = parser.getEventType();
	    String lastName = "";
	    Map<String,String> userList = null;
	    
	    // The same loop serves both feeds: every tag carries attributes, and text inside an <item>
	    // goes into that item, keyed by the preceding tag name; attributes become "tagname:attr"
	    // keys, inside items too. Text and attributes outside items go into userList, first value wins.
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	      // getName is null for TEXT events, so after a text event lastName becomes null and the
	      // next text is not stored until another tag has been seen.
	      String name = parser.getName();
	      switch (eventType){
	        case XmlPullParser.START_DOCUMENT:
	          items = new ArrayList<Map<String, String>>();
	          userList = new HashMap<String, String>();
	          break;
	        case XmlPullParser.START_TAG:
	        	String attrib;
	        	String value;
	        	
	        	if (currentItem != null) {
		        	for (int i = 0; i < parser.getAttributeCount(); i++) {
		        		attrib = parser.getAttributeName(i);
		        		value = parser.getAttributeValue(null, attrib);
		        		
		        		currentItem.put(name + ":" + attrib, value);
		        	}
		        } else {
		        	for (int i = 0; i < parser.getAttributeCount(); i++) {
		        		attrib = parser.getAttributeName(i);
		        		value = parser.getAttributeValue(null, attrib);
		        		
		        		userList.put(name + ":" + attrib, value);
		        	}
		        }
	        	
	          // A nested item start while already inside an item keeps the outer map, so the
	          // fields of both end up in one map.
	          if (name.equalsIgnoreCase("item")) {
		      if (currentItem == null) {
		    	currentItem = new HashMap<String, String>();
		      }
	          }
	          break;
	        case XmlPullParser.END_TAG:
	          // The first item end tag closes the current map; a later end tag with no open item
	          // is ignored.
	          if (name.equalsIgnoreCase("item") && currentItem != null){
	        	if (items != null) {	
	        		String strCategoryID = currentItem.get("categoryid");
	        	   if (strCategoryID != null && !strCategoryID.equalsIgnoreCase("")) {
	        		  items.add(currentItem);
	        	   }
	        	}
	        	currentItem = null;
	          } 
	          break;
	        case XmlPullParser.TEXT:
	          // The null check on lastName skips text that directly follows other text, and
	          // whitespace between tags is never stored.
	          if (lastName != null && currentItem != null && !parser.isWhitespace()) {
	            currentItem.put(lastName, parser.getText());
	          }
	          if (currentItem == null && userList.get(lastName) == null) {
	        	try {
	        	  if (!parser.isWhitespace()) {
	        		Log.i(getClass().getSimpleName(), "Tag Name: " + lastName + " = " + parser.getText());
	        	    userList.put(lastName, parser.getText());
	        	  }
	        	} catch (Exception ex) {
	        	  ex.printStackTrace();
	        	}
	          }
	          break;
	      }
	      // lastName is updated only after next(), so on each event it holds the tag name of the
	      // event before it.
	      eventType = parser.next();
	      lastName = name;  
	    }
	    
	    // Every parse, whether from the cache load or a download, also asks for a banner;
	    // LoadBannerTask itself moves the work to the main thread.
	    new LoadBannerTask().execute();
		
	    return items;
	}
	
	/**
	 * Fills FeedAccount's picture slots from the cached blogs.xml and records the newest blog id.
	 * It needs setFeedItems to have set the id, title and picture arrays first, since it indexes
	 * all of them in parallel. When the file is missing, unreadable or empty, it changes nothing,
	 * and latestblogid keeps its earlier value. Parsing stops as soon as every category has a
	 * picture.
	 */
	private void setCategoryPictures() throws XmlPullParserException, IOException {
	   // Read the Cached Version just downloaded..
  	   String line;
       StringBuffer filebuffer = new StringBuffer();
       String strFeedStr = "";
       try {
		 File cacheFile = getActivity().getFileStreamPath("blogs.xml");
		 if(cacheFile.exists()) {
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
			while ((line = inputReader.readLine()) != null) {
				// readLine strips line endings, so each one is added back before the text is
				// parsed.
				filebuffer.append(line + '\n');
			}
			inputReader.close();
			strFeedStr = filebuffer.toString();
		 }
       } catch (Exception e) {
    	 e.printStackTrace();
       }
	  
	    // strFeedStr is never null here; an empty value means the file was absent or reading
	    // failed.
	    if (strFeedStr != null && !strFeedStr.equalsIgnoreCase("")) {
		    List<Map<String, String>> items = null;
		    Map<String, String> currentItem = null;
    		
		    XmlPullParserFactory pullParserFactory;
	        
		    pullParserFactory = XmlPullParserFactory.newInstance();
		    XmlPullParser parser = pullParserFactory.newPullParser();
		    
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(new StringReader(strFeedStr));
		    
		    int eventType = parser.getEventType();
		    String lastName = "";
		    Map<String,String> userList = null;
		    
		    // Each parse takes the newest id again, so it advances when a refresh brings newer items.
		    latestblogid = 0;
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		      String name = parser.getName();
		      switch (eventType){
		        case XmlPullParser.START_DOCUMENT:
		          items = new ArrayList<Map<String, String>>();
		          userList = new HashMap<String, String>();
		          break;
		        case XmlPullParser.START_TAG:
		        	String attrib;
		        	String value;
		        	
		        	if (currentItem != null) {
			        	for (int i = 0; i < parser.getAttributeCount(); i++) {
			        		attrib = parser.getAttributeName(i);
			        		value = parser.getAttributeValue(null, attrib);
			        		
			        		currentItem.put(name + ":" + attrib, value);
			        	}
			        } else {
			        	for (int i = 0; i < parser.getAttributeCount(); i++) {
			        		attrib = parser.getAttributeName(i);
			        		value = parser.getAttributeValue(null, attrib);
			        		
			        		userList.put(name + ":" + attrib, value);
			        	}
			        }
		        	
		          if (name.equalsIgnoreCase("item")) {
			      if (currentItem == null) {
			    	currentItem = new HashMap<String, String>();
			      }
		          }
		          break;
		        default:
		        	// don't care really...
		        	break;
		        case XmlPullParser.END_TAG:
		          // Only blog items with a non-empty title count for the id and the pictures;
		          // every item end still clears currentItem.
		          if (name.equalsIgnoreCase("item") && currentItem != null){
		        	if (items != null) {	
		        		String strTitle = currentItem.get("title");
			            if (strTitle != null && !strTitle.equalsIgnoreCase("")) {
			            	// latestblogid is taken from the first titled item of each parse;
			            	// CheckForNewItems compares the server's ID against it. A non-numeric
			            	// or missing blogid throws NumberFormatException out of this method.
			            	if (latestblogid == 0) {
			            		latestblogid = Integer.parseInt(currentItem.get("blogid"));
			            	}
			            	String strBlogCat = currentItem.get("categoryid");
			            	if (strBlogCat != null && !strBlogCat.equalsIgnoreCase("")) {
			            		boolean bAllPicsSet = true;
					            // Each titled blog is checked against every category. With
					            // category ids ["3","5"], a blog in category 5 with image x.jpg
					            // fills slot 1 with a fixed prefix plus x.jpg. Slot 0 stays empty,
					            // so bAllPicsSet is false and parsing goes on. Category ids are
					            // never null, because parseXML keeps only items that have one.
					            for (int i=0; i < FeedAccount.getInstance().getPicArray().length; i++) {
					            	// A slot is filled only while it is still empty, so the first
					            	// matching blog with an image in feed order wins for each category.
					            	if (FeedAccount.getInstance().getItemIDArray()[i].equalsIgnoreCase(strBlogCat) && currentItem.get("image") != null &&
					            			(FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase(""))) {
					            		FeedAccount.getInstance().getPicArray()[i] = "http://www.photo-host.example/images/" + currentItem.get("image");
					            	}
					            	if(FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")) {
					            		bAllPicsSet = false;
					            	}
					            }
					            
				            	// This return also ends the parse, but latestblogid was already
				            	// set from the first titled item before any slot could be filled.
				            	if (bAllPicsSet) {
					            	Log.i(getClass().getSimpleName(), "All Pics have been set so return");
									return;
				            	}
			            	}
			            }
		        	}
		        	currentItem = null;
		        	
		          } 
		          break;
		        case XmlPullParser.TEXT:
		          if (lastName != null && currentItem != null && !parser.isWhitespace()) {
		            currentItem.put(lastName, parser.getText());
		          }
		          if (currentItem == null && userList.get(lastName) == null) {
		        	try {
		        	  if (!parser.isWhitespace()) {
		        	    userList.put(lastName, parser.getText());
		        	  }
		        	} catch (Exception ex) {
		        	  ex.printStackTrace();
		        	}
		          }
		          break;
		      }
		      eventType = parser.next();
		      lastName = name;  
		    }
	  }
	}
	
	@Override
    public void onStart() {
      // The screen name sent is the app name resource, the same title onPageSelected puts on the
      // action bar.
      super.onStart();
      // Send a screen view when the Activity is displayed to the user.
      myTracker.sendView(getResources().getString(R.string.app_name));
    }
	
	/**
	 * Called by the pull-to-refresh layout. The grid is disabled until setFeedItems re-enables it,
	 * so taps do not land while the category arrays are being replaced.
	 */
	@Override
	public void onRefreshStarted(View view) {
	   loadingBar.setVisibility(View.VISIBLE);
       itemsListView.setEnabled(false);
       
	   new DownloadRSSTask(this).execute(mURL_XML_Cats);
	}
	   
	
	/**
	 * Starts a download from code rather than from a pull gesture, and also shows the
	 * pull-to-refresh header. Any exception in the view work is logged, so the download still
	 * starts. It touches views, so callers on other threads post it to the main thread.
	 */
	public void refresh() {
		try {
			if (getView() != null) {
				PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(true);
			}
	        loadingBar.setVisibility(View.VISIBLE);
	        itemsListView.setEnabled(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    
		// Create DownloadRSSTask to download RSS feed in the background
	    new DownloadRSSTask(this).execute(mURL_XML_Cats);
	}
	
   /**
    * Downloads and caches the categories feed, then the blogs feed, and parses both. Any failure
    * along the way leaves the result null, which setFeedItems treats as a network error. If the
    * blogs download fails, categories.xml has already been rewritten, yet the error path still
    * runs; the next startup will read the new file.
    */
   public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
    	private CategoriesFragment fragment;

		public DownloadRSSTask(CategoriesFragment fragment) {
			this.fragment = fragment;
		}

		protected List<Map<String, String>> doInBackground(String... urls) {
			// Only the first URL argument is used.
			String rssURL = urls[0];
		    String strFeedStrCats = "";
		    String strFeedStrBlogs = "";
		    List<Map<String, String>> items = null;
		    InputStream inStream = null;
		    FileOutputStream outputStream = null;

			try {
				URL url = new URL(rssURL);
				
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inStream));
				String str;

				while ((str = in.readLine()) != null) {
					// Appending '\n' keeps the saved file line for line like the server's reply.
					strFeedStrCats += str + '\n';
				}
				in.close();

				// MODE_PRIVATE replaces any earlier cache file rather than appending to it.
				outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				outputStream.write(strFeedStrCats.getBytes());
				outputStream.close();
				
				// Now let's get the blogs just to see if we have pictures for them.
				rssURL = mURL_XML_Blogs;
				
				url = new URL(rssURL);
				con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

				while ((str = reader.readLine()) != null) {
					strFeedStrBlogs += str + '\n';
				}
				reader.close();
				
				outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
				outputStream.write(strFeedStrBlogs.getBytes());
				outputStream.close();
				
				// Parsing waits until both files are written, so setCategoryPictures, called later
				// from onPostExecute, reads the blogs.xml saved just now.
				items = parseXML(strFeedStrCats);
				
				// Now parse the blogs rss feed as well
				BlogsFragment blogsFragment = new BlogsFragment(false);
				blogsFragment.parseXML(strFeedStrBlogs, getActivity());
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
			    // Closes the last input stream opened, covering an exception thrown before the
			    // reader that owns it was closed.
			    if(inStream != null) {
			        try {
			            inStream.close();
			        } catch (IOException ignore) {}
			    }
			    if (outputStream != null) {
			    	try {
			    		outputStream.close();
			    	} catch (IOException ignore) {}
			    }
			}
			
			return items;
		}
		   
		/**
		 * Runs on the main thread and passes the result to the fragment given to the constructor.
		 */
		protected void onPostExecute(List<Map<String, String>> items) {
			fragment.setFeedItems(items);
		}
    }
    
    /**
     * A non-null list, even an empty one, replaces all three FeedAccount arrays; for example, two
     * items give arrays of length 2. Fresh picture arrays start as nulls, so pictures are taken
     * again from blogs.xml. A null list leaves the old arrays in place and shows an error dialog,
     * but only while the fragment is attached to an activity.
     */
    public void setFeedItems(List<Map<String, String>> items) {
    	if (items != null) {
    		int numItems = items.size();
    		
    		FeedAccount.getInstance().setItemIDArray(new String[numItems]);
    		FeedAccount.getInstance().setTitleArray(new String[numItems]);
    		FeedAccount.getInstance().setPicArray(new String[numItems]);
    		
    		for (int i = 0; i < numItems; i++) {
    	      Map<String, String> item = items.get(i);
    	      
    	      FeedAccount.getInstance().getItemIDArray()[i] = item.get("categoryid");
    	      FeedAccount.getInstance().getTitleArray()[i] = item.get("category");
    		}
    		
    		// Must follow the array setup, because it indexes the arrays just created; its
    		// failures are logged so the grid is still bound.
    		try {
    			setCategoryPictures();
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		
    		if (getView() != null) {
    			// A new adapter is built on every update, because each one reads the FeedAccount
    			// arrays only once, in its constructor.
    			CategoriesRowAdapter adapter = new CategoriesRowAdapter(getActivity());
    			GridView list = (GridView) getView().findViewById(R.id.gridView);
    			list.setAdapter(adapter);
    			list.setOnItemClickListener(this);
    			// On success, the grid disabled by a refresh is enabled again here.
    			if(itemsListView != null) {
    				itemsListView.setAdapter(adapter);
    				itemsListView.setOnItemClickListener(this);
    				itemsListView.setEnabled(true);
    			}
    		}
    		
    		if (loadingBar != null) {
    			// Hides the loading bar that refresh or onRefreshStarted made visible.
    			loadingBar.setVisibility(ProgressBar.INVISIBLE);
    		}
    		if (getView() != null) {
    			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
    			// Ends the pull-to-refresh animation, whether the refresh started from a gesture
    			// or from refresh().
    			mPullToRefreshLayout.setRefreshComplete();
	        }
    	} else if (getActivity() != null) {
    		String error = "Network Error";
    		String message = "Failed to connect to network. Please try again later.";

    		new AlertDialog.Builder(getActivity())
		        .setTitle(error)
		        .setMessage(message)
		        .setPositiveButton("OK", null)
		        .show();
    		// On failure, the loading bar is hidden and the grid re-enabled as well, so the user
    		// can try again with a new pull.
    		loadingBar.setVisibility(ProgressBar.INVISIBLE);
    		itemsListView.setEnabled(true);
    		if (getView() != null) {
    			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
    			mPullToRefreshLayout.setRefreshComplete();
	        }
    		
			// This binds the grid even on failure so any earlier category arrays stay visible,
			// while the fragment has its view.
			if (getView() != null) {
				CategoriesRowAdapter adapter = new CategoriesRowAdapter(getActivity());
				GridView list = (GridView) getView().findViewById(R.id.gridView);
				list.setAdapter(adapter);
				list.setOnItemClickListener(this);
			}
    	}
    }
    
    /**
     * Shows one cell per category title, with a picture when the matching slot of the picture
     * array is filled. It keeps the title and picture arrays that FeedAccount returned when it was
     * built.
     */
    public class CategoriesRowAdapter extends BaseAdapter { 
        private String[] titleArray;
        private String[] imageURLArray;
        private Activity activity;
        
        public CategoriesRowAdapter(Activity a) {
            activity = a;
            titleArray = FeedAccount.getInstance().getTitleArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();

            // The inflater field belongs to the fragment and is shared by all adapters; it is
            // replaced only when it is missing or tied to another context.
            if (inflater == null || inflater.getContext() != activity)
                inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        }

        public int getCount() { 
            // With no titles loaded, the grid still reports one cell.
            return titleArray == null ? 1 : titleArray.length;
        }

        public Object getItem(int position) { 
            return position;
        }

        public long getItemId(int position) { 
            return position;
        }

        /**
         * A fresh cell is inflated on every call and convertView is never reused, so each call
         * starts its own image download. Errors are logged and whatever view exists so far is
         * returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) { 
            View v = null; 
            try { 
                 v = inflater.inflate(R.layout.categories_item, null);  
                 TextView title = (TextView)v.findViewById(R.id.titleTextView); 

                 title.setText(titleArray[position]); 
                 
                 String strImage = imageURLArray[position];
                 if (strImage != null && !strImage.equalsIgnoreCase("")) {
                	 // The spinner is found through the thumbnail's parent, so the layout must
                	 // keep the two as siblings; it is shown only when there is an image to fetch.
                	 View parentView = (View) v.findViewById(R.id.thumbImageView).getParent();
                	 
                     if (parentView != null) {
	                	 final ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
	                     if (spinner != null) {
	                    	 spinner.setVisibility(View.VISIBLE);
	                     }
                     }
                	 
	                 ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
	                 DownloadImageTask downloadImage = new  DownloadImageTask(thumbImageView);
	                 downloadImage.execute(strImage);
                 }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
         
             return v;

        }  
    } 

	/**
	 * Stores the tapped position as FeedAccount's selection index, then opens BlogsActivity.
	 * Nothing happens while the id array is null or empty, including the one placeholder cell
	 * shown when there are no titles.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(FeedAccount.getInstance().getItemIDArray() != null &&  FeedAccount.getInstance().getItemIDArray().length != 0) {
		    Log.v(getClass().getSimpleName(), "Category ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
		    Log.v(getClass().getSimpleName(), "Category: " + FeedAccount.getInstance().getTitleArray()[position]);
		    FeedAccount.getInstance().setSelectionIndex(position);
		    startActivity(new Intent(getActivity(), BlogsActivity.class));
		}
	}
	
	/**
	 * Does nothing until onCreateView has found the grid.
	 */
	public void scrollToTop() {
		if(itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Asks the server for its newest blog id and starts a refresh when that id is higher than
	 * latestblogid. The lines of the reply are joined without separators, so the text must be the
	 * bare number: "1234" against a stored 1200 posts refresh(). If the download fails, or the
	 * text is not an integer, parseInt throws, the outer catch logs it, and nothing else happens.
	 */
	public class CheckForNewItems extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			try {
				Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");
				String rssURL = urls[0];
				String strFeedStr = "";

				InputStream inStream = null;

				try {
					URL url = new URL(rssURL);
					
					URLConnection con = url.openConnection();
					con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					inStream = con.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							inStream));
					String str;

					while ((str = in.readLine()) != null) {
						strFeedStr += str;
					}
					in.close();
					
					Log.i(getClass().getSimpleName(), "Latest Blog ID: " + strFeedStr);
					Log.i(getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
				    if(inStream != null) {
				        try {
				            inStream.close();
				        } catch (IOException ignore) {}
				    }
				}
				
				int iServerBlogID = Integer.parseInt(strFeedStr);
				
				if (!Float.isNaN(iServerBlogID)) {
					if (iServerBlogID > latestblogid) {
						// refresh changes views, so it is posted to the main thread rather than
						// called from this background thread.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						Runnable myRunnable = new Runnable() {
		                    public void run() {
		                    	Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
								refresh();
		                    }
		                };
						mainHandler.post(myRunnable);
					} else {
						Log.i(getClass().getSimpleName(), "We already have the most recent items");
					}
				} else {
					Log.i(getClass().getSimpleName(), "Not valid value from the server.");
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return null;
		}
	}
	
	/**
	 * Puts an AdMob or Millennial Media banner into the admob layout, or removes it, based on the
	 * AdPublisherID preference. The background step only posts showBanner to the main thread,
	 * since the work creates and attaches views.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
		/**
		 * Widths and heights in dp for the leaderboard, medium and standard banner sizes; they are
		 * converted to pixels before layout.
		 */
		private static final int IAB_LEADERBOARD_WIDTH = 728;
	    private static final int IAB_LEADERBOARD_HEIGHT = 90;
	    private static final int MED_BANNER_HEIGHT = 60;
	    private static final int MED_BANNER_WIDTH = 480;
	    private static final int BANNER_AD_HEIGHT = 50;
	    private static final int BANNER_AD_WIDTH = 320;

	  protected String doInBackground(String... args) {
		  // Run this thread on the UI thread so that it CAN update the UI.
		  Handler mainHandler = new Handler(Looper.getMainLooper());
		  Runnable myRunnable = new Runnable() {
	            public void run() 
	            {
	          	   showBanner();
	            }
	        };
		  mainHandler.post(myRunnable);    
		  
		  return null;
	  } // end doInBackground()
	  
	  @SuppressLint("CutPasteId")
	  private void showBanner() {
	      // The fragment may have left before this ran; it then has no banner to show.
	      if (getActivity() == null)
	      	return;
	      // The publisher id comes from default shared preferences and is empty when it was never
	      // set.
	      String sZoneID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("AdPublisherID", "");
	      RelativeLayout layout = null;
	      
	      try {
		      // When the bOverrideAd resource is "Y", only a "0" or empty id has an effect, by
		      // removing the banner; any other id leaves the current banner as it is.
		      if (!getResources().getString(R.string.bOverrideAd).equals("Y")) {
		    	  // A "0" or empty id clears the layout and drops both ad views and the refresh
		    	  // handler.
		    	  if (sZoneID.equals("0") || sZoneID.equals("")) {
				  	    Log.i(getClass().getSimpleName(), "Remove Banner");
				  	    layout = (RelativeLayout) getView().findViewById(R.id.admob);
				  	    layout.removeAllViews();
				  	    sCurrentPubID = sZoneID;
				  	    adView = null;
				  	    adViewMM = null;
				  	    setMmHandler(null);
			   } else if (!sZoneID.equalsIgnoreCase(sCurrentPubID)) {
			      Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
			      layout = (RelativeLayout) getView().findViewById(R.id.admob);
		          layout.removeAllViews();
		          
		          if (sZoneID.startsWith("mm")) {
		              Log.i(getClass().getSimpleName(), "Load Millennial Media");
		              sCurrentPubID = sZoneID;
		              adViewMM = new MMAdView(getActivity());
		              // The "mm" prefix picks Millennial Media and is stripped for the ad id; for
		              // example, "mm12345" gives "12345".
		              String sZoneIDalt = sZoneID.replace("mm","");
		              adViewMM.setApid(sZoneIDalt);
		              adViewMM.setId(MMSDK.getDefaultAdId());
		              
		              int placementWidth = BANNER_AD_WIDTH;
		              int placementHeight = BANNER_AD_HEIGHT;
		              
		              // Picks the largest size that fits the screen width. At density 1.5 on a
		              // 1280 px wide screen, 728 dp is 1092 px, so the leaderboard fits. At
		              // density 3.0 on a 1080 px screen, neither 2184 px nor 1440 px fits, so
		              // 320x50 stays.
		              if (canFit(IAB_LEADERBOARD_WIDTH)) {
		            	  placementWidth = IAB_LEADERBOARD_WIDTH;
		            	  placementHeight = IAB_LEADERBOARD_HEIGHT;
		              } else if (canFit(MED_BANNER_WIDTH)) {
		            	  placementWidth = MED_BANNER_WIDTH;
		            	  placementHeight = MED_BANNER_HEIGHT;
		              } 
		              
		              // The ad view is given the size in dp, while the layout params below get the
		              // size converted to pixels.
		              adViewMM.setWidth(placementWidth);
		              adViewMM.setHeight(placementHeight);
		              
		              Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
			            
		              placementWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		              placementHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
			          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(placementWidth, placementHeight);
			          layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			          layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			          
			          layout.addView(adViewMM, layoutParams);
			            
			          // Set the meta data to target the ads.
			          Map<String, String> metaData = new HashMap<String, String>();
			          metaData.put("keywords", getResources().getString(R.string.description));
			          MMRequest request = new MMRequest();
			          request.setMetaValues(metaData);
			          adViewMM.setMMRequest(request);
			            
			          // The listener gets the pixel height and the layout that holds the ad.
			          adViewMM.setListener(new AdListener(layout, placementHeight));
			          adViewMM.getAd();
			            
			            if (adViewMM != null) {
			              // The refresh handler wraps the new view and is stored so getMmHandler
			              // can reach it; adView is cleared so only one ad view is referenced.
			              setMmHandler(new RefreshHandler(adViewMM));
			            }
			            adView = null;
		            } else {
		              Log.i(getClass().getSimpleName(), "Load AdMob");
		              sCurrentPubID = sZoneID;
		              // The AdMob path uses a smart banner that spans the full width and clears
		              // the Millennial Media view and its handler.
		              adView = new AdView(getActivity());
		              adView.setAdUnitId(sZoneID);
		              adView.setAdSize(AdSize.SMART_BANNER);
		              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		              layout.addView(adView,params);
		              adView.loadAd(new AdRequest.Builder().build());
		              adViewMM = null;
		              setMmHandler(null);
		            }
		          }
		      } else if (sZoneID.equals("0") || sZoneID.equals("")) {
		  		  Log.i(getClass().getSimpleName(), "Remove Banner");
		  		  layout = (RelativeLayout) getView().findViewById(R.id.admob);
		  		  layout.removeAllViews();
		  		  sCurrentPubID = sZoneID;
		  		  adView = null;
		  		  adViewMM = null;
		  		  setMmHandler(null);
		    }
	      } catch (Exception ex) {
	        ex.printStackTrace();
	      }
	  } // end showBanner()
	  
	  /**
	   * Converts the dp width to pixels for the current density and compares it with the screen
	   * width; equal widths count as fitting.
	   */
	  protected boolean canFit(int adWidth) {
	    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    return metrics.widthPixels >= width;
	  }
	} // end inner class LoadBannerTask
	
	/**
	 * Returns the handler for the Millennial Media banner, or null when another network or no
	 * banner is shown.
	 */
	public RefreshHandler getMmHandler() {
		return mmHandler;
	}

	public void setMmHandler(RefreshHandler handler) {
		this.mmHandler = handler;
	}
	
	/**
	 * The constructor argument is not kept; the task works on the enclosing fragment. Parsing runs
	 * in the background, and all view work and follow-up requests are posted to the main thread.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		public LoadCachedFilesTask(CategoriesFragment categoriesFragment) {
		}

		  protected String doInBackground(String... strings) {
		      StringBuffer filebuffer = new StringBuffer();
		      String strFeedStr = "";
			  try {
				File cacheFile = getActivity().getFileStreamPath(cacheFilename);
				if(cacheFile.exists()) {
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
					String inputString;
					
					while ((inputString = inputReader.readLine()) != null) {
							filebuffer.append(inputString + '\n');
					}
					inputReader.close();
					strFeedStr = filebuffer.toString();
					
					// Parsed off the main thread; the list is final so the posted runnable can use
					// it.
					final List<Map<String, String>> items = parseXML(strFeedStr);
					
					// Run this thread on the UI thread so that it CAN update the UI.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
			            public void run() 
			            {
			            	// setFeedItems runs first so that latestblogid is read from the cached
			            	// blogs.xml before CheckForNewItems compares it with the server; if
			            	// that file gives no id, the value stays 0 and a positive server id
			            	// forces a refresh.
			            	if (items != null) {
			            		setFeedItems(items);
			            	}
			            
				            try {
								// get the package info of this application
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								//get the version code
								int versionNumber = pInfo.versionCode;
								Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(versionNumber));
								
								// For example, a stored "5" with versionCode 6 refreshes and
								// stores "6"; a stored "6" only asks the server for its latest id,
								// and an empty value refreshes and stores the current code.
								boolean bRefresh = false;
								
								// Need to check the preference of the stored app version
							    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
							    String strPrefCurrentVers = preferences.getString("PREF_CURRENT_VERSION", "");
							    Log.i(getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + strPrefCurrentVers);
							    if (strPrefCurrentVers.equalsIgnoreCase("")) {
							    	// this is the first time PREF_CURRENT_VERSION is set so initialize it and update the preferences.
							    	bRefresh = true;
							    } else {
								    int iCurrent = Integer.parseInt(strPrefCurrentVers);
								    if (iCurrent < versionNumber) {
										bRefresh = true;
								    }
							    }
							    
							    // When the version check finds the cache may be stale, a full
							    // download replaces it; otherwise CheckForNewItems asks the server
							    // for its newest id.
							    if (bRefresh) {
								    Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");
								    refresh();
								    
						    	    SharedPreferences.Editor edit = preferences.edit();
						    	    edit.putString("PREF_CURRENT_VERSION", String.valueOf(versionNumber));
						    	    edit.commit();
						        } else {
						        	// Check our latest blog ID with the server to see if there are new items on server.
									new CheckForNewItems().execute(mURL_XML_LatestID);
							    }
					 	   } catch (PackageManager.NameNotFoundException e) {
					 	   }
			            }
			        };
			        mainHandler.post(myRunnable);
				} else {
					// With no cache there is nothing to show, so a full download is posted
					// straight away.
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist: " + cacheFilename + ".  Refresh!");
					// Run this thread on the UI thread so that it CAN update the UI.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
	                    public void run() {
	                    	Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
							refresh();
	                    }
	                };
					mainHandler.post(myRunnable);   
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// refresh touches views, so it is posted to the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
			
		    return null;
		  } // end doInBackground()
	}
}
