/*
 * Shows the photo albums of one feed account in a pull-to-refresh list and keeps the album data in
 * the FeedAccount singleton. On view creation it fills FeedAccount from resources and preferences,
 * shows a header image saved by an earlier run, and loads the album list from cached XML files on
 * a background task. Selecting the page or pulling the list starts network tasks that check
 * whether the list or the header is stale and download fresh XML, writing it to internal storage
 * before parsing. An optional Instagram feed becomes one extra album appended after the sorted
 * gallery albums. Each album load ends in setAlbums on the main thread, and the listLoaded flag
 * decides whether a failed download shows an error dialog.
 */
package com.lorrolor.photo;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PhotoGalleryFragment extends SherlockFragment
					  implements AdapterView.OnItemClickListener, OnRefreshListener {
	
	private ListView photoListView;
	private ProgressBar loadingBar;
	private ImageView logoImageView;
	/**
	 * Static, so it outlives this fragment: the first PhotoGalleryRowAdapter created fills it from
	 * its activity, and every later adapter reuses that instance.
	 */
	private static LayoutInflater inflater = null;
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;
	private static final String cacheFilename = "gallery.xml";
	private static final String instagramCacheFilename = "instagram_gallery.xml";
	/**
	 * Used for both the connect and the read timeout of every download here, converted to 20000
	 * milliseconds.
	 */
	private static final int timeoutSeconds = 20;
	
	/**
	 * True once albums are on screen from the cache or a download; setAlbums shows the network
	 * error dialog only while it is false, so a failed refresh over a cached list stays silent.
	 */
	private boolean listLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The account fields come from string resources and must be set before any task asks
		// FeedAccount for feed URLs.
		FeedAccount.getInstance().setAID(getResources().getString(R.string.aid));
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sInstagram = preferences.getString("OWNER_INSTAGRAM", "");
		Log.v(this.getClass().getSimpleName(), "Instagram: "+sInstagram);
		// Read again in onPageSelected, so a handle saved to preferences later is picked up when
		// the page is shown again.
		FeedAccount.getInstance().setInstagram(sInstagram);
		
		String storedLastUpdate = preferences.getString("lastUpdate", null);
		Log.v(this.getClass().getSimpleName(), "storedLastUpdate: " + storedLastUpdate);
		// The saved value is null when nothing was stored yet; it is handed over with no Context,
		// unlike the call in parseXML, which passes one.
		FeedAccount.getInstance().setLastUpdate(storedLastUpdate, null);
		
		// Points FeedAccount at a "cache" folder under the app's private files directory.
		FeedAccount.getInstance().setSaveFileDir(getActivity().getFilesDir().getAbsolutePath() + File.separator + "cache");
		Log.v(this.getClass().getSimpleName(), "Save File Dir:  " + getActivity().getFilesDir().getAbsolutePath() + File.separator + "cache");

		View rootView = inflater.inflate(R.layout.photo_gallery,
				container, false);

		loadingBar = (ProgressBar)rootView.findViewById(R.id.listProgressBar);
		photoListView = (ListView)rootView.findViewById(R.id.listView);
		logoImageView = (ImageView)rootView.findViewById(R.id.logoImageView);
		
		PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);
		
		// Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this.getActivity())
                // Mark All Children as pullable
                .allChildrenArePullable()
                // Set the OnRefreshListener
                .listener(this)
                // Finally commit the setup to our PullToRefreshLayout
                .options(Options.create().noMinimize().build())
                .setup(mPullToRefreshLayout);
        
		// getFileStreamPath names the same private file that openFileInput opens below, so the
		// exists check guards that read.
		File headerImageFile = this.getActivity().getFileStreamPath("photos_header.jpg");
		
		if(headerImageFile.exists())
		{
			//File exists, load the file as a bitmap
			Bitmap headerBitmap = null;
			FileInputStream fis = null;
			try {
				fis = getActivity().openFileInput("photos_header.jpg");
				// The header is written by the RefreshHeaderTask download delegate, so on a first
				// run the file is absent and the logo keeps its layout image.
				headerBitmap = BitmapFactory.decodeStream(fis);
				if(logoImageView != null)
				{
					logoImageView.setImageBitmap(headerBitmap);
				}
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The tracker must be created here because onStart, which runs after onCreateView, uses
		// myTracker directly.
		mGaInstance = GoogleAnalytics.getInstance(getActivity());

	    // Use the GoogleAnalytics singleton to get a Tracker.
	    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		
		//Load the previously cached albums list
        new LoadCachedFilesTask(this).execute();
		
		return rootView;
	}
	
	/**
	 * Called from outside the fragment when its page becomes visible; it checks the header and the
	 * album list for staleness on each selection rather than only once.
	 */
	public void onPageSelected()
	{
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		getActivity().getActionBar().setTitle(getResources().getString(R.string.tabPhotos));
		
		//Show the header spinner
		if(getView() != null)
		{
			// The header spinner is found through the logo's parent, so it must be a sibling of
			// logoImageView in the layout.
			View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
			if(parentView != null)
			{
				ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
		    	if(spinner != null)
		    	{
		    		spinner.setVisibility(View.VISIBLE);
		    	}
			}
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sInstagram = preferences.getString("OWNER_INSTAGRAM", "");
		Log.v(this.getClass().getSimpleName(), "Instagram: "+sInstagram);
		FeedAccount.getInstance().setInstagram(sInstagram);
		
		// The two tasks run independently; the header task hides the spinner shown above when it
		// finishes, and the refresh check may start DownloadAlbumsTask.
		new RefreshHeaderTask(this).execute();
		new RefreshIfNeededTask(this).execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Send a screen view to Google Analytics
	    myTracker.sendView(getResources().getString(R.string.app_name));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Loads the album list from the two cache files. The gallery cache must exist; the Instagram
	 * cache adds its album when it exists too.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String>
	{

		/**
		 * The fragment argument is not kept; the task reaches the fragment through the enclosing
		 * instance.
		 */
		public LoadCachedFilesTask(PhotoGalleryFragment fragment) {
			
		}

		@Override
		protected String doInBackground(String... arg0) {
			try
			{
				// A missing cache file throws FileNotFoundException here, which leaves listLoaded
				// false so a later failed download still shows the error dialog.
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));           
		        String inputString;
		        StringBuffer stringBuffer = new StringBuffer();                                
		        while ((inputString = inputReader.readLine()) != null) {
		            // The newline is re-added per line because readLine strips it; the XML parser
		            // does not need it, but it keeps the text as stored.
		            stringBuffer.append(inputString + "\n");
		        }
		        inputReader.close();
				
				//Set the albums from the Feed
				final List<Album> albums = parseXML(getActivity(), stringBuffer.toString(), false);
				
				// The Instagram cache is written only for an owner with a handle, so it may be missing.
				if(getActivity().getFileStreamPath(instagramCacheFilename).exists())
				{
					inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(instagramCacheFilename)));           
			        stringBuffer = new StringBuffer();                                
			        while ((inputString = inputReader.readLine()) != null) {
			            stringBuffer.append(inputString + "\n");
			        }
			        inputReader.close();
					
					//Set the Instagram album from the Feed
					final Album instagramAlbum = parseInstagramXML(stringBuffer.toString());
					if(instagramAlbum != null)
					{
						albums.add(instagramAlbum);
					}
				}
				
				// Set on this background thread before setAlbums runs on the main thread.
				listLoaded = true;
				
				if(albums == null)
				{
					listLoaded = false;
					throw new Exception();
				}
								
				// The Handler bound to the main looper moves setAlbums onto the UI thread, since
				// it touches views.
				Handler mainHandler = new Handler(Looper.getMainLooper());
		    
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						setAlbums(albums);
					}
				};
				mainHandler.post(myRunnable);
				
			}
			catch(FileNotFoundException e)
			{
				Log.v(this.getClass().getSimpleName(), "File Not Available.");
				listLoaded = false;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				listLoaded = false;
			}
			return null;
		}
		
	}
	
	/**
	 * Builds albums from the gallery feed: each ALBUM element becomes an Album from its
	 * attributes, each PIC element inside it becomes a Photo whose attributes give dir, id, url
	 * and time and whose text is the title. An ALBUM or PIC start tag is ignored while one is
	 * already open, so nested duplicates do not replace the open object. With online true it also
	 * records the current time as the last update.
	 */
	private List<Album> parseXML(Context context, String feedStr, boolean online) throws XmlPullParserException,IOException {
		List<Album> albumsList = new ArrayList<Album>();
        int eventType = -1;
        Album currentAlbum = null;
        Album.Photo currentPic = null;
        
        // Obtain a new instance of a XML Pull Parser
        XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        
        // Set the parser-namespace feature flag to false
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // Specify the parser input as the feed string
        parser.setInput(new StringReader(feedStr));
        
        eventType = parser.getEventType();
        String name = "";
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	
        	// Text events have no name, so name keeps the last tag name seen; text inside a PIC is
        	// therefore matched as "PIC".
        	if(parser.getName() != null)
        		name = parser.getName();
        	
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                // getAttributeValue(null, attrib) looks the attribute up by its plain name, which
                // works because namespace processing is off.
                if (name.equalsIgnoreCase("ALBUM") && currentAlbum == null) {
                    currentAlbum = new Album();                    
                    // Loop through all album attributes
                    for (int i = 0;i < parser.getAttributeCount();i++) {
                    	String attrib = parser.getAttributeName(i);
                        if (attrib.equalsIgnoreCase("albumid")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentAlbum.albumID = value;
                        }
                    	else if (attrib.equalsIgnoreCase("albumname")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentAlbum.albumName = value;
                        }
                        else if (attrib.equalsIgnoreCase("description")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentAlbum.albumDesc = value;
                        }
                        else if (attrib.equalsIgnoreCase("datetime")) {
                        	String value = parser.getAttributeValue(null, attrib);
                            currentAlbum.albumDateTime = value;
                        }
                        else if (attrib.equalsIgnoreCase("defaultpictureid")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentAlbum.albumDefaultImageID = value;                        	
                        }                            
                    }
                } else if (name.equalsIgnoreCase("PIC") && currentPic == null) {
                	currentPic = new Album.Photo();
                    // Loop through all picture attributes
                    for (int i = 0;i < parser.getAttributeCount();i++) {
                    	String attrib = parser.getAttributeName(i);
                        if (attrib.equalsIgnoreCase("dir")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentPic.photoDir = value;
                        }
                        else if (attrib.equalsIgnoreCase("pictureid")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentPic.photoID = value;
                        }
                        else if (attrib.equalsIgnoreCase("url")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentPic.photoURL = value;
                        }
                        else if (attrib.equalsIgnoreCase("datetime")) {
                        	String value = parser.getAttributeValue(null, attrib);
                        	currentPic.photoDateTime = value;
                        }
                    }
                }
                break;
            case XmlPullParser.TEXT:
                // The currentPic check matters because name stays "PIC" after a closing PIC tag;
                // whitespace between two PIC elements would otherwise be written into a finished
                // photo's title.
                if (name.equalsIgnoreCase("PIC") && currentPic != null) {
                	currentPic.photoTitle = parser.getText();
                }              
                break;
            case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("ALBUM") && currentAlbum != null) {
                    	// Photos are sorted by Album.Photo's own ordering once the album is
                    	// complete, before it is added.
                    	Collections.sort(currentAlbum.photoList);
                    	albumsList.add(currentAlbum);
                        currentAlbum = null;
                    } else if (name.equalsIgnoreCase("PIC") && currentPic != null) {
                    	// A PIC outside any ALBUM is dropped here, since there is no album to
                    	// receive it.
                    	if(currentAlbum!= null)currentAlbum.photoList.add(currentPic);
                    	currentPic = null;
                    }
                    
                    break;
            }
       
            eventType = parser.next();
        }
        
        if(online)
        {
	        //Record last update so we don't update from cache next time
			SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aa"); 
			// Non-lenient formatting with pattern month/day/year, 12-hour time with seconds and an
			// AM/PM marker; the string goes to FeedAccount as the last update.
			dateFormat.setLenient(false); 
			FeedAccount.getInstance().setLastUpdate(dateFormat.format(new Date()), context);
        }
		
		//Sort data
		Collections.sort(albumsList);
        
        return albumsList;
	}
	
	/**
	 * Builds one synthetic album from the Instagram feed: each item element becomes a photo
	 * flagged as Instagram, taking the first title text and first url text found while the item is
	 * open.
	 */
	private Album parseInstagramXML(String instagramFeedStr) throws XmlPullParserException, IOException {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Album currentAlbum = new Album();
        currentAlbum.albumName = "Instagram";
        currentAlbum.albumDesc = "Photos from @" + preferences.getString("OWNER_INSTAGRAM", "");
        // Integer.MAX_VALUE as the date string gives this album the largest numeric date value.
        currentAlbum.albumDateTime = String.valueOf(Integer.MAX_VALUE);
        // "0" matches the ID given to the photo built from the first item, since IDs are handed
        // out from zero below.
        currentAlbum.albumDefaultImageID = "0";
        
		Album.Photo currentPic = null;
		
		// Obtain a new instance of a XML Pull Parser
        XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        
        // Set the parser-namespace feature flag to false
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // Specify the parser input as the Instagram feed string
        parser.setInput(new StringReader(instagramFeedStr));
	
        int eventType = parser.getEventType();
        String name = "";
        
        // Counts finished items; for a feed with three items the photos get IDs "0", "1" and "2"
        // in feed order.
        int photoID = 0;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	
        	if(parser.getName() != null)
        		name = parser.getName();
        	
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                if (name.equalsIgnoreCase("item") && currentPic == null) {
                	currentPic = new Album.Photo();
                	currentPic.instagramPhoto = true;
                }
                break;
            case XmlPullParser.TEXT:
        	   //Check if we are currently parsing an item, look for title and url
        	   if ((name.equalsIgnoreCase("title")) && currentPic != null && currentPic.photoTitle == null) {
        		   currentPic.photoTitle = parser.getText();
        	   }
        	   else if ((name.equalsIgnoreCase("url")) && currentPic != null && currentPic.photoURL == null) {
        		   currentPic.photoURL = parser.getText();
        	   }
                break;
            case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("item") && currentPic != null) {
                    	// Concatenating with an empty string turns the counter into its decimal
                    	// text.
                    	currentPic.photoID = photoID + "";
                    	photoID++;
                    	currentAlbum.photoList.add(currentPic);
                    	
                        currentPic = null;
                    } 
                    
                    break;
            }
       
            eventType = parser.next();
        }        
		
		//Sort data
		Collections.sort(currentAlbum.photoList);
        
        return currentAlbum;
	}
	
	/**
	 * Manual refresh: puts the UI into its loading state and starts a download; the try only
	 * covers the view updates, so the download starts even if they fail.
	 */
	public void refresh()
	{
		try
		{
			if(getView() != null)
			{
				PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout)getView().findViewById(R.id.ptr_layout);
				// Shows the pull-to-refresh indicator as if the user had pulled; setAlbums clears
				// it with setRefreshComplete.
				mPullToRefreshLayout.setRefreshing(true);
			}
					
			listLoaded = false;
			
			loadingBar.setVisibility(View.VISIBLE);
			photoListView.setEnabled(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		new DownloadAlbumsTask(this).execute();
	}
	
	public void scrollToTop()
	{
		photoListView.smoothScrollToPosition(0);
	}

	/**
	 * Downloads the gallery feed and, when the owner has an Instagram handle, the Instagram feed,
	 * caching each to internal storage and returning the parsed albums to setAlbums.
	 */
	public class DownloadAlbumsTask extends AsyncTask<String, Void, List<Album>> {

		private PhotoGalleryFragment fragment;
		
		public DownloadAlbumsTask(PhotoGalleryFragment fragment)
		{
			this.fragment = fragment;
		}
		
		@Override
        protected List<Album> doInBackground(String... urls) {
			String feedURL = FeedAccount.getInstance().defaultAlbumXMLURL();
			String feedStr = "";
			InputStreamReader isr = null;
			// Stays null if anything fails before the gallery feed is parsed, which sends
			// setAlbums down its failure path.
			List<Album> albums = null;
			
			String instagramURL = FeedAccount.getInstance().defaultInstagramURL();
			String instagramFeedStr = "";
			
			try
			{
				URL url = new URL(feedURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				
				InputStream in =con.getInputStream();
				isr = new InputStreamReader(in);
				String line = "";
	        	BufferedReader reader = new BufferedReader(isr);
				// Lines are joined without separators, so the cached file differs from what
				// LoadCachedFilesTask would rebuild only in line breaks.
				while((line=reader.readLine())!=null)
				{
					feedStr += line;
				}
				reader.close();
				
				//Write xml file to internal storage
				FileOutputStream outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				outputStream.write(feedStr.getBytes());
				outputStream.close();
				
				//Parse XML file to set albums 
				albums = parseXML(getActivity(), feedStr, true);
				
				// An empty handle, as set from the preference default in onCreateView, skips the
				// Instagram download.
				if(FeedAccount.getInstance().getInstagram().equalsIgnoreCase(""))
				{
					//No Instagram.  Just return albums we have
					return albums;
				}
				
				//Get User's Recent IG Pictures if they exist
				isr = null;
				url = new URL(instagramURL);
				con = url.openConnection();
				con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				
				in =con.getInputStream();
				isr = new InputStreamReader(in);
				line = "";
				reader = new BufferedReader(isr);
				while((line=reader.readLine())!=null)
				{
					instagramFeedStr += line;
				}
				reader.close();
				
				//Write xml file to internal storage
				outputStream = getActivity().openFileOutput(instagramCacheFilename, Context.MODE_PRIVATE);
				outputStream.write(instagramFeedStr.getBytes());
				outputStream.close();
				
				//Parse XML file to set albums
				final Album instagramAlbum= parseInstagramXML(instagramFeedStr);
				// An Instagram album with no photos is not added, so the list shows no empty
				// Instagram row.
				if(instagramAlbum!=null)
				{
					Log.v(this.getClass().getSimpleName(), "Number of Photos on IG: "+instagramAlbum.photoList.size());
					if(instagramAlbum.photoList.size()>0)
					{
						albums.add(instagramAlbum);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// An HTTP error from the connection can surface as FileNotFoundException; either
				// way albums holds whatever was parsed so far.
				Log.v(this.getClass().getSimpleName(), "File Not Available.");
			}
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	    	{
	    		if(isr != null)
		        {
		        	try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
	    	}
			
			// If the Instagram step fails after the gallery parse, the gallery albums are still
			// returned and shown.
			return albums;
        }
		
		@Override
		protected void onPostExecute(List<Album> albums)
		{
			// Runs on the main thread, so setAlbums can change views directly.
			fragment.setAlbums(albums);
		}
	 }

	/**
	 * Applies a download or cache result on the main thread. A null list means failure: the
	 * spinners stop and an adapter is rebuilt over the albums already in FeedAccount, so earlier
	 * albums stay visible. A non-null list replaces FeedAccount's albums first, and the new
	 * adapter reads them from there.
	 */
	public void setAlbums(List<Album> albums) {

		if(albums == null)
		{
			// The view is gone when the download ends after it was destroyed; nothing is shown then.
			if(getView() == null)
				return;
			ListView listView = (ListView)getView().findViewById(R.id.listView);
			// The dialog appears only when nothing was loaded before, for example on a first start
			// with no cache and no network.
			if(!listLoaded)
			{
				String error = "Network Error";
				String message = "Failed to connect to network. Please try again later.";
				new AlertDialog.Builder(getActivity())
			    	.setTitle(error)
			    	.setMessage(message)
			    	.setPositiveButton("OK", null)
			    	.show();	
			}
			loadingBar.setVisibility(View.INVISIBLE);
			photoListView.setEnabled(true);
			
			PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout)getView().findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshComplete();
			
			// The adapter reads FeedAccount's albums, which are left unchanged on failure, so it
			// shows the previous list or the "no photos" row.
			PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		else
		{
			// Must come before the adapter is built, because the adapter's constructor takes its
			// list from FeedAccount.
			FeedAccount.getInstance().setAlbums(albums);
			
			PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());
			if (photoListView != null)
			{
				photoListView.setAdapter(adapter);
				photoListView.setOnItemClickListener(this);
				photoListView.setEnabled(true);
			}
			if (loadingBar != null)
				loadingBar.setVisibility(View.INVISIBLE);
			if(getView() != null)
			{
				PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout)getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshComplete();
			}
			listLoaded = true;
		}
	}
	
	/**
	 * Builds one row per album from the list held by FeedAccount when the adapter is created; a
	 * later setAlbums call needs a new adapter to show new data.
	 */
	public class PhotoGalleryRowAdapter extends BaseAdapter {
	    
	    private Activity activity;
	    private List<Album> albums;
	 
	    public PhotoGalleryRowAdapter(Activity activity) {
	        this.activity = activity;
	        this.albums = FeedAccount.getInstance().getAlbums();
	        
	        if (inflater == null)
	            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	 
	    @Override
	    public int getCount() {
	        // Returns 1 when the list is null or empty so the "no photos" row has a slot to appear in.
	        return (albums == null || albums.isEmpty()) ? 1 : albums.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        // Both the item and its ID are just the position; album data is looked up by index
	        // instead.
	        return position;
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	View v;
	    	// Rows alternate between two layouts by position parity, position 0 using
	    	// photo_gallery_row and position 1 the alt layout; convertView is not reused, so each
	    	// call inflates a new view.
	    	if(position%2==0)
				v = inflater.inflate(R.layout.photo_gallery_row, null);
			else
				v = inflater.inflate(R.layout.photo_gallery_row_alt, null);
	    	 
	    	if(albums == null || albums.size() == 0)
	    	{
	        	// With no albums the single row counted by getCount is replaced by the "no photos"
	        	// layout.
	        	v = inflater.inflate(R.layout.no_photos_listing_row, null);
	    	}
	    	else
	    	{
		        //Get Current Album
		        Album album = albums.get(position);
		              
		        TextView title = (TextView)v.findViewById(R.id.titleTextView);
		        title.setText(album.albumName);
		        TextView desc = (TextView)v.findViewById(R.id.descTextView);
		        desc.setText(album.albumDesc);
		        
		        // Albums with no photos keep the thumbnail from the row layout, since there is no
		        // default photo to download.
		        if(!album.photoList.isEmpty())
		        {
			        //Thumbnail
			        ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
			
			        //If we have image, get that URL
			        Album.Photo defaultPhoto = album.defaultPhoto();
			        if(defaultPhoto != null)
			        {
				        String photoURL = defaultPhoto.getThumbURL();
				        // Each call to getView starts a new background download for the thumbnail,
				        // including when a row scrolls back into view.
				        new DownloadImageTask(thumbImageView).execute(photoURL);
			        }
		        }
	        }
	        return v;
	    }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		// The index is set before the check because getCurrentAlbumPhotos reads the album at that
		// index.
		FeedAccount.getInstance().setCurrentAlbumIndex(position);
		// The "no photos" row has no album behind it, so it opens nothing.
		if(FeedAccount.getInstance().getCurrentAlbumPhotos() == null)
			return;
		
		Intent photoAlbumIntent = new Intent(getActivity(), 
				PhotoAlbumActivity.class);
		startActivity(photoAlbumIntent);
		
	}

	/**
	 * Called by the pull-to-refresh library when the user pulls; the library already shows its
	 * indicator, so unlike refresh it does not call setRefreshing.
	 */
	@Override
	public void onRefreshStarted(View view) {
		
		listLoaded = false;
		loadingBar.setVisibility(View.VISIBLE);
		photoListView.setEnabled(false);
		
		// listLoaded was cleared above, so if this download fails the error dialog appears even
		// over a list shown before.
		new DownloadAlbumsTask(this).execute();
		
		//Update Photos Header Image
		FeedAccount.setHeaderDate("");
		
			// The spinner is found through the activity's views, so this expects the logo to be in
			// the activity's current hierarchy.
			View parentView = (View)getActivity().findViewById(R.id.logoImageView).getParent();
			if(parentView != null)
			{
				ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
		    	if(spinner != null)
		    	{
		    		spinner.setVisibility(View.VISIBLE);
		    	}
		    }
		
		new RefreshHeaderTask(this).execute();
	}
	
	/**
	 * Decides whether a newer header image exists and returns its URL, or null when none is
	 * needed; onPostExecute downloads the image and saves it as the header file.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

		public RefreshHeaderTask(PhotoGalleryFragment photoGalleryFragment) {

		}

		@Override
        protected String doInBackground(String... urls) {

			Log.v(this.getClass().getSimpleName(), "Photos sHeaderDate: " + FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Photos sHeaderURL: " + FeedAccount.getHeaderURL());
			
			// Both stored values must be non-empty to skip the network; onRefreshStarted clears
			// the date so that a pull always fetches the header feed.
			if(!(FeedAccount.getHeaderDate().equalsIgnoreCase("")) && !(FeedAccount.getHeaderURL().equalsIgnoreCase("")))
			{
				//use stored values to check header
				Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
				try
				{
					if(FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate()))
					{
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						// The stored URL is reused without downloading the feed again.
						return FeedAccount.getHeaderURL();
					}
				}
				catch(ParseException e)
				{
					e.printStackTrace();
				}
				Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
				return null;
			}
			
			String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
			Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
			// Without a check URL there is nothing to fetch, and null hides the spinner in
			// onPostExecute.
			if(refreshCheckURL == null)
			{
				return null;
			}
			String feedStr = "";
			InputStreamReader isr = null;
			FileOutputStream outputStream = null;
			try
			{
				URL url = new URL(refreshCheckURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				InputStream in =con.getInputStream();
				isr = new InputStreamReader(in);
				String line = "";
	        	BufferedReader reader = new BufferedReader(isr);
				while((line=reader.readLine())!=null)
				{
					feedStr += line;
				}
				reader.close();
				
				//Write xml file to internal storage
				outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
				outputStream.write(feedStr.getBytes());
				outputStream.close();
				
				//Parse the header URL from the XML
				return parseHeaderURL(feedStr);
			}
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
				if(isr != null)
		        {
		        	try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
				if(outputStream != null)
				{
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
	        }
	        return null;
        }
		
		@Override
		protected void onPostExecute(String url)
		{
			// The fragment's view may be gone by the time the task ends, in which case nothing is
			// updated.
			if(getView() != null)
			{
				if(url == null)
				{
					View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
			        if(parentView != null)
			        {
			        	ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
				    	if(spinner != null)
				    	{
				    		spinner.setVisibility(View.INVISIBLE);
				    	}
			        }
					
				}
				else
				{
					// The delegate runs once the image is downloaded, saving it and then hiding
					// the spinner; only this path writes the file that onCreateView reads.
					new DownloadImageTask((ImageView)getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
			            
			            @Override
			            public void imageDownloadFinished(ImageView imgView, Bitmap img) {
			                File file = PhotoGalleryFragment.this.getActivity().getFileStreamPath("photos_header.jpg");
			                // The old file is deleted first so a failed compress below does not
			                // leave the previous header in place.
			                if(file.exists())file.delete();
			                FileOutputStream out = null;
			                try {
			                        out = getActivity().openFileOutput("photos_header.jpg", Context.MODE_PRIVATE);
			                    // Quality 100 keeps the most detail JPEG allows when re-encoding
			                    // the downloaded bitmap.
			                    img.compress(Bitmap.CompressFormat.JPEG, 100, out);
			                    out.flush();
			                } 
			                catch (Exception e) 
			                {
			                    e.printStackTrace();
			                } 
			                finally 
			                {         
			                    try 
			                    {
			                        if (out != null)
			                        {
			                            out.close();
			                        }
			                    } 
			                    catch (IOException e) 
			                    {
			                        e.printStackTrace();
			                    }
			                }
			                if(getView() != null)
					        {
				            	View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
					            if(parentView != null)
					            {
					            	ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
						        	if(spinner != null)
						        	{
						        		spinner.setVisibility(View.INVISIBLE);
						        	}
					            }
					        }
			            }
			        }).execute(url);
				}
	        }
	    }
		
		/**
		 * Scans the feed for a photosheader element: a lastupdate attribute that
		 * shouldUpdateHeader rejects ends the scan with null, otherwise the element's first
		 * non-whitespace text is returned as the header URL. Reaching the end without such text
		 * also gives null.
		 */
		private String parseHeaderURL(String feedStr) throws Exception
		{

			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");
			
	        int eventType = -1;
			
			// Obtain a new instance of a XML Pull Parser
	        XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = pullParserFactory.newPullParser();
	        
	        // Set the parser-namespace feature flag to false
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	
	        // Specify the parser input as the feed string
	        parser.setInput(new StringReader(feedStr));
	        
	        eventType = parser.getEventType();
	        String name = "";
	        
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	        	if(parser.getName() != null)
	        		name = parser.getName();
	        	
	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.START_TAG:
	               if(name.equalsIgnoreCase("photosheader")) 
	                {	
	                	// Loop through all header attributes
	                    for (int i = 0;i < parser.getAttributeCount();i++) 
	                    {
	                    	String attrib = parser.getAttributeName(i);
	                        if (attrib.equalsIgnoreCase("lastupdate")) 
	                        {
	                        	String value = parser.getAttributeValue(null, attrib);
	                        	// This runs at the start tag, before the element's text is read,
	                        	// so a header judged current returns null without reading the URL.
	                        	if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value))
		                		{
	                        		Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
		                        	return null;
		                		}
	                        }
	                    }
	                }
	                break;
	            case XmlPullParser.TEXT:
	                // isWhitespace skips whitespace-only text, which would otherwise be returned
	                // as a blank URL.
	                if (name.equalsIgnoreCase("photosheader") && !parser.isWhitespace()) {
	                	Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
	                	return parser.getText();
	                }            
	                break;
	            }
	       
	            eventType = parser.next();
	        }
	        Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
			return null;
		}
		
	}
	
	/**
	 * Asks the server whether the album list needs reloading and starts DownloadAlbumsTask when
	 * the answer is "1".
	 */
	public class RefreshIfNeededTask extends AsyncTask<String, Void, String> {

		private PhotoGalleryFragment fragment;
		
		public RefreshIfNeededTask(PhotoGalleryFragment fragment)
		{
			this.fragment = fragment;
		}
		
		@Override
        protected String doInBackground(String... urls) {
			Log.v(this.getClass().getSimpleName(), "PhotoGalleryFragment...RefreshIfNeededTask");
			String refreshCheckURL = FeedAccount.getInstance().refreshCheckURL();
			String feedStr = "";
			if(refreshCheckURL == null)
			{
				// With no check URL the result "1" forces a reload.
				return "1";
			}
			InputStreamReader isr = null;
			try
			{
				URL url = new URL(refreshCheckURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				InputStream in =con.getInputStream();
				isr = new InputStreamReader(in);
				String line = "";
			    BufferedReader reader = new BufferedReader(isr);
				while((line=reader.readLine())!=null)
				{
					// Lines are joined without separators, so a body of "1" followed by a line
					// break still reads as "1".
					feedStr += line;
				}
				reader.close();
			}
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
				if(isr != null)
		        {
		        	try {
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
	        }
			// On a failed request this is the empty string, or partial text, which does not match
			// "1", so no reload starts.
			return feedStr;
        }
		
		@Override
		protected void onPostExecute(String result)
		{
			//Reload albums when the check returns "1"
			if(result != null)
			{
				// Any other answer leaves the current list as it is; loadingBar is used without a
				// null check here, unlike photoListView.
				if(result.equalsIgnoreCase("1"))
				{
					loadingBar.setVisibility(View.VISIBLE);
					if(photoListView != null)
					{
						photoListView.setEnabled(false);
					}
					new DownloadAlbumsTask(fragment).execute();
				}
			}
		}		
	}
}
