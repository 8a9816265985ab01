/*
 * Shows the current album's photos full screen in a swipeable pager, one page per photo, starting
 * at the photo index chosen in FeedAccount. Each page holds a zoomable image view, a centered
 * spinner and a caption whose view id is its position plus 1234. Tapping the image calls
 * toggleNavBar, which hides or shows the action bar, the fullscreen flag and the captions of the
 * current page and its two neighbours. Scrolling updates FeedAccount's current photo index and the
 * "n of total" title, and sends one analytics event per newly reached photo. The share item shares
 * the photo at that stored index.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class PhotoPageActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener {
	private String sTwitter = "";
	/**
	 * Static, so the shown or hidden state survives recreation of the activity and can be read by
	 * the static adapter. It is reset to true only on a fresh start.
	 */
	private static boolean navBarShowing;
	private GoogleAnalytics mGaInstance;
    private static Tracker myTracker;
    /**
     * The last position reported to analytics. Starting at -1 means the first settled scroll
     * callback always sends an event.
     */
    private int mCurPosition = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_page);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sTwitter = preferences.getString("OWNER_TWITTER", "");
		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		
		// Setup the Action Bar with an Up Caret
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// change color of actionbar
	  	String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
	  	if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
	  		try {
		  	    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
		  	    ab.setBackgroundDrawable(colorDrawable);
	  		}
	  		catch (Exception e) {
	  			e.printStackTrace();
	  		}
	  	}

		// After a rotation or other recreation the previous value is kept, and the block below
		// applies it again.
		if (savedInstanceState == null)
			navBarShowing = true;

		// photo index
		int index = FeedAccount.getInstance().getCurrentPhotoIndex() + 1;
		int total = FeedAccount.getInstance().getCurrentAlbumPhotos().size();
		setTitle(String.valueOf(index) + " of " + String.valueOf(total));

		ExtendedViewPager pagerView = (ExtendedViewPager) findViewById(R.id.pagerView);
		pagerView.setAdapter(new TouchImageAdapter(this));
		pagerView.setOnPageChangeListener(this);
		// Subtracting 1 returns to the zero-based page.
		pagerView.setCurrentItem(index - 1);

		if (!navBarShowing) {
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	  	// Obtain the shared Tracker instance.
		mGaInstance = GoogleAnalytics.getInstance(this);
	  	myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.photo_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		
		if (item.getItemId() == R.id.shareButton) {
			// The photo is looked up through the index that onPageScrolled keeps current, and its
			// title and full URL are passed to ShareItem.
			Album.Photo photo = FeedAccount.getInstance()
					.getCurrentAlbumPhotos()
					.get(FeedAccount.getInstance().getCurrentPhotoIndex());
			ShareItem s = new ShareItem(this);
			s.Share(photo.photoTitle, "",
					photo.getFullPhotoURL());
		}
		
		return true;
	}

	public void toggleNavBar() {
		// set the current captions visibility
		View caption;
		if (navBarShowing) {
			navBarShowing = false;
			getSupportActionBar().hide();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Captions use the id position + 1234, so the current page and the pages just before
			// and after are looked up. A null result means that page isn't built, for example past
			// either end of the album.
			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234);
			if (caption != null) {
				caption.setVisibility(View.INVISIBLE);
			}
			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234 - 1);
			if (caption != null) {
				caption.setVisibility(View.INVISIBLE);
			}
			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234 + 1);
			if (caption != null) {
				caption.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// The reverse of the branch above: the bar is shown, fullscreen is cleared and the
			// captions are made visible.
			navBarShowing = true;
			getSupportActionBar().show();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234);
			if (caption != null) {
				caption.setVisibility(View.VISIBLE);
			}
			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234 - 1);
			if (caption != null) {
				caption.setVisibility(View.VISIBLE);
			}
			caption = findViewById(FeedAccount.getInstance()
					.getCurrentPhotoIndex() + 1234 + 1);
			if (caption != null) {
				caption.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds each page in code. It keeps no photo list of its own and reads FeedAccount on every
	 * call, so its count and content follow the current album.
	 */
	static class TouchImageAdapter extends PagerAdapter {

		Activity activity;
		
		public TouchImageAdapter(Activity a) {
			activity = a;
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return FeedAccount.getInstance().getCurrentAlbumPhotos().size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			final RelativeLayout layout = new RelativeLayout(container.getContext());
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			TouchImageView img = new TouchImageView(container.getContext());
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PhotoPageActivity) activity).toggleNavBar();
				}
			});

			Album.Photo photo = FeedAccount.getInstance()
					.getCurrentAlbumPhotos().get(position);

			// Start download
			String url = photo.getFullPhotoURL();
			// When the download completes, the runnable hides the view with the id progressBar,
			// looked up in this page's own layout.
			new DownloadImageTask(img, new Runnable() {
				public void run() {
					ProgressBar pb = (ProgressBar) layout
							.findViewById(R.id.progressBar);
					pb.setVisibility(ProgressBar.INVISIBLE);
				}
			}).execute(url);

			layout.addView(img, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			ProgressBar progressBar = new ProgressBar(container.getContext());
			// Every page's spinner gets the same id, R.id.progressBar, so it is looked up within its page.
			progressBar.setId(R.id.progressBar);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			progressBar.setLayoutParams(lp);
			layout.addView(progressBar);

			// add text label under photo
			TextView captionTextView = new TextView(container.getContext());
			// toggleNavBar finds the caption by this id; for example, page 5 gets 1239.
			captionTextView.setId(position + 1234);
			captionTextView.setText(photo.photoTitle);
			captionTextView.setTextColor(Color.WHITE);
			captionTextView.setGravity(Gravity.CENTER);
			captionTextView.setPadding(5, 5, 5, 10);

			RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			captionParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
					RelativeLayout.TRUE);
			captionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);

			captionTextView.setLayoutParams(captionParams);
			// New pages follow the current bar state, so pages built while in fullscreen start
			// with hidden captions.
			captionTextView.setVisibility((navBarShowing) ? View.VISIBLE
					: View.INVISIBLE);
			layout.addView(captionTextView);

			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page layout itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the layout that instantiateItem added for this position.
			RelativeLayout layout = (RelativeLayout) object;
			container.removeView(layout);
		}

		private LayoutInflater inflater = null;
	}

	/**
	 * Runs on every scroll step, not only when a page settles. The stored index and title
	 * therefore follow the position the pager reports during a drag.
	 */
	@SuppressWarnings("deprecation")
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// set the photo index label
		FeedAccount.getInstance().setCurrentPhotoIndex(position);

		int index = FeedAccount.getInstance().getCurrentPhotoIndex() + 1;
		int total = FeedAccount.getInstance().getCurrentAlbumPhotos().size();
		setTitle(String.valueOf(index) + " of " + String.valueOf(total));

		ActionBar ab = getSupportActionBar();
		// The action bar title is rendered as bold white text through HTML.
		ab.setTitle(Html.fromHtml("<font color=\"#ffffff\"><b>" + getTitle() + "</b></font>"));
		
		// Sends an event only once a page has settled at a new position, so the many scroll
		// callbacks for one page, or a drag that is released without switching, produce no extra event.
		if ( mCurPosition != position && positionOffset == 0 ) {
			// We're on a different image so we can send off the photo url to tracker
			Album.Photo photo = FeedAccount.getInstance()
					.getCurrentAlbumPhotos().get(position);
			myTracker.sendEvent(getResources().getString(R.string.app_name), 
								"Photos",
								photo.getFullPhotoURL(),
								null);
			Log.v(getClass().getSimpleName(), "Track Event: " + photo.getFullPhotoURL());
			mCurPosition = position;
		}
	}

	/**
	 * Page changes are handled in onPageScrolled instead.
	 */
	public void onPageSelected(int position) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
