/*
 * Builds one article page from the FeedAccount arrays at this fragment's index. It fills the title
 * and date views, renders the description as HTML in a WebView with a bundled script and
 * stylesheet, and loads the main picture in the background; tapping the picture opens
 * BlogPhotoActivity. The index survives recreation through the fragment arguments, which
 * onCreateView reads back. When the page is selected it writes its index into FeedAccount as the
 * current index. It also sends Google Analytics events and shows a tips dialog until a preference
 * marks it as seen.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BlogFragment extends SherlockFragment
{
	/**
	 * Index into FeedAccount's parallel title, date, description and picture arrays.
	 */
	private int iSelected = 0;	
	private WebView mWebView;
	private ImageView logoImageView;
	private String strImage;
	
	private String sTwitter;
	private String sSecColor;	
	
	/**
	 * No-argument constructor for recreation by the system; the index is then read from the
	 * arguments in onCreateView.
	 */
	public BlogFragment()
	{
		iSelected = 0;
	}
	
	public BlogFragment(int iID)
	{
		iSelected = iID;
		//Kept in the arguments, which the system gives back when it recreates the fragment
		Bundle args = new Bundle();
		args.putInt("iSelected", iID);
		setArguments(args);
	}
	
	@SuppressLint("SetJavaScriptEnabled") 
    public View onCreateView(LayoutInflater inflater,
                ViewGroup container, Bundle savedInstanceState)
    {
		// The arguments override the field; a fragment with no arguments keeps index 0.
		if(getArguments() != null)
		{
			iSelected = getArguments().getInt("iSelected");
		}
		Log.i(getClass().getSimpleName(), "Selected Index: " + iSelected);
		
		
        View rootView = inflater.inflate(R.layout.blog, container, false);

        super.onCreate(savedInstanceState);
        
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sZoneID = preferences.getString("AdPublisherID" , "");
        sTwitter = preferences.getString("OWNER_TWITTER", "");
        // Secondary color as hex without '#'; if set, it becomes the body's link color.
        sSecColor = preferences.getString("OWNER_SECCOLOR", "");
        
        Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		
        TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
        title.setText(FeedAccount.getInstance().getTitleArray()[iSelected]);
        
        try
        {
            TextView dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
            
            //Date
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.ENGLISH);
    		// Expects English day and month names in the feed's date format, then reformats it
    		// with a full month name in the default locale; on a ParseException the date view
    		// keeps its layout text.
    		Date date = sdf.parse(FeedAccount.getInstance().getDateArray()[iSelected]);
    		sdf = new SimpleDateFormat("EEE, MMMM dd, yyyy");
    		String dateStr = sdf.format(date);
            dateTextView.setText(dateStr);
        }
        catch (ParseException e) 
        {            
            e.printStackTrace();
        }
        
        //Story
        String strStory = FeedAccount.getInstance().getDescriptionArray()[iSelected]; 
        
        //Clean Story in case any blank lines
        strStory = strStory.replaceAll("\n", "<br />");
        
        Log.v(getClass().getSimpleName(), "Story: " + strStory); 
        
        // Renames the "content-image" class so the bundled stylesheet and script can treat images
        // while they load.
        strStory = strStory.replace("content-image", "divBlogPage_Image_Loading");
        
        // Handles image ids bvimg1 to bvimg15 by adding a class and an onload call, e.g.
        // id="bvimg3" gets handleStoryImage('divBlogPage_Image3', 'bvimg3'); the quoted id in the
        // match keeps bvimg1 from changing bvimg12.
        for (int iImg=1; iImg<=15; iImg++)
        {
        	if(strStory.contains("bvimg"+iImg))
        	{
        		strStory = strStory.replace(" id=\"bvimg"+iImg+"\"", " id=\"bvimg"+iImg+"\" class=\"divBlogPage_Image_ImgTag\" onload=\"handleStoryImage('divBlogPage_Image"+iImg+"', 'bvimg"+iImg+"');\"");
        	}
        }
        
        String strHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
        strHTML += "<html><head>";
        strHTML += "<script type=\"text/javascript\" src=\"file:///android_res/drawable/blog_v3.js\"></script>";
        strHTML += "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/>";
        strHTML += "<title></title></head><body ";
                
        if(sSecColor != null && !sSecColor.equalsIgnoreCase(""))
        {
        	strHTML += "link=\"#" + sSecColor + "\"";
        }
        
        strHTML += ">";
        strHTML += strStory;
        strHTML += "</body></html>";        
        
        mWebView=(WebView) rootView.findViewById(R.id.webView);    
        
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");        
     
        // Each time a page view is built, the host activity is locked to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        // The page comes from the string, with an empty base URL and history URL.
        mWebView.loadDataWithBaseURL("", strHTML, "text/html","utf-8", ""); 
        
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        mWebView.setScrollContainer(false);
        mWebView.setFocusableInTouchMode(false);

        strImage = FeedAccount.getInstance().getPicArray()[iSelected];
        
        Log.v(getClass().getSimpleName(), "Load Image: " + strImage);
        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        
        //Logo Image
        if (strImage != null && !strImage.equalsIgnoreCase(""))
        {        
	        if (logoImageView != null)
	        {	        	
	        	// A tap stores this index as the item in view and then opens the photo screen.
	        	logoImageView.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v)
					{
						FeedAccount.getInstance().setItemInView(iSelected);
						startActivity(new Intent(getActivity(), BlogPhotoActivity.class));		        				
					}
				});
	        	
	        	// The spinner sits in the same parent as the image and is made visible before the
	        	// download starts.
	        	View parentView = (View) rootView.findViewById(R.id.logoImageView).getParent();
				
				ProgressBar spinner;
				if(parentView != null) 
				{
					spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
					if(spinner != null) 
					{
						spinner.setVisibility(View.VISIBLE);	
					}	    									
				}
	        	
	        	// Same full-size URL form as the share action: "-s.jpg" becomes ".jpg".
	        	strImage = strImage.replace("-s.jpg", ".jpg");
	        	new DownloadImageTask(logoImageView, null).execute(strImage);	        	
	        }
        }
        else
        {
        	// With no picture, the image's whole container is hidden.
        	View parentView = (View) rootView.findViewById(R.id.logoImageView).getParent();
        	if(parentView != null) 
        	{
        		parentView.setVisibility(View.GONE);
        	}
        }
        
        //Scroll to Top
        ScrollView scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        // Puts a reused or new view at the top of the article.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.scrollTo(0, 0);
        
        //App Tracking with Google Analytics   	        
        mGaInstance = GoogleAnalytics.getInstance(getActivity());
        // The tracker is kept in a field because onStart uses it.
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
        myTracker.sendEvent(getResources().getString(R.string.app_name), "Blog Page", null, null);
        
        //Tips
        String strPrefTip = preferences.getString("PREF_TIP_BLOG", "");
        // The dialog shows unless the preference is "Y"; the preference is set to "Y" right after,
        // so later pages skip it.
        if(strPrefTip == null || !strPrefTip.equalsIgnoreCase("Y"))
        {
        	new AlertDialog.Builder(getActivity()).setTitle("Tips")
			  .setMessage("Click Main Image to Enlarge it.\n\nSwipe for more articles.")
			  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {		      
			    }
			  }).show();
        }
        
        //Save as shown
        SharedPreferences.Editor edit = preferences.edit();
	    edit.putString("PREF_TIP_BLOG", "Y");						    
	    // commit writes synchronously before the view is returned.
	    edit.commit(); 
        
        return rootView;
    }
	
	/**
	 * Called from the activity's page-change listener, so FeedAccount's current index follows the
	 * page on screen.
	 */
	public void onPageSelected()
	{
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		
		FeedAccount.getInstance().setCurrentIndex(iSelected);
	}
	
    private GoogleAnalytics mGaInstance;
    private Tracker myTracker;

    @Override
    public void onStart() 
    {
      super.onStart();
      // Relies on myTracker having been set in onCreateView, which runs before onStart for a
      // fragment that has a view.
      myTracker.sendView(getResources().getString(R.string.app_name));     
    }
    
    public void scrollToTop()
    {
    	// Does nothing until the fragment's view exists.
    	if(getView() != null)
    	{    	
	    	ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
	        scrollView.fullScroll(ScrollView.FOCUS_UP);
    	}
    }
}
