/*
 * Shows a list of music tracks for one source: a SoundCloud user, a BlogTalkRadio RSS show, a
 * music RSS feed, or a second music feed for a second tab. The source is chosen from shared
 * preferences and string resources. The chosen type and URL are written into the shared
 * FeedAccount singleton, which also caches downloaded lists, so reloadData either redraws from the
 * cache or starts background tasks whose results come back through setTrackItems or setFeedItems
 * as a MusicListingRowAdapter. Separately, RefreshHeaderTask checks for a header image, stores it
 * as the private file feed_header_music.jpg and switches between the large and regular header.
 * Refreshing clears the cached list first so reloadData downloads again, and tapping a row points
 * FeedAccount back at this tab's feed before starting MusicPlayerActivity.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.soundcloud.api.Token;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * Serves as its own list item click listener and its own pull-to-refresh listener, so both row
 * taps and pull gestures come back to methods of this fragment.
 */
public class MusicListingFragment extends SherlockFragment implements AdapterView.OnItemClickListener, OnRefreshListener {

  public MusicListingFragment() {
    // Required empty public constructor
  }
  
  /**
   * Static, so one measured height is shared by every instance. -1 means it has not been measured
   * yet; the SoundCloud avatar callback in setTrackItems fills it the first time it sees a
   * positive value.
   */
  private static int feedImageViewHeight = -1;
  /**
   * Kept from onCreateView for MusicListingRowAdapter to inflate rows. The adapter constructor
   * falls back to the activity's inflater service when this is still null.
   */
  private LayoutInflater inflater = null;
  
  private ListView itemsListView;
  private ProgressBar loadingBar;
  /**
   * Used for both the connect timeout and the read timeout of the header check: 20 seconds becomes
   * 20000 ms.
   */
  private static final int timeoutSeconds = 20;
    
  /**
   * Stays null until setAcctType or onResume finds a usable source. It drives the switches in
   * reloadData, refresh and onRefreshStarted, and onItemClick copies it back into FeedAccount.
   */
  private FeedAccount.AccountType mFeedType;
  private String mFeedURL;
  /**
   * Label handed to MusicPlayerActivity as the "btnBack" extra when a row is tapped.
   */
  private String mBackButton;
  /**
   * Avatar URL of the first SoundCloud track's user. The row adapter uses it for any row whose
   * artwork URL is null or the string "null".
   */
  private String mArtistImageURL;
  private ImageView albumImage;
  private Tracker myTracker;
  private GoogleAnalytics mGaInstance;
  /**
   * Title used by onPageSelected only when bSecondMusicTab is set. It is supplied from outside
   * through setActionBarTitle.
   */
  private String strActionBarTitle = null;
  /**
   * Switches setAcctType to the SecondMusicTab* resources instead of the main preference order.
   */
  private boolean bSecondMusicTab = false;
  private ImageView logoImageView = null;
  
  /**
   * Account selection runs here only on the first creation. mFeedType is a field of the fragment
   * instance, so a re-created view keeps the source chosen earlier.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.music_listing, container, false);
    this.inflater = inflater;
    
    // Show loading title
    setFeedTitle(getResources().getString(R.string.loading), rootView);
    
    // Read in account information from resources
    FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
    FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));
    
    // mBackButton is assigned after setAcctType returns, so on this path it holds the tabMusic
    // label.
    if (mFeedType == null) {
      setAcctType();
      mBackButton =  getResources().getString(R.string.tabMusic);
    }
    
    String sFeedTitle = getResources().getString(R.string.musictitle);
    // An empty musictitle resource falls back to the app name, which becomes the title that
    // setTrackItems shows.
    if (sFeedTitle.equals("")) {
      // Default to App Name
      sFeedTitle = getResources().getString(R.string.app_name);
    }
    FeedAccount.getInstance().setFeedTitle(sFeedTitle);
    Log.v(getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());
    
    // Store reference to the feed ImageView
    setAlbumImage((ImageView) rootView.findViewById(R.id.feedImageView));
    
    itemsListView = (ListView)rootView.findViewById(R.id.musicListView);
    loadingBar = (ProgressBar)rootView.findViewById(R.id.listProgressBar);
    logoImageView = (ImageView)rootView.findViewById(R.id.logoImageView);
    
    // Now find the PullToRefreshLayout to setup
    PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);

    // Now setup the PullToRefreshLayout
    ActionBarPullToRefresh.from(getActivity())
            // Mark All Children as pullable
            .allChildrenArePullable()
            // Set the OnRefreshListener
            .listener(this)
            .options(Options.create()
                    .noMinimize()
                    .build())
            // Finally commit the setup to our
            // PullToRefreshLayout
            .setup(mPullToRefreshLayout);

    // Check for previous stored header image
    View largeHeader = (View)rootView.findViewById(R.id.logoImageView).getParent();
    
    View regularHeader = rootView.findViewById(R.id.regularHeader);
    
    // The header image saved by an earlier RefreshHeaderTask download is shown at once, before any
    // network check, so the large header appears without waiting.
    File headerImageFile = getActivity().getFileStreamPath("feed_header_music.jpg");
    if (headerImageFile.exists()) {
      Log.v(getClass().getSimpleName(), "Load Stored Header");
      largeHeader.setVisibility(View.VISIBLE);
      regularHeader.setVisibility(View.GONE);
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(headerImageFile);
        Bitmap bm = BitmapFactory.decodeStream(fis);
        if (logoImageView != null) {
          logoImageView.setImageBitmap(bm);
        }
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      finally {
        if (fis != null)
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
    else {
      // With no stored header, the regular header is shown until a header check stores a URL and
      // toggleLargeHeader switches over.
      largeHeader.setVisibility(View.GONE);
      regularHeader.setVisibility(View.VISIBLE);
    }
    
    // The tracker is created here and used by onStart, so onStart depends on this view having been
    // created first.
    mGaInstance = GoogleAnalytics.getInstance(getActivity());
    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
    
    return  rootView;
  }
  
  /**
   * Re-applies the tab state each time the page is shown: it sets the action bar title, reads the
   * account choice again from preferences, reloads the list, shows the header spinner and starts a
   * header check.
   */
  public void onPageSelected() {
    Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
    
    // Reset the action bar title
    if (bSecondMusicTab) {
      // This uses the platform action bar from getActivity().getActionBar(), not the Sherlock
      // action bar.
      getActivity().getActionBar().setTitle(strActionBarTitle);
    }
    else {
      getActivity().getActionBar().setTitle(getResources().getString(R.string.tabMusic));
    }
    
    // Reading preferences again lets a source changed since the last selection take effect.
    // Because of the FeedAccount cache, reloadData only downloads when this tab's list was
    // cleared.
    setAcctType();
    // FeedAccount is shared, so another tab may have set this type. reloadData itself switches on
    // this fragment's mFeedType.
    if (FeedAccount.getInstance().getAcctType() != null) {
      reloadData();
    }
    
    if (getView() != null) {
      // Show header spinner
      View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
      if (parentView != null) {
        // The spinner is hidden again by RefreshHeaderTask.onPostExecute, or by its image download
        // callback.
        ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
        if (spinner != null) {
          spinner.setVisibility(View.VISIBLE);
        }
      }
    }
    
    // The task does not use its argument; it reaches the fragment through the enclosing instance.
    new RefreshHeaderTask(this).execute();
  }
  
