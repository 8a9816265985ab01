/*
 * Shows a user's timeline as a list, fed by TwitterAPI.downloadUserTweets through listener
 * callbacks. Each result is merged into the static twitterStatuses list without duplicates and
 * sorted newest first; a new TwitterTimelineRowAdapter is then installed to redraw the list. Three
 * paths start a fetch: refreshTwitterFeed, called by the host activity or by pull-to-refresh;
 * onPageSelected; and loadNextTwitterFeedPage, which the scroll listener calls at the end of the
 * list and which asks for the next page. The spinner's visibility doubles as the in-progress flag
 * that blocks overlapping page loads.
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import twitter4j.Status;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class TwitterFragment extends SherlockFragment {

	/**
	 * Static, so loaded statuses outlive this fragment instance and are listed at once by the next
	 * onCreateView. It stays null until the first successful download.
	 */
	private static List<Status> twitterStatuses = null;
	
	/**
	 * Filled by each adapter constructed, from the activity it is given.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Last page loaded; reset to 1 in onCreateView and raised by one each time loadNextTwitterFeedPage
	 * loads the next page.
	 */
	private int currentPage;
	
	private ProgressBar progressSpinner;
	private PullToRefreshLayout pullToRefreshLayout;
	private ListView twitterListView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
	
		View rootView = inflater.inflate(R.layout.twitter, container, false);
        // Returning null here leaves the fragment with no view.
        if (rootView == null) {
        	return null;
        }
        
        progressSpinner = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
	    pullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		twitterListView = (ListView) rootView.findViewById(R.id.twitterListView);
		
		// With no activity, only the bare view is returned, and the preference, pull-to-refresh
		// and scroll setup are all skipped.
		if (getActivity() == null) {
			return rootView;
		}
	    
		// TwitterAPI keeps these values in static fields, so this must run before any download or
		// profile action.
		TwitterAPI.saveFileDir = getActivity().getFilesDir().getAbsolutePath() + File.separator + "t_cache";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		TwitterAPI.twitterUser = preferences.getString("OWNER_TWITTER", "");
		
		// An empty preference falls back to the account name in the string resources.
		if (TwitterAPI.twitterUser.equalsIgnoreCase("")) {
			TwitterAPI.twitterUser = getResources().getString(R.string.twitter);
		}
		
		Log.i(getClass().getSimpleName(), "Twitter: " + TwitterAPI.twitterUser);
		
		currentPage = 1;
		
		ActionBarPullToRefresh.from(getActivity())
		.allChildrenArePullable()
		.listener(new OnRefreshListener() {

			@Override
			public void onRefreshStarted(View view) {
				// The pull header is cleared at once; the list's own spinner shows the download's
				// progress instead.
				refreshTwitterFeed();
				pullToRefreshLayout.setRefreshing(false);
			}
			
		})
		.options(Options.create()
				.noMinimize()
				.build())
		.setup(pullToRefreshLayout);
		
		DefaultHeaderTransformer ht = (DefaultHeaderTransformer) pullToRefreshLayout.getHeaderTransformer();
		ht.setRefreshingText(getString(R.string.ptr_title));
		
		// Statuses kept from an earlier instance are listed before any new fetch finishes.
		if (twitterStatuses != null) {
			twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
		}
		
		twitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Runs on every scroll event. While a page is loading, the spinner check in
				// loadNextTwitterFeedPage stops repeated triggers.
				if (twitterListView.getAdapter() != null && twitterStatuses != null) {
					View v = twitterListView.getChildAt(twitterListView.getChildCount() - 1);

					// load the next page once the last row is fully visible
					if (twitterListView.getLastVisiblePosition() == twitterListView.getAdapter().getCount() - 1 &&
							v != null &&
							v.getBottom() <= twitterListView.getHeight()) {		

						loadNextTwitterFeedPage();

					}
				}
			}

		});
		
        return rootView;
    }
	
	/**
	 * Unlike onCreateView, this takes the preference as it is, with no string-resource fallback.
	 * It sets the title on the platform action bar before refreshing.
	 */
	public void onPageSelected() {

		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String title = "@" + preferences.getString( "OWNER_TWITTER", "" );
		TwitterAPI.twitterUser = preferences.getString("OWNER_TWITTER", "");
		getActivity().getActionBar().setTitle(title);
		
		refreshTwitterFeed();
		
	}

	/**
	 * Fetches without a page number. When offline or on failure, it shows the error dialog and
	 * installs a new adapter. The list then redraws from whatever twitterStatuses holds, or as the
	 * single no-listing row.
	 */
	public void refreshTwitterFeed() {

		if (Connectivity.isNetworkOnline(getActivity())) {

			progressSpinner.setVisibility(View.VISIBLE);

			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {

				@Override
				public void twitterTimelineDownloadFinished(List<Status> result) {

					// Merging keeps earlier pages, and a status the list already contains (as
					// judged by Status.equals) is skipped. If nothing is loaded yet, the result
					// list itself becomes the store.
					if (twitterStatuses != null) {

						for (Status status : result) {
							if (!twitterStatuses.contains(status)) {
								twitterStatuses.add(status);
							}
						}
					} else {
						twitterStatuses = result;
					}

					// newest first
					Collections.sort(twitterStatuses, new Comparator<Status>() {
						public int compare(Status x, Status y) {
							// Negating the comparison reverses it, so a later creation date sorts
							// before an earlier one.
							return -x.getCreatedAt().compareTo(y.getCreatedAt());
						}
					});
					
					progressSpinner.setVisibility(View.INVISIBLE);
					
					// getActivity() is null once the fragment is detached; the adapter needs an
					// activity, so the swap is skipped then.
					if (getActivity() != null) {
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
					}
				}
				
				public void twitterTimelineDownloadFailed() {
					progressSpinner.setVisibility(View.INVISIBLE);

					if (getActivity() != null) {
						// Posted through runOnUiThread so the dialog is built on the UI thread
						// whatever thread delivers the callback.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.timeline_error_title))
								.setMessage(getString(R.string.timeline_error_message))
								.setPositiveButton("OK", null)
								.show();
							}
						});
						
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
					}
				}
			});

		} else {
			
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.timeline_error_title))
						.setMessage(getString(R.string.timeline_error_message))
						.setPositiveButton("OK", null)
						.show();
					}
				});
				twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
			}
		}
		
	}
	
	public void loadNextTwitterFeedPage() {
		// There is nothing to page through until a first load has set the list.
		if (twitterStatuses == null) {
			return;
		}
		// A visible spinner means a download is in flight; returning here keeps the scroll
		// listener from starting overlapping requests.
		if (progressSpinner.getVisibility() == View.VISIBLE) {
			return;
		}

		if (Connectivity.isNetworkOnline(getActivity())) {

			progressSpinner.setVisibility(View.VISIBLE);

			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {

				@Override
				public void twitterTimelineDownloadFinished(List<Status> result) {
						// After the first page, the next call asks for page 2, then 3, and so on;
						// a page that did not load is asked for again.
						currentPage++;
					
						// Same merge and sort as in refreshTwitterFeed, so statuses from later
						// pages are added and then fall into date order.
						if (twitterStatuses != null) {

							for (Status status : result) {
								if (!twitterStatuses.contains(status)) {
									twitterStatuses.add(status);
								}
							}
						} else {
							twitterStatuses = result;
						}

					// newest first
					Collections.sort(twitterStatuses, new Comparator<Status>() {
						public int compare(Status x, Status y) {
							return -x.getCreatedAt().compareTo(y.getCreatedAt());
						}
					});
					
					progressSpinner.setVisibility(View.INVISIBLE);
					
					if (getActivity() != null) {
						// keep the scroll position across the adapter swap
						Parcelable listState = twitterListView.onSaveInstanceState();
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
						twitterListView.onRestoreInstanceState(listState);
					}
				}
				
				// Unlike the refresh path, a failure here keeps the current adapter, so the rows
				// already shown stay in place.
				public void twitterTimelineDownloadFailed() {
					progressSpinner.setVisibility(View.INVISIBLE);

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(getActivity())
								.setTitle(getString(R.string.timeline_error_title))
								.setMessage(getString(R.string.timeline_error_message))
								.setPositiveButton("OK", null)
								.show();
							}
						});
					}
				}
			}, currentPage + 1);

		} else {
			
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.timeline_error_title))
						.setMessage(getString(R.string.timeline_error_message))
						.setPositiveButton("OK", null)
						.show();
					}
				});
			}
		}
	}

	public class TwitterTimelineRowAdapter extends BaseAdapter {

        /**
         * Activity used to build the options dialog; the link dialog and the share actions use
         * getActivity() instead.
         */
        private Activity activity;
        
        public TwitterTimelineRowAdapter(Activity a) {
            activity = a;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * With three statuses the count is 5: rows 0, 2 and 4 are tweets and rows 1 and 3 are
         * spacers. With none, the single row at position 0 is even, so getView makes it the
         * no-listing row.
         */
        public int getCount() {
            // tweets are interleaved with blank padding rows; one row when there is nothing to list
        	return (twitterStatuses != null && !twitterStatuses.isEmpty()) ? (twitterStatuses.size() * 2) - 1 : 1;
        }

        /**
         * Both this and getItemId return the row position itself, not a status.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View vi = null;
		
			if (position % 2 == 1) { // blank item for padding
				vi = inflater.inflate(R.layout.twitter_timeline_blank_row, null);

			} else {

				vi = inflater.inflate(R.layout.twitter_timeline_row, null);

				if (twitterStatuses != null && !twitterStatuses.isEmpty() && vi != null) {
					// Halving maps an even row back to its status; row 4, for example, shows
					// status 2.
					position /= 2;
					
					final Status twitterStatus = twitterStatuses.get(position);
					
					LinkEnabledTextView tweetTextView = (LinkEnabledTextView) vi.findViewById(R.id.tweetTextView);
					// Clicked links come back here. A '#' or '@' prefix is turned into a Twitter
					// hashtag or profile address built from the text after the prefix, and any
					// other text is used as the address itself. Nothing opens until the user
					// confirms the dialog.
					tweetTextView.setOnTextLinkClickListener(new LinkEnabledTextView.TextLinkClickListener() {
						
						public void onTextLinkClick(View textView, final String clickedString) {
							
							String sURL = "";
							String titlePart = "";
							if (clickedString.charAt(0) == '#') {
								titlePart = getString(R.string.app_exit_hashtag, clickedString);
								
								sURL = "https://www.twitter.com/hashtag/" + clickedString.substring(1);
							} else if (clickedString.charAt(0) == '@') {
								titlePart = getString(R.string.app_exit_profile, clickedString);
								
								sURL = "https://www.twitter.com/" + clickedString.substring(1);
							} else {
								titlePart = getString(R.string.app_exit_http) + "\n";
								
								sURL = clickedString;
								
								sURL = sURL.replace("\u00e2\u20ac\ufffd", ""); // strip stray mis-encoded characters
								
								titlePart += sURL;
							}
							// Copied into a final local so the anonymous click listener can
							// capture it.
							final String urlStr = sURL;
							
							new AlertDialog.Builder(getActivity())
								.setTitle("Notice")
								.setMessage(titlePart)
								.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					                  	public void onClick(DialogInterface dialog, int whichButton) {
					                  		Intent browserIntent = new Intent( Intent.ACTION_VIEW , Uri.parse(urlStr) );
											startActivity(browserIntent);
										}
								})
								.setNegativeButton("Cancel", null)
								.show();
							
						}
					});
					
					tweetTextView.gatherLinksForText(twitterStatus.getText() + " ");
			        tweetTextView.setLinkTextColor(getResources().getColor(R.color.twitter_link));
			        
			        MovementMethod m = tweetTextView.getMovementMethod();
			        
			        // Installs LinkMovementMethod only when no method or a different one is set
			        // and links are clickable, so taps on link spans reach their handlers.
			        if ((m == null || !(m instanceof LinkMovementMethod)) && tweetTextView.getLinksClickable()) {
			            tweetTextView.setMovementMethod(LinkMovementMethod.getInstance());
			        }
					
					ImageView userIconView = (ImageView) vi.findViewById(R.id.userIconView);
					
					String url = twitterStatus.getUser().getProfileImageURL();
					
					// A cached bitmap is shown at once; otherwise DownloadImageTask fetches the
					// URL into the view asynchronously.
					Bitmap img = TwitterAPI.getImage(url);
					if (img != null) {
						userIconView.setImageBitmap(img);
					} else {
						DownloadImageTask dit = new DownloadImageTask(userIconView);
						dit.execute(url);
					}
					
					TextView tweetDateView = (TextView) vi.findViewById(R.id.tweetDateView);
					// Relative time at minute resolution, switching to a plain date beyond a week;
					// the first character is then upper-cased.
					String sDate = DateUtils.getRelativeDateTimeString(getActivity(), twitterStatus.getCreatedAt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "";
					sDate = sDate.substring(0, 1).toUpperCase() + sDate.substring(1);
					tweetDateView.setText(sDate);
					
					ImageButton optionsButton = (ImageButton) vi.findViewById(R.id.optionsButton);
					
					optionsButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle("Select an Option");
							String[] items = { getString(R.string.share_on_twitter), getString(R.string.share_on_facebook), getString(R.string.show_on_twitter) };
							// The which index follows the items array: 0 shares on Twitter, 1
							// shares on Facebook and 2 opens the status page.
							builder.setItems(items, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	switch (which) {
										case 0: {
											TwitterAPI.shareTwitterStatus(getActivity(), twitterStatus);
											break;
										} case 1: {
											TwitterAPI.shareOnFacebook(getActivity(), twitterStatus);
											break;
										} case 2: {
											TwitterAPI.openTwitterStatusPage(getActivity(), twitterStatus);
											break;
										}
							    	}
							    }
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.getListView().setSelection(0);
							alertDialog.show();
						}
					});
					
				} else {
					
					// Used when there are no statuses, for the single row that getCount reports.
					vi = inflater.inflate(R.layout.twitter_timeline_no_listing_row, null);
					
				}
			}
			return vi;
        }
	}
	
	public void scrollToTop() {
		// Animates the list back to its first row.
		twitterListView.smoothScrollToPosition(0);
	}
}
