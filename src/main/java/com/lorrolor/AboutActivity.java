/*
 * Builds an About screen for the app owner. onCreate reads owner details and colors from default
 * SharedPreferences, assembles a single HTML string from them and shows it in a WebView, then
 * creates an analytics tracker and sends an event. The action bar is tinted from a stored color,
 * and its home button closes the screen. onStart reuses the tracker created in onCreate to send a
 * page view, so onCreate must run first, which the activity lifecycle guarantees.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class AboutActivity extends SherlockFragmentActivity  {
	//Instance & Tracker for Analytics
    private GoogleAnalytics 	mGaInstance;
    /**
     * Assigned at the end of onCreate and read in onStart.
     */
    private Tracker 			myTracker;
    
    /**
     * Renders the generated HTML page, which is loaded once per onCreate.
     */
    private WebView mWebView;
    	
	 public void onCreate(Bundle savedInstanceState) {	
		   Log.i(getClass().getSimpleName(), "Start");	
		   super.onCreate(savedInstanceState);
		   
		   ActionBar actionBar = getSupportActionBar();
		   actionBar.setHomeButtonEnabled(true);	
		   actionBar.setDisplayHomeAsUpEnabled(true);
		   actionBar.setTitle(getTitle());
		   
		   SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
		   //Title Color
			String sPrimaryColor = mPreferences.getString("OWNER_PRIMARYCOLOR", "");
			// The stored color is a hex string without '#', so "FF0000" becomes "#FF0000".
			// Color.parseColor throws on a malformed value; the exception is caught, and the
			// action bar keeps its default background.
			if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")){
				try {
				    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
				    actionBar.setBackgroundDrawable(colorDrawable);
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
		   
		   setContentView(R.layout.about);		   
		   mWebView = (WebView) findViewById(R.id.webView);
		   mWebView.setWebChromeClient(new WebChromeClient());
		   
		   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		   
		   // Only the description keeps raw markup, with newlines turned into <br /> so its line
		   // breaks survive in HTML. Every other preference value below is HTML-encoded before it
		   // goes into tags or attributes.
		   String sDesc		= mPreferences.getString("OWNER_DESCRIPTION", "").replaceAll("\n", "<br />");
		   String sSite		= TextUtils.htmlEncode(mPreferences.getString("OWNER_SITE", ""));
		   String sFacebook	= TextUtils.htmlEncode(mPreferences.getString("OWNER_FACEBOOK", ""));
		   String sTwitter	= TextUtils.htmlEncode(mPreferences.getString("OWNER_TWITTER", ""));
		   String sIG		= TextUtils.htmlEncode(mPreferences.getString("OWNER_INSTAGRAM", ""));
		   String sVimeo	= TextUtils.htmlEncode(mPreferences.getString("OWNER_VIMEO", ""));
		   String sFlickr	= TextUtils.htmlEncode(mPreferences.getString("OWNER_FLICKR", ""));
		   
		   //Link Color
			String sSecColor = TextUtils.htmlEncode(mPreferences.getString("OWNER_SECCOLOR", ""));
		   
		   String strHTML			= "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title></title></head><body ";
		   
		   // The link attribute on body colors every link with the secondary color. When that
		   // preference is empty, the tag closes with no attribute.
		   if(sSecColor != null && !sSecColor.equalsIgnoreCase("")){
			   strHTML += "link=\"#" + sSecColor + "\"";
		   }
		   
		   strHTML += ">";
		   
		   // The header image path joins the userid and username string resources with a hyphen.
		   strHTML += "<center><img src=\"http://www.appmaker.example/images/users/" + getResources().getString(R.string.userid) + "-" + getResources().getString(R.string.username) + ".jpg\" border=\"0\" /></center><br/><br/>";

		   strHTML += sDesc;
		   
		   // Each contact section is appended only when its value is non-empty. An unset
		   // preference yields "", which leaves out the whole line, label and link alike. The
		   // social values are appended as a path after each service's base address.
		   if(sSite != null && !sSite.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Website:</b> <a href=\"" + sSite + "\" target=\"_blank\">" + sSite + "</a>";
		   
		   if(sFacebook != null && !sFacebook.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Facebook:</b> <a href=\"http://www.facebook.com/" + sFacebook + "\" target=\"_blank\">http://www.facebook.com/" + sFacebook + "</a>";
		   
		   if(sTwitter != null && !sTwitter.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Twitter:</b> <a href=\"http://www.twitter.com/" + sTwitter + "\" target=\"_blank\">http://www.twitter.com/" + sTwitter + "</a>";
		   
		   if(sIG != null && !sIG.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Instagram:</b> <a href=\"http://www.instagram.com/" + sIG + "\" target=\"_blank\">http://www.instagram.com/" + sIG + "</a>";
		   
		   if(sVimeo != null && !sVimeo.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Vimeo:</b> <a href=\"http://www.vimeo.com/" + sVimeo + "\" target=\"_blank\">http://www.vimeo.com/" + sVimeo + "</a>";
		   
		   if(sFlickr != null && !sFlickr.equalsIgnoreCase(""))
			   strHTML += "<br/><br/><b>Flickr:</b> <a href=\"http://www.flickr.com/" + sFlickr + "\" target=\"_blank\">http://www.flickr.com/" + sFlickr + "</a>";		   
		   
		   // The version footer is added only if the package lookup succeeds. On
		   // NameNotFoundException the page ends without it.
		   try {
			    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    
			    strHTML += "<br/><br/><br/><br/><center>Version " + pInfo.versionName + "</center><br/>";
			    
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
		   strHTML += "</body></html>";
		   // Loading with an empty base URL and UTF-8 renders the string itself as the document
		   // rather than fetching anything.
		   mWebView.loadDataWithBaseURL("", strHTML, "text/html", "UTF-8", "");
		   
		   // Google Analytics Tracking
		   mGaInstance = GoogleAnalytics.getInstance(this);
		   // The tracking id comes from a string resource, so changing the analytics property
		   // needs no code change.
		   myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
		   myTracker.sendEvent(getResources().getString(R.string.app_name), "About Page", null, null);
	 }
	 
	 public void onStart(){
		 super.onStart();
		 myTracker.sendView(getResources().getString(R.string.app_name));		 
	 }
	 
	 /**
	  * Returns true for every item, so no selection reaches the superclass. Only the home id does
	  * anything: it finishes the activity and returns to whatever screen started it.
	  */
	 public boolean onOptionsItemSelected(MenuItem item) {
		 	switch (item.getItemId()) {
	        case android.R.id.home:
	            // Home / Up button closes this screen
	            finish();
	        }
	        
	        return true;
		 }
}
