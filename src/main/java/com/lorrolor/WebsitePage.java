package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class WebsitePage extends Activity {
	private WebView mWebView;
 	 
	// Google Analytics
 	private GoogleAnalytics mGaInstance;
 	private Tracker myTracker; 
	
	 @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
     @Override
    public void onCreate(Bundle savedInstanceState) {
    	 	// The preferences are read before super.onCreate; they need only the context, not the
    	 	// layout.
    	 	Log.i(getClass().getSimpleName(), "Start");
    	 	
        // Site configured in Settings, falling back to the default site
    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         String sOwnerSite = prefs.getString("OWNER_SITE", "");
         Log.i(getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
         // An empty stored site falls back to the R.string.site resource.
         if(sOwnerSite.equals(""))
        	 sOwnerSite = getResources().getString(R.string.site);
    	 
    	 super.onCreate(savedInstanceState);
         setContentView(R.layout.web);
         
         mWebView = (WebView) findViewById(R.id.webView);
         mWebView.getSettings().setJavaScriptEnabled(true);
         mWebView.setWebChromeClient(new WebChromeClient());
         // The universal-access setting exists only from Jelly Bean on, which is why NewApi is
         // suppressed. A file page gets no access to other origins.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	 mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
         }
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
         
         // Load a web page
        mWebView.loadUrl(sOwnerSite);
        
        // Enable local storage
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
               
        // Enable Google Analytics
        mGaInstance = GoogleAnalytics.getInstance(this);
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
        // One analytics event is sent per onCreate, so recreating the activity logs again; onStart
        // sends a screen view on every start.
        myTracker.sendEvent(getResources().getString(R.string.app_name), "Website Page", null, null);
    }	
	 
	@Override 
	public void onStart() {
		super.onStart();   
   
		// Send a screenview to Google Analytics
		myTracker.sendView(getResources().getString(R.string.app_name));
	}
}
