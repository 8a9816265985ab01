/*
 * Builds the layout in code: a black RelativeLayout with the zoomable image filling it and a
 * spinner centred over it. It then styles the action bar from the shared blog title and the
 * owner's colour, and starts a DownloadImageTask that sets the bitmap and hides the spinner when
 * done.
 */
package com.lorrolor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.photo.TouchImageView;

/**
 * Shows the large image of the post FeedAccount has in view (its thumbnail URL with "-s.jpg"
 * made ".jpg"), zoomable, with a spinner until it has downloaded.
 */
public class BlogPhotoActivity extends SherlockActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		
		TouchImageView imageView = new TouchImageView(this);
		layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// DownloadImageTask hides the view with this id beside the image when it is done
		ProgressBar spinner = new ProgressBar(this);
		spinner.setId(R.id.progressBar);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		layout.addView(spinner, lp);
		
		setContentView(layout);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(FeedAccount.getInstance().getBlogTitle());
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The owner's colour is stored without the leading '#', e.g. "336699" becomes "#336699";
		// an empty value leaves the default bar.
		String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			// parseColor throws on a malformed value, so a bad preference is only logged and the
			// screen still opens.
			try {
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + sPrimaryColor)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A post without an image has "" here; its download fails inside the task, which still
		// hides the spinner and leaves the view empty.
		String strImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()];
		// Thumbnail to full size, e.g. "a-s.jpg" becomes "a.jpg".
		new DownloadImageTask(imageView).execute(strImage.replace("-s.jpg", ".jpg"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
