/*
 * Shows a page bundled in the app's assets in a WebView, with an action bar whose home button
 * closes the screen.
 */
package com.lorrolor;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class WebActivity extends SherlockActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
						
		// Show the Up button in the action bar.
		setTitle("Web");
			
		ActionBar ab = getSupportActionBar();
        ab.setTitle(getTitle());
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        WebView webView = (WebView)findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/index.html");
	}
	
	/**
	 * Finishes the activity for the home button and returns true for every item, so no selection
	 * is passed on to other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        }
        return true;
    }
}