  /**
   * Chooses the source. On a second tab, a SoundCloud type needs a non-empty OWNER_SOUNDCLOUD
   * preference and a musicfeed type needs a non-empty SecondMusicTabSource resource. On the main
   * tab the order is music feed, then BlogTalkRadio, then SoundCloud. The value "undefined" counts
   * as unset on the main-tab branches only. When nothing matches, mFeedType and FeedAccount are
   * left unchanged.
   */
  private void setAcctType() {
    
    // Read account settings from preferences
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // All three preferences default to the empty string when absent, and the empty string counts
    // as "not configured" below.
    String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
    Log.v(getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
    String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
    Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
    String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
    Log.v(getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
    
    // Read on every call, but only consulted when bSecondMusicTab is set. So setSecondMusicTab
    // must be called before the view is created or the page selected for the second-tab sources to
    // apply.
    String sExtraAcctType = getActivity().getResources().getString(R.string.SecondMusicTabType);
    if (bSecondMusicTab) {
      Log.i(getClass().getSimpleName(), "Second Music Tab: " + sExtraAcctType);
      
      // Favor Soundcloud Override
      if (sExtraAcctType.equals("soundcloud") && !sSoundCloud.equals("")) {
        // Set Account to SoundCloud
        mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
        mFeedURL = "http://soundcloud.com/" + sSoundCloud;
        FeedAccount.getInstance().setAcctType(mFeedType);
        // A second SoundCloud tab writes the same track-list URL slot, and uses the same cached
        // track array, as the main tab.
        FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        
        mBackButton = getResources().getString(R.string.SecondMusicTabName);
      }
      else if (sExtraAcctType.equals("musicfeed") && !getResources().getString(R.string.SecondMusicTabSource).equals("")) {
        mFeedType = FeedAccount.AccountType.AT_MUSICFEED2;
        mFeedURL = getResources().getString(R.string.SecondMusicTabSource);
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
        // The second feed keeps its URL and items in the FeedURL2 and FeedItems2 slots, so its
        // cache does not replace the main feed's list.
        FeedAccount.getInstance().setFeedURL2(mFeedURL);
        mBackButton = getResources().getString(R.string.SecondMusicTabName);
        
        Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);
      }
    }
    else {
      // Favor Music Feed Override
      if (sMusicFeed != null && (!sMusicFeed.equals("")) && (!sMusicFeed.equals("undefined"))) {
        // Set Account to MusicFeed Feed Results
        mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
        // The preference value is used as the feed URL unchanged.
        mFeedURL = sMusicFeed;
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED);
        FeedAccount.getInstance().setFeedURL(mFeedURL);
      }
      // Favor BlogTalk Radio Override
      else if (sBlogTalk != null && (!sBlogTalk.equals("") && (!sBlogTalk.equals("undefined")))) {
        // Set Account to Blog Talk Radio Feed Results
        mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
        mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_BLOGTALK);
        FeedAccount.getInstance().setFeedURL(mFeedURL);
      }
      // Favor Soundcloud Override
      else if (sSoundCloud != null && (!sSoundCloud.equals("")) && (!sSoundCloud.equals("undefined"))) {
        // Set Account to SoundCloud
        mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
        mFeedURL = "http://soundcloud.com/" + sSoundCloud;
        FeedAccount.getInstance().setAcctType(mFeedType);
        FeedAccount.getInstance().setScTrackListURL(mFeedURL);
      }
    }
  }
  
  /**
   * Explicit refresh. It clears this tab's cached list so reloadData has to download again, shows
   * the pull-to-refresh indicator and the loading bar, and disables the list until setTrackItems
   * or setFeedItems enable it again.
   */
  public void refresh() {
    // A missing account type in the shared FeedAccount means no source has been configured yet, so
    // only the dialog is shown.
    if(FeedAccount.getInstance().getAcctType() == null) {
      // Display Dialog Instead
      new AlertDialog.Builder(getActivity())
      .setTitle("Refresh Needed")
      .setMessage("Please click Refresh on the Main Tab and try again.")
      .setPositiveButton("OK", null)
      .show();
    }
    else {
      // First clear the appropriate RSS feed items
      if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED)
        FeedAccount.getInstance().setFeedItems(null);
      if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2)
        FeedAccount.getInstance().setFeedItems2(null);
      
      // Clear Previously Stored Values
      switch(mFeedType) {
        case AT_SOUNDCLOUD:
          FeedAccount.getInstance().setScTrackArray(null);
          break;
        case AT_BLOGTALK:
          FeedAccount.getInstance().setFeedItems(null);
          break;
        case AT_MUSICFEED:
          FeedAccount.getInstance().setFeedItems(null);
          break;
        case AT_MUSICFEED2:
          FeedAccount.getInstance().setFeedItems2(null);
          break;
        default:
          break;
      }
      
      // Any exception from the view lookups is only logged, and the reload still goes ahead.
      try {
        if (getView() != null) {
          PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
          mPullToRefreshLayout.setRefreshing(true);
        }
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      
      // Starts the download, since the cache for this type was cleared just above.
      reloadData();
      
      // Reset Time before any date check tests
      FeedAccount.setHeaderDate("");
      // The logo is found through the activity here rather than through the fragment's own view.
      View parentView = (View)getActivity().findViewById(R.id.logoImageView).getParent();
      if (parentView != null) {
        ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
        if (spinner != null) {
          spinner.setVisibility(View.VISIBLE);
        }
      }
      new RefreshHeaderTask(this).execute();
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    // Reports a screen view named after the app each time the fragment starts. It needs myTracker
    // from onCreateView.
    myTracker.sendView(getResources().getString(R.string.app_name));
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Runs only while no account type is set anywhere in FeedAccount. Its order is SoundCloud,
    // then BlogTalkRadio, then music feed, unlike the main-tab order in setAcctType. Each match
    // reloads immediately, and bSecondMusicTab is not consulted here.
    if(FeedAccount.getInstance().getAcctType() == null) {
      // Read account settings from preferences
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
      Log.v(getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
      String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
      Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
      String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
      Log.v(getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
      
      // Favor Soundcloud Override
      if (sSoundCloud != null &&  (!sSoundCloud.equals("")) && (!sSoundCloud.equals("undefined"))) {
        // Set Account to SoundCloud
        mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
        mFeedURL = "http://soundcloud.com/" + sSoundCloud;
        FeedAccount.getInstance().setAcctType(mFeedType);
        FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        reloadData();
      }
      // Favor BlogTalk Radio Override
      else if (sBlogTalk != null && (!sBlogTalk.equals("") && (!sBlogTalk.equals("undefined")))) {
        // Set Account to Blog Talk Radio Feed Results
        mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
        mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
        FeedAccount.getInstance().setAcctType(mFeedType);
        FeedAccount.getInstance().setFeedURL(mFeedURL);
        reloadData();
      }
      // Favor Music Feed Override
      else if (sMusicFeed != null && (!sMusicFeed.equals("")) && (!sMusicFeed.equals("undefined"))) {
        // Set Account to Music Feed Results
        mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
        mFeedURL = sMusicFeed;
        FeedAccount.getInstance().setAcctType(mFeedType);
        FeedAccount.getInstance().setFeedURL(mFeedURL);
        reloadData();
      }
    }
  }
  
  /**
   * The large header is shown whenever FeedAccount holds a non-empty header URL, and the regular
   * header otherwise. Every outcome of a header check ends by calling this method.
   */
  public void toggleLargeHeader() {
    View largeHeader = (View)getView().findViewById(R.id.logoImageView).getParent();
    View regularHeader = getView().findViewById(R.id.regularHeader);
    if ((largeHeader != null) && (regularHeader != null )) {
      if (!FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
        largeHeader.setVisibility(View.VISIBLE);
        regularHeader.setVisibility(View.GONE);
      }
      else {
        largeHeader.setVisibility(View.GONE);
        regularHeader.setVisibility(View.VISIBLE);
      }
    }

  }
  
  /**
   * Decides in the background whether a header image should be downloaded, returning its URL or
   * null. onPostExecute then downloads the image or just restores the header state.
   */
  public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
    
    public RefreshHeaderTask(MusicListingFragment fragment) {
    }    
    
    /**
     * With both a stored date and a stored URL, it only asks FeedAccount.shouldUpdateHeader
     * whether that date calls for an update and returns the stored URL if so. Otherwise it
     * downloads the check document from refreshHeaderURL, saves it as blogs.xml and parses it. Any
     * failure gives null.
     */
    @Override
    protected String doInBackground(String... urls) {
      
      String imageURL = null;
      
      Log.v(getClass().getSimpleName(), "Music sHeaderDate: " + FeedAccount.getHeaderDate());
      Log.v(getClass().getSimpleName(), "Music sHeaderURL: " + FeedAccount.getHeaderURL());
      // Both values must be non-empty. refresh and onRefreshStarted blank the date, which forces
      // the network branch.
      if (!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
        Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
        try {
          if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(),FeedAccount.getHeaderDate())) {
            Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
            return FeedAccount.getHeaderURL();
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
        
      }
      else {
        String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
        Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
        // When FeedAccount has no check URL, nothing is fetched and the task returns null.
        if (refreshCheckURL != null) {
          String feedStr = "";
          String str;
          InputStream inStream = null;
          FileOutputStream outputStream = null;
          
          try {
            URL url = new URL(refreshCheckURL);
            URLConnection con = url.openConnection();
            // TimeUnit converts 20 seconds to 20000 ms, cast to int as URLConnection requires.
            con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            inStream = con.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
                   
            // readLine drops line terminators, so the lines are joined with no newline between
            // them before parsing.
            while ((str = in.readLine()) != null) {
                 // str is one line of text read
                 feedStr += str;
            }
            in.close();

            // Save data to Internal Files
            outputStream = getActivity().openFileOutput("blogs.xml", android.content.Context.MODE_PRIVATE);
            outputStream.write(feedStr.getBytes());
            outputStream.close();
            
            imageURL = parseHeaderURL(feedStr);
          } catch (Exception e) {
            e.printStackTrace();
          }  finally {
            if (inStream != null)
              try {
                inStream.close();
              } catch (IOException e) {
                e.printStackTrace();
              }
            if (outputStream != null) {
              try {
                outputStream.close();
              } catch (IOException e) {
              }
            }
          }          
        }
      }

      return (imageURL);
    }
    
    /**
     * Looks for a musicheader element. Its lastupdate attribute is stored as the header date; if
     * FeedAccount says that date needs no update, the method returns null and leaves the stored
     * URL alone. Otherwise the first non-whitespace text inside musicheader becomes the new header
     * URL and is returned. A document without such text clears both stored values and deletes the
     * cached image.
     */
    private String parseHeaderURL(String feedStr) throws Exception
    {
      Log.v(getClass().getSimpleName(), "parseHeaderURL");
      // Now parse the file contents again
      XmlPullParserFactory pullParserFactory;
      
      pullParserFactory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = pullParserFactory.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(new StringReader ( feedStr ));

      int eventType = parser.getEventType();      
      String tagName = "";
      
      while (eventType != XmlPullParser.END_DOCUMENT){
          // Track the most recent tag name
          if (parser.getName() != null)
            tagName = parser.getName();
          switch (eventType){
              case XmlPullParser.START_DOCUMENT:
                  break;
              case XmlPullParser.START_TAG:                  
                  if (tagName.equalsIgnoreCase("musicheader")) {
                    for (int i=0; i < parser.getAttributeCount(); i++) {
                      String attrib = parser.getAttributeName(i);
                      if (attrib.equalsIgnoreCase("lastupdate")) {
                        // Namespace processing is off, so a null namespace matches the attribute
                        // by its plain name.
                        String value = parser.getAttributeValue(null, attrib);
                        
                        FeedAccount.setHeaderDate(value);
                        // A ParseException from this date check propagates out through the throws
                        // clause and is caught in doInBackground, which then returns null.
                        if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(),value) == false) {
                          Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                          // Returning here keeps the previously stored header URL, so
                          // toggleLargeHeader still shows the large header if one exists.
                          return null;
                        }
                      }
                    }
                  }
                  break;
              case XmlPullParser.TEXT:                  
                  if (tagName.equalsIgnoreCase("musicheader")) {
                    if (!parser.isWhitespace()) {
                      Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                      // Save New Header URL
                      FeedAccount.setHeaderURL(parser.getText());
                      
                      // The header URL is stored before it is returned, so the next check can take
                      // the stored-values branch in doInBackground.
                      return parser.getText();
                    }
                  }
                  
                  break;
              case XmlPullParser.END_TAG:
                  break;
          }
          eventType = parser.next();
      }
      
      Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
      // If we land here, there was no new header on the server.  Clear Header Values
      FeedAccount.setHeaderDate("");
      FeedAccount.setHeaderURL("");
      Log.v(getClass().getSimpleName(), "Clear Header Values");
      // Delete Any Cached Files as Well
      File headerImageFile = getActivity().getFileStreamPath("feed_header_music.jpg");
      if (headerImageFile.exists()) {
        Log.v(getClass().getSimpleName(), "Delete Cached Header");
        headerImageFile.delete();
      }
      
      return null;
        
    }
            
    /**
     * A null URL covers "no update", "no header" and failure alike: the spinner is hidden and the
     * header layout follows whatever URL is stored. A URL is downloaded into the logo view, and
     * the callback caches it to disk.
     */
    @Override
    protected void onPostExecute(String url) {
      // May return null if networking fails
      if (getView() != null) {
        if (url == null) {
          View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
          if (parentView != null) {
            ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
            if (spinner != null) {
              spinner.setVisibility(View.INVISIBLE);
            }
          }
          
          toggleLargeHeader();
        }
        else {
          // DownloadImageTask is given the logo view and a delegate, and reports back with the
          // view and either the decoded bitmap or null.
          new DownloadImageTask((ImageView)getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
            
            @Override
            public void imageDownloadFinished(ImageView imgView, Bitmap img) {
              View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();
              if (img==null) {
                if (parentView != null) {
                  ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
                  if (spinner != null) {
                    spinner.setVisibility(View.INVISIBLE);
                  }
                }
                
                toggleLargeHeader();
              }
              else
              {
                // Save Image Locally
                File blogImageFile = getActivity().getFileStreamPath("feed_header_music.jpg");
                if (blogImageFile.exists()) {
                  blogImageFile.delete();
                }
                FileOutputStream out = null;
                try {
                  out = new FileOutputStream(blogImageFile);
                  img.compress(Bitmap.CompressFormat.JPEG, 100, out);
                  out.flush();
                }
                catch (Exception e) {
                  e.printStackTrace();
                }
                finally {
                  if (out != null)
                    try {
                      out.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                }
                
                // The spinner is hidden in both outcomes of the download.
                if (parentView != null) {
                  ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
                  if (spinner != null) {
                    spinner.setVisibility(View.INVISIBLE);
                  }
                }
                
                toggleLargeHeader();
              }
            }
            
          }).execute(url);
        }
      }
    }
    
  }
  
  /**
   * Pull-gesture counterpart of refresh(). It clears the same caches and starts the same header
   * check, but does not call setRefreshing or disable the list.
   */
  @Override
  public void onRefreshStarted(View view) {
    if(FeedAccount.getInstance().getAcctType() == null) {
      // Display Dialog Instead
      new AlertDialog.Builder(getActivity())
      .setTitle("Refresh Needed")
      .setMessage("Please click Refresh on the Main Tab and try again.")
      .setPositiveButton("OK", null)
      .show();
    }
    else {
      // Clear Previously Stored Values
      switch(mFeedType) {
        case AT_SOUNDCLOUD:
          FeedAccount.getInstance().setScTrackArray(null);
          break;
        case AT_BLOGTALK:
          FeedAccount.getInstance().setFeedItems(null);
          break;
        case AT_MUSICFEED:
          FeedAccount.getInstance().setFeedItems(null);
          break;
        case AT_MUSICFEED2:
          FeedAccount.getInstance().setFeedItems2(null);
          break;
        default:
          break;
      }
      
      reloadData();
      
      // Reset Time before any date check tests
      FeedAccount.setHeaderDate("");
      View parentView = (View)getActivity().findViewById(R.id.logoImageView).getParent();
      if (parentView != null) {
        ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
        if (spinner != null) {
          spinner.setVisibility(View.VISIBLE);
        }
      }
      new RefreshHeaderTask(this).execute();
    }
  }
  
  /**
   * Shows the cached list for this tab's type when there is one; otherwise it starts the matching
   * download and shows the loading bar. An offline device gets a dialog and no request.
   */
  public void reloadData() {
    Log.v(getClass().getSimpleName(), "reloadData()");
    if (FeedAccount.getInstance().isNetworkConnected() == false) {
      // Display Dialog Instead
      new AlertDialog.Builder(getActivity())
      .setTitle("Error")
      .setMessage("There was a network error streaming the specified track. Please try again later.")
      .setPositiveButton("OK", null)
      .show();
    }
    else {
    
      switch(mFeedType) {
        case AT_SOUNDCLOUD:
          if (FeedAccount.getInstance().getScTrackArray() == null) {
            // With a SoundCloud token already held, login is skipped and the resolve and request
            // chain starts straight away in loginFinished.
            if (FeedAccount.getInstance().getScToken() != null) {
              loginFinished(FeedAccount.getInstance().getScToken());
              loadingBar.setVisibility(View.VISIBLE);
            }
            else {
              // LoginSoundCloudTask logs in first, then calls loginFinished with the token it gets
              // back.
              new LoginSoundCloudTask(this).execute();
              loadingBar.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            setTrackItems(FeedAccount.getInstance().getScTrackArray());
          }
          break;
        case AT_BLOGTALK:
          if (FeedAccount.getInstance().getFeedItems() == null) {
            Log.v(getClass().getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());
            // BlogTalkRadio and the main music feed download through the same task, into the
            // shared FeedItems slot.
            new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
            loadingBar.setVisibility(View.VISIBLE);
          }
          else {
            setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
          }
          break;
        case AT_MUSICFEED:
          if (FeedAccount.getInstance().getFeedItems() == null) {
            Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
            new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL());
            loadingBar.setVisibility(View.VISIBLE);
          }
          else {
            setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
          }
          break;
        case AT_MUSICFEED2:
          if (FeedAccount.getInstance().getFeedItems2() == null) {
            Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());
            // The second feed uses its own URL slot, but setFeedItems still stores its image in
            // the single FeedImageURL slot shared with the main feed.
            new DownloadRSSTask(this).execute(FeedAccount.getInstance().getFeedURL2());
            loadingBar.setVisibility(View.VISIBLE);
          }
          else {
            setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
          }
          break;
        // Reached for account types not listed above. It asks the user to refresh from the main
        // tab.
        default: {
          // Display Dialog Instead
          new AlertDialog.Builder(getActivity())
          .setTitle("Refresh Needed")
          .setMessage("Please click Refresh on the Main Tab and try again.")
          .setPositiveButton("OK", null)
          .show();
        }
      }
    }
  }
  
  public void scrollToTop() {
    if (itemsListView != null) {
      // Scrolls back to the first row only once the list view exists.
      itemsListView.smoothScrollToPosition(0);
    }
  }
  
  /**
   * Does nothing when the view is gone, as happens when a download finishes after the fragment's
   * view has been destroyed.
   */
  public void setFeedTitle(String t, View tView) {
    if (tView != null) {
      TextView feedTitleTextView = (TextView)tView.findViewById(R.id.feedTitleTextView);
      feedTitleTextView.setText(t);
    }
  }

  /**
   * Runs FeedAccount.preformRequest on a background thread using the request path given to the
   * constructor; the execute arguments are not read. The result reaches the delegate on the UI
   * thread. A null result with no exception calls requestError with a null exception.
   */
  public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {
    
    public interface SoundCloudAPIDelegate {
      void requestResult(String json);
      void requestError(Exception e);
    }
    
    private SoundCloudAPIDelegate delegate;
    private String request;
    private IOException error;
    
    public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate) {
      this.request = request;
      this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... urls) {
      String json = null;
      try {
        json = FeedAccount.getInstance().preformRequest(request);
      } catch (IOException e) {
        // The error is reported from onPostExecute, on the UI thread.
        error = e;
        json = null;
      }

      return json;
    }
      
    protected void onPostExecute(String json) {
      if(json != null) {
        delegate.requestResult(json);
      } else {
        delegate.requestError(error);
      }
    }
  }
  
  /**
   * Turns the URL passed as the first execute argument into a numeric id through
   * FeedAccount.preformResolve. The boxed Long is null only when an IOException occurred, and then
   * the stored exception goes to resolveError.
   */
  public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {
    
    public interface SoundCloudAPIResolveDelegate {
      void resolveResult(long idNum);
      void resolveError(Exception e);
    }
    
    private SoundCloudAPIResolveDelegate delegate;
    private IOException error;
    
    public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {
      this.delegate = delegate;
    }
    
    @Override
    protected Long doInBackground(String... urls) {
      long id;
      try {
            
        id = FeedAccount.getInstance().preformResolve(urls[0]);
      } catch (IOException e) {
        // A null return makes onPostExecute report the error on the UI thread.
        error = e;
        return null;
      }

      return id;
    }
      
    protected void onPostExecute(Long idNum) {
      if(idNum != null) {
        delegate.resolveResult(idNum);
      } else {
        delegate.resolveError(error);
      }
    }
  }
  
  /**
   * Logs in to SoundCloud in the background and returns the token that FeedAccount then holds. On
   * IOException the loading bar is hidden through runOnUiThread, since this code runs off the UI
   * thread, and null is passed on.
   */
  public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
    
    private MusicListingFragment fragment;
    
    public LoginSoundCloudTask(MusicListingFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    protected Token doInBackground(String... urls) {
      try {        
        FeedAccount.getInstance().loginSoundCloud();
      } catch( IOException e ) {                    
        getActivity().runOnUiThread(new Runnable() {
          public void run() {
            loadingBar.setVisibility(View.INVISIBLE);
          }
        });
        
        return null;
      }
      
      return FeedAccount.getInstance().getScToken();
    }
      
    protected void onPostExecute(Token scToken) {
      // Every outcome, the null token included, continues in loginFinished.
      fragment.loginFinished(scToken);
    }
  }
  
  /**
   * A null token leaves an empty adapter, which still shows one "no music" row. A token starts a
   * chain: the track list URL is resolved to a user id, "/users/<id>/tracks" is requested, and the
   * JSON array goes to setTrackItems. For example, id 12345 requests "/users/12345/tracks".
   */
  public void loginFinished(Token scToken) {
    if(scToken == null) {
      MusicListingRowAdapter adapater = new MusicListingRowAdapter(this, new String[]{}, null, null);
      itemsListView.setAdapter(adapater);
      itemsListView.setOnItemClickListener(this);
      
      loadingBar.setVisibility(View.INVISIBLE);
      
      PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
      mPullToRefreshLayout.setRefreshComplete();
    }
    else {
      final MusicListingFragment fragment = this;
      
      SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate resolveDelegate = new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
        public void resolveError(Exception e) {    
          new AlertDialog.Builder(getActivity())
          .setTitle("Error")
          .setMessage("Failed to retrieve tracks. Please try again later.")
          .setPositiveButton("OK", null)
          .show();
          loadingBar.setVisibility(View.INVISIBLE);
        }
                
        public void resolveResult(long idNum) {
          // An id of zero or below counts as a failed lookup, just like an exception.
          if( idNum <= 0 ) {
            new AlertDialog.Builder(getActivity())
            .setTitle("Error")
            .setMessage("Failed to retrieve user ID. Please try again later.")
            .setPositiveButton("OK", null)
            .show();
            loadingBar.setVisibility(View.INVISIBLE);
            
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshComplete();
          }
          else {
            SoundCloudAPITask.SoundCloudAPIDelegate requestDelegate = new SoundCloudAPITask.SoundCloudAPIDelegate() {
                  
              public void requestError(Exception e) {
                new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage("Failed to retrieve tracks. Please try again later.")
                .setPositiveButton("OK", null)
                .show();
                loadingBar.setVisibility(View.INVISIBLE);
                
                PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshComplete();
              }
                  
              public void requestResult(String json) {
                try {
                  JSONArray trackArray = new JSONArray(json);
                  fragment.setTrackItems(trackArray);
                } 
                catch (JSONException e) {
                  // Malformed JSON is reported in the same way as a failed request.
                  requestError(e);
                }                       
              }
            };
                
            new SoundCloudAPITask("/users/"+idNum+"/tracks", requestDelegate).execute();
          }
        }
      };
        
      new SoudCloudAPIResolveTask(resolveDelegate).execute(FeedAccount.getInstance().getScTrackListURL());    
      // The bar stays visible until setTrackItems or one of the error branches hides it.
      loadingBar.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Builds titles, artwork URLs and durations as three arrays of the same length, one entry per
   * track. The array is cached in FeedAccount so reloadData can redraw without a request. The
   * first track's user avatar also becomes the feed image and mArtistImageURL.
   */
  public void setTrackItems(JSONArray trackArray) {            
    if(trackArray == null) {
      new AlertDialog.Builder(getActivity())
      .setTitle("Error")
      .setMessage("Failed to retrieve tracks. Please try again later.")
      .setPositiveButton("OK", null)
      .show();
      loadingBar.setVisibility(View.INVISIBLE);
      
      PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
      mPullToRefreshLayout.setRefreshComplete();
    }
    else
    {
      setFeedTitle(FeedAccount.getInstance().getFeedTitle(), getView());
      
      FeedAccount.getInstance().setScTrackArray(trackArray);
      
      int numItems = trackArray.length();
              
      String[] titleArray = new String[numItems];
      String[] imageURLArray = new String[numItems];
      String[] timeTextArray = new String[numItems];
          
      try {
        
        // Get Artist Feed Image
        if (numItems > 0) {
          final ImageView albumImage = (ImageView)getView().findViewById(R.id.feedImageView);
          
          // The avatar comes only from the first track, and only when the array has at least one
          // element.
          mArtistImageURL = trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
          new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {
            
            public void imageDownloadFinished(ImageView imgView, Bitmap img) {
              // Check for stored absolute height value to reduce memory bump from getMeasuredHeight multiple times
              int iHeight = 0;
              // The height is measured once and then reused by every later download, across all
              // instances, because the field is static.
              if (feedImageViewHeight > 0)
                iHeight = feedImageViewHeight;
              else {
                iHeight = imgView.getMeasuredHeight();
                feedImageViewHeight = iHeight;
              }
              imgView.setImageBitmap(img);
              imgView.setScaleType(ImageView.ScaleType.FIT_XY);
              // The image is made square, height by height, by replacing the view's layout params
              // with new RelativeLayout params.
              imgView.setLayoutParams(new RelativeLayout.LayoutParams(iHeight, iHeight));
            }
          }).execute(trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url"));
        }
        
        for (int i = 0; i < numItems; ++i) {
          JSONObject track = trackArray.getJSONObject(i);
          
          titleArray[i] = track.getString("title");
          // A missing artwork value is handled later: the adapter treats a null or "null" entry as
          // missing and uses mArtistImageURL.
          imageURLArray[i] = track.getString("artwork_url");
          
          try {
            // duration is in milliseconds. For example, 245000 gives 245 seconds, which is 4
            // minutes and 5 seconds, shown as "4:05" with the seconds padded to two digits.
            int duration = track.getInt("duration");
            long seconds = (duration / 1000)%60;
            long minutes = (duration / 1000)/60;
            timeTextArray[i] = minutes + ":" + (seconds<10 ? "0"+seconds : seconds);
          }
          catch(Exception e) {
            new AlertDialog.Builder(getActivity())
            .setTitle("Error")
            .setMessage("Failed to retrieve tracks. Please try again later.")
            .setPositiveButton("OK", null)
            .show();
            loadingBar.setVisibility(View.INVISIBLE);
            
            PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshComplete();
          }
        }
      } catch (JSONException e) {
        new AlertDialog.Builder(getActivity())
        .setTitle("Error")
        .setMessage("Failed to retrieve tracks. Please try again later.")
        .setPositiveButton("OK", null)
        .show();
        loadingBar.setVisibility(View.INVISIBLE);
        
        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setRefreshComplete();
        return;
      }
    
      MusicListingRowAdapter adapater = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
      itemsListView.setAdapter(adapater);
      itemsListView.setOnItemClickListener(this);
      itemsListView.setEnabled(true);
      
      loadingBar.setVisibility(View.INVISIBLE);
      
      PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
      mPullToRefreshLayout.setRefreshComplete();
      
      FeedAccount.getInstance().setScTrackArray(trackArray);
    }
  }
  
  /**
   * Downloads an RSS document and turns each item into a map. Element text is keyed by element
   * name, and start-tag attributes by "tag:attribute". Only items with a media:url are kept.
   * Outside items it also picks up the feed image and, when the musictitle resource is empty, the
   * feed title.
   */
  public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

    private MusicListingFragment fragment;
    private String title;
    private String feedImageURL;

    public DownloadRSSTask(MusicListingFragment fragment) {
      this.fragment = fragment;
      title = null;
      feedImageURL = null;
    }

    @Override
    protected List<Map<String,String>> doInBackground(String... urls) {

      String rssURL = urls[0];
      String feedStr = "";
      List<Map<String, String>> items = null;
      
      // A non-empty musictitle resource always wins; the feed's own title is read only when the
      // resource is empty.
      title = getResources().getString(R.string.musictitle);
      if (title == null)
        title = "";
      
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(new URL(rssURL).openStream()));
        try {
          String str;
               
          while ((str = in.readLine()) != null) {
               // str is one line of text read
               feedStr += str;
          }
        } finally {
          in.close();
        }
        
        // Building XML Parser
        
        // Check Blog Talk Radio Feed Format
        if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_BLOGTALK) {
          // For a BlogTalkRadio account the first character of the response is dropped before
          // parsing. The type is read from the shared FeedAccount, not from mFeedType.
          feedStr = feedStr.substring(1);
        }
        
        Map<String, String> currentItem = null;        
        
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader ( feedStr ));

        int eventType = parser.getEventType();
        
        // Name reported by the previous parser event
        String lastName = "";
        
        while (eventType != XmlPullParser.END_DOCUMENT){
            // getName is null for TEXT events, which is why lastName can be null below.
            String tagName = parser.getName();
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    // The list is created on START_DOCUMENT, so a parse that fails earlier still
                    // returns null.
                    items = new ArrayList<Map<String,String>>();
                    break;
                case XmlPullParser.START_TAG:
                    // Check for Name Attribute if They are Present
                    if (currentItem != null) {
                      for (int i=0; i<parser.getAttributeCount(); i++) {
                        String attrib = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(null, attrib);
                        // For example, <itunes:image href="x"> inside an item stores
                        // "itunes:image:href" = "x", which setFeedItems uses as that row's image.
                        currentItem.put (tagName + ":" + attrib, value);
                      }
                    }
                    
                    if (title.equals("") && tagName.equalsIgnoreCase("title")) {
                      if (currentItem == null) {                      
                        // nextText also consumes the title's end tag, so this loop never sees that
                        // END_TAG event. Only a title outside items counts, and it is read only
                        // while title is still empty.
                        title = parser.nextText();
                      }
                    }
                    
                    // Check for itunes:image as available Feed Image
                    if (tagName.equalsIgnoreCase("itunes:image")) {
                      if (currentItem == null) {
                        String sImageTemp = parser.getAttributeValue(null, "href");
                        if (sImageTemp != null) {
                          // Request a smaller image size
                          sImageTemp = sImageTemp.replace("1400x1400", "320x240");
                          feedImageURL = sImageTemp;
                        }
                      }
                    }

                    if (tagName.equalsIgnoreCase("item")) {
                        // An item start tag inside an open item does not start a new map; the open
                        // one continues.
                        if (currentItem == null) {
                            currentItem = new HashMap<String, String>();
                        }
                    }
                    else {
                      // Check for Podomatic media:content
                      if (currentItem != null && tagName.equalsIgnoreCase("media:content")) {
                        // Whichever of media:content or enclosure comes first supplies media:url,
                        // and later ones are ignored.
                        if (!currentItem.containsKey("media:url")) {
                          currentItem.put("media:url", parser.getAttributeValue(null, "url"));
                          Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                        }
                      }
                      
                      // Check for Matching Enclosure Tag for MP3 URL Reference
                      if (currentItem !=null && tagName.equalsIgnoreCase("enclosure")) {
                        if (!currentItem.containsKey("media:url")) {
                          currentItem.put("media:url", parser.getAttributeValue(null, "url"));
                          Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                        }
                      }                      
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Check for Name Attribute if They are Present
                    if (currentItem != null) {
                      for (int i=0; i<parser.getAttributeCount(); i++) {
                        String attrib = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(null, attrib);
                        currentItem.put (lastName + ":" + attrib, value);
                      }
                    }
                    
                    // A closed item without media:url is dropped, so feeds without audio links
                    // give an empty list.
                    if (tagName.equalsIgnoreCase("item") && (currentItem != null)){
                      
                      // Only keep items with a media URL
                      if (currentItem.containsKey("media:url")) {
                        if(items != null) {
                          items.add(currentItem);
                        }
                      }
                      currentItem = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is keyed by the previous event's name. For <title>Song</title> inside
                    // an item that event is the start tag, so the key is "title". Whitespace-only
                    // text is skipped, so it does not overwrite values.
                    if (lastName != null && currentItem != null) {

                      if (!parser.isWhitespace()) {
                        currentItem.put(lastName, parser.getText());
                      }
                    }
                    break;
            }
            lastName = tagName;
            eventType = parser.next();
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any network or parse error makes the result null, which setFeedItems reports as a
        // network error.
        items = null;
      }
      
      return items;
    }

    protected void onPostExecute(List<Map<String,String>> items) {
      // Uses this fragment's mFeedType, so the items are cached in the slot for this tab's type.
      fragment.setFeedItems(items, feedImageURL, mFeedType);
      
      // Falls back to the app name when neither the resource nor the feed gave a title.
      if (title == null || title.equals("")) {
        title = getResources().getString(R.string.app_name);
      }
      // Strip Additional Characters
      title = title.replace("| Blog Talk Radio Feed", "");
      // Strip Additional Spreaker Information
      title = title.replace("| Spreaker", "");
      
      fragment.setFeedTitle(title, getView());
    }
  }
  
  /**
   * A null list means the download failed and shows a dialog. Otherwise the list and the feed
   * image URL are cached in the slot for FeedType, the feed image is downloaded, and the adapter
   * arrays are built. The times are parsed from itunes:duration.
   */
  public void setFeedItems(List<Map<String, String>> items, final String feedImageURL, final FeedAccount.AccountType FeedType) {
    
    if (items != null) {
      if (FeedType == FeedAccount.AccountType.AT_MUSICFEED2) {
        FeedAccount.getInstance().setFeedItems2(items);
        FeedAccount.getInstance().setFeedImageURL(feedImageURL);
      }
      else {
        FeedAccount.getInstance().setFeedItems(items);
        FeedAccount.getInstance().setFeedImageURL(feedImageURL);  
      }
      
      // The feed image is downloaded only while the view exists. The list itself is still rebuilt
      // either way.
      if (getView() != null) {
        final ImageView albumImage = (ImageView)getView().findViewById(R.id.feedImageView);
        new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {
          
          public void imageDownloadFinished(ImageView imgView, Bitmap img) {
            if (img != null) {
              imgView.setImageBitmap(img);
              imgView.setScaleType(ImageView.ScaleType.FIT_XY);
              int iHeight = imgView.getMeasuredHeight();
              imgView.setLayoutParams(new RelativeLayout.LayoutParams(iHeight, iHeight));
            }
          }
        }).execute(feedImageURL);
      }
        
      int numItems = items.size();      
      String[] titleArray = new String[numItems];
      String[] imageURLArray = new String[numItems];
      String[] timeTextArray = new String[numItems];
      
      // Duration format as hours, minutes, seconds
      SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

      for (int i=0; i < numItems; ++i) {
        Map<String, String> item = items.get(i);
        titleArray[i] = item.get("title");
        // An episode's own itunes image is used first, then the feed image. A row with neither is
        // given the artist image later by the adapter.
        String sImageTemp = item.get("itunes:image:href");
        if (sImageTemp == null)
          sImageTemp = feedImageURL;
        if (sImageTemp != null) {
          // Request a smaller image size
          sImageTemp = sImageTemp.replace("1400x1400", "320x240");
          imageURLArray[i] = sImageTemp;
        }
        
        try  {
          // Handle itunes:duration conversion to minutes and seconds
          String duration = item.get("itunes:duration");
  
          // duration will be returned as number of seconds in some cases
          if (duration != null) {
            // For these hosts, and wherever it has no colon, itunes:duration is a plain count of
            // seconds. For example, "3725" gives 62 minutes, and 3725 - 3720 = 5 seconds, shown as
            // "62:05". A value with a fraction makes parseInt throw, so the time text ends up empty.
            if (mFeedURL.contains("podomatic") || mFeedURL.contains("spreaker") || !duration.contains(":")) {
              int iMins = Integer.parseInt(duration);
              iMins /= 60;
              
              float fSec = Float.parseFloat(duration);
              fSec = Math.round(fSec - (iMins * 60));
              
              timeTextArray[i] = iMins + ":" + ((fSec<10)? ("0" + (int)fSec) : (int)fSec);
            }
            else {
              // minutes:seconds has one colon, hours:minutes:seconds two
              boolean bMinutes = duration.indexOf(':') == duration.lastIndexOf(':');
              // A value with one colon, such as "4:05", is parsed as mm:ss. With two colons,
              // "1:02:03" is parsed as HH:mm:ss, giving 2 minutes plus 1 hour times 60, shown as
              // "62:03".
              Date date = (bMinutes ? new SimpleDateFormat("mm:ss") : dateFormat).parse(duration);
  
              Calendar cal = Calendar.getInstance();
              cal.setTime(date);
            
              // Both the parse and the Calendar use the default time zone, so the fields read back
              // match the text.
              int seconds = cal.get(Calendar.SECOND) % 60;
              int minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR) * 60);
            
              timeTextArray[i] = minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds);
            }
          }
        }catch(Exception ex) {
          // A duration that fails to parse leaves the time text empty instead of dropping the row.
          timeTextArray[i] = "";
        }
      }
  
      // The click listener and the enabled state are set again each time, which undoes the list
      // disabled by refresh().
      MusicListingRowAdapter adapater = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray);
      itemsListView.setAdapter(adapater);
      itemsListView.setOnItemClickListener(this);
      itemsListView.setEnabled(true);
      
      loadingBar.setVisibility(View.INVISIBLE);
      if (getView() != null) {
        PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setRefreshComplete();
      }
    }
    else
    {
      // Display Dialog Instead
      new AlertDialog.Builder(getActivity())
      .setTitle("Network Error")
      .setMessage("Failed to connect to network. Please try again later.")
      .setPositiveButton("OK", null)
      .show();
      loadingBar.setVisibility(View.INVISIBLE);
      // Even on failure the pull-to-refresh indicator is completed, so the gesture can be used
      // again.
      PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) getView().findViewById(R.id.ptr_layout);
      mPullToRefreshLayout.setRefreshComplete();
    }
  }
  
  /**
   * Draws rows from three arrays indexed by list position. Each row starts its own download for
   * its artwork.
   */
  public class MusicListingRowAdapter extends BaseAdapter  {
    
    private Fragment fragment;
    private String[] titleArray;
    private String[] imageURLArray;
    private String[] timeTextArray;

    
    public MusicListingRowAdapter(Fragment f, String[] titles, String[] imageURLs, String[] timeTextArray) { 
      super();
      
      this.setFragment(f);
      this.titleArray = titles;
      this.imageURLArray = imageURLs;
      this.timeTextArray = timeTextArray;
      
      // onCreateView keeps the inflater of the activity that shows this fragment now.
      if (inflater == null)
        inflater = (LayoutInflater)getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // An empty list still reports one row, so 0 titles gives a count of 1 and getView shows the
      // "no music" layout.
      return Math.max(titleArray.length, 1);
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Recycled row views are reused only for real tracks; the empty placeholder is inflated
      // fresh each time.
      View v=convertView;
      
      // Check for Empty List
      if (titleArray.length == 0) {
        v = inflater.inflate(R.layout.no_music_listing_row, null);
      }
      else {
        
        if(convertView==null)
          v = inflater.inflate(R.layout.music_listing_row, null);
        
        TextView title = (TextView)v.findViewById(R.id.titleTextView);
        title.setText(titleArray[position]);

        ImageView albumImage = (ImageView)v.findViewById(R.id.albumImageView);

        // The default artwork is set before the download starts, so a recycled row does not show
        // the previous track's image meanwhile.
        albumImage.setImageResource(R.drawable.default_album);
        
        TextView timeTextView = (TextView)v.findViewById(R.id.timeTextView);
        timeTextView.setText(timeTextArray[position]);    
        
        // The artist image is written back into the array, so later binds of this position skip
        // the check.
        if (imageURLArray[position] == null || imageURLArray[position].equals("null"))
          imageURLArray[position] = mArtistImageURL;
        
        // Load the album artwork
        new DownloadImageTask(albumImage).execute(imageURLArray[position]);
        
      }

      return v;
    }

    public Fragment getFragment() {
      return fragment;
    }

    public void setFragment(Fragment fragment) {
      this.fragment = fragment;
    }
  }

  /**
   * Records the tapped position in FeedAccount and starts the player, passing the back-button
   * label as the "btnBack" extra.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

    // The shared FeedAccount is pointed back at this tab's feed before playing, since the other
    // tab may have changed it.
    if (mFeedType == FeedAccount.AccountType.AT_SOUNDCLOUD) {
      Log.i(getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
      FeedAccount.getInstance().setAcctType(mFeedType);
      FeedAccount.getInstance().setScTrackListURL(mFeedURL);
    }
    else if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2) { 
      Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
      FeedAccount.getInstance().setAcctType(mFeedType);
      FeedAccount.getInstance().setFeedURL2(mFeedURL);
    }
    else {
      Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
      FeedAccount.getInstance().setAcctType(mFeedType);
      FeedAccount.getInstance().setFeedURL(mFeedURL);
    }
    // The player reads the chosen track from this index together with the account type and URL
    // just set.
    FeedAccount.getInstance().setSelectionIndex(position);
    Intent intent = new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", mBackButton);
    startActivity(intent);
  }  
   
  public ImageView getAlbumImage() {
    return albumImage;
  }

  public void setAlbumImage(ImageView albumImage) {
    this.albumImage = albumImage;
  }
  
  /**
   * Read by onPageSelected, and only when bSecondMusicTab is set.
   */
  public void setActionBarTitle(String strActionBarTitle) {
    this.strActionBarTitle = strActionBarTitle;
  }
  
  public String getActionBarTitle() {
    return this.strActionBarTitle;
  }
  
  /**
   * Must be called before setAcctType runs, from onCreateView or onPageSelected, for the
   * second-tab sources to be used.
   */
  public void setSecondMusicTab(boolean bSecondMusicTab) {
    this.bSecondMusicTab = bSecondMusicTab;
  }
}
