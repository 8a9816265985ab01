/*
 * Drives the audio player screen for the current selection of the shared FeedAccount: SoundCloud
 * tracks, RSS feed items or a live stream. The screen fills its views from that account, hands the
 * track URL to the MediaPlayerService singleton, and then reacts to the service's delegate
 * callbacks to update the play button, seek bar, duration and an ongoing notification. SoundCloud
 * stream URLs are first resolved in SoundCloudAPIResolveTask. A banner task places an ad in the
 * layout, and a download task copies the current track into the public Downloads folder. State is
 * shared through the FeedAccount selection index, the static repeat flag and the service's track
 * index.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.AdListener;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.ShareItem;
import com.lorrolor.music.FeedAccount.AccountType;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the MediaPlayerService delegate for as long as it is the registered delegate. Every
 * callback below reads the same FeedAccount selection to find the matching title and list length.
 */
public class MusicPlayerActivity extends SherlockActivity implements MediaPlayerService.MediaPlayerServiceDelegate
{
	/**
	 * Fixed id used both to post the playing notification and to cancel it, so every cancel call
	 * here removes the notification posted in trackStartedPlaying.
	 */
	public static final int	NOTIFICATION_ID	= 10;

	private ProgressDialog	loadingDialog;
	private Handler			handler;
	/**
	 * Static, so it is shared by every instance of this screen. onCreate resets it to false on
	 * each creation, and nextTrack, previousTrack and the button icons all read it to decide
	 * whether the list wraps around.
	 */
	private static boolean	repeat;
	private AdView			adView;
	private MMAdView		adViewMM;
	private RefreshHandler	mmHandler;
	/**
	 * Becomes "admob" only when the AdMob branch of showBanner runs; onResume and onPause use it
	 * to decide whether to forward the lifecycle call to adView.
	 */
	private String			mAdType			= "";
	/**
	 * Last artwork URL handed to DownloadImageTask, kept so the share action can pass the image
	 * along with the title.
	 */
	private String			strImageURL		= null;
	/**
	 * Link to the current item (SoundCloud permalink, feed guid or the site string for live
	 * audio), passed to ShareItem from the options menu.
	 */
	private String			sPermalink;
	/**
	 * Account type captured once in onCreate; the play button listener compares against this value
	 * rather than re-reading FeedAccount.
	 */
	private FeedAccount.AccountType mFeedType;
	/**
	 * Publisher id of the banner now shown; showBanner compares the stored id against it so that
	 * the same ad is not reloaded.
	 */
	private String			sCurrentPubID	= "";
	/**
	 * Kept as fields so onDestroy can unregister the same listener instance with LISTEN_NONE.
	 */
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneCallListener;

	/**
	 * The order of steps matters here. The content view must be set before loadCurrentTrack looks
	 * up views, the loading dialog and analytics tracker must exist before it shows the dialog and
	 * sends events, and the delegate must be registered before a track load starts so the
	 * service's callbacks reach this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// If we are switching from Radio to a Music Player (Tracks or Listen Live), make sure we kill the Radio
        try {
        	// Resets the radio screen's play button image and stops and resets the shared player,
        	// so audio from the radio section does not keep playing under this player. Any failure
        	// is only printed, so creation continues.
        	if( com.lorrolor.radio.FeedAccount.getRadioPlayBtn() != null ) {
        		com.lorrolor.radio.FeedAccount.getRadioPlayBtn().setImageResource(R.drawable.play_flat_circle);
        	}
        	MediaPlayerService.getInstance().stop();
        	MediaPlayerService.getInstance().reset();
        } catch( Exception ex ) {
             ex.printStackTrace()	;
        }
		
		// The "accttype" extra switches the account to live audio, but only when the listenlive
		// string resource holds a URL. A track index of -1 makes trackEndedPlaying ignore the end
		// of the stream instead of advancing through a list.
		String sExtraAcctType = getIntent().getExtras().getString("accttype");
		if (sExtraAcctType != null) {
			Log.i(getClass().getSimpleName(), "Extra: " + sExtraAcctType);
			if (sExtraAcctType.equals("listenlive")) {
				if (!getResources().getString(R.string.listenlive).equals("")) {
					FeedAccount.getInstance().setAcctType(AccountType.AT_LISTENLIVE);
					FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));
					MediaPlayerService.getInstance().setTrackIndex(-1);
				}
			}
		}
		
		Log.i(getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());

		// Read after the optional switch above, so a live launch stores AT_LISTENLIVE here.
		mFeedType = FeedAccount.getInstance().getAcctType();
		super.onCreate(savedInstanceState);
		
	    mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // Pauses playback for phone calls and resumes afterwards only if this listener itself did
	    // the pausing. Example: playing, then ringing, then answered (offhook), then hung up
	    // (idle) gives one pause at ringing, no action at offhook, and one resume at idle.
	    mPhoneCallListener = new PhoneStateListener() {
	        // True from ringing until idle, so the offhook that follows an incoming call does not
	        // pause a second time.
	        private boolean mIncommingCall = false;
	        // Records whether the player was playing at the moment of pausing; only then does idle
	        // toggle it back on.
	        private boolean mShouldResume = false;

	        @Override
	        public void onCallStateChanged(int state, String incomingNumber) {
	            Log.d("PhoneStateListener", "Call from " + incomingNumber + ": " + state);

	            switch (state) {
	                case TelephonyManager.CALL_STATE_IDLE:
	                    mIncommingCall = false;
	                    resumeIfNeeded();
	                    break;
	                // Offhook without a preceding ring is an outgoing call, which also pauses
	                // playback.
	                case TelephonyManager.CALL_STATE_OFFHOOK:
	                    if (!mIncommingCall) {
	                        pauseIfNeeded();
	                    }
	                    break;
	                case TelephonyManager.CALL_STATE_RINGING:
	                    mIncommingCall = true;
	                    pauseIfNeeded();
	                    break;
	            }
	        }

	        // togglePlayPause is only called when the player is actually playing, because calling
	        // it on a paused player would start playback instead of stopping it.
	        private void pauseIfNeeded() {
	            mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
	    		Log.i(getClass().getSimpleName(), "pauseIfNeeded: " + mShouldResume);
	            if (mShouldResume) {
	            	MediaPlayerService.getInstance().togglePlayPause();
	            }
	        }

	        // Clears the flag before toggling, so repeated idle events resume at most once.
	        private void resumeIfNeeded() {
	    		Log.i(getClass().getSimpleName(), "resumeIfNeeded: " + mShouldResume);
	            if (mShouldResume) {
	                mShouldResume = false;
	            	MediaPlayerService.getInstance().togglePlayPause();
	            }
	        }
	    };
	    mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);		

		// Live audio uses its own layout and keeps the default action bar. Every other account
		// type gets an up button, a title taken from the "btnBack" extra and a tinted action bar.
		if (FeedAccount.getInstance().getAcctType() == AccountType.AT_LISTENLIVE) {
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				setContentView(R.layout.listen_live_large);
			} else {
				setContentView(R.layout.listen_live);
			}
		} else {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			this.setTitle(getIntent().getExtras().getString("btnBack"));

			// see if there is an options primary color and if so, update the background
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The stored colour is six hex digits without the hash sign. An empty or missing
			// preference falls back to black, so the parse below always receives some value.
			String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
			if ((sPrimaryColor == null) || (sPrimaryColor.equalsIgnoreCase("")))
				sPrimaryColor = "000000";
			if ((sPrimaryColor != null) && (!sPrimaryColor.equalsIgnoreCase(""))) {
				try {
					// An invalid colour string makes parseColor throw; the catch leaves the action
					// bar with its default background.
					ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
					actionBar.setBackgroundDrawable(colorDrawable);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				setContentView(R.layout.music_player_large);
				try {
					// create a variation of the primary color for dark
					float[] hsv = new float[3];
					// Builds the darker end of the gradient by halving the HSV value. Example: a
					// colour with value 0.6 becomes value 0.3 with the same hue and saturation.
					int colorDark = Color.parseColor("#" + sPrimaryColor);
					Color.colorToHSV(colorDark, hsv);
					hsv[2] *= 0.5f; // value component
					colorDark = Color.HSVToColor(hsv);

					// Set Gradient Background
					View vBottom = findViewById(R.id.player_bottom_section);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#" + sPrimaryColor), colorDark });
					gd.setCornerRadius(0.0f);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						vBottom.setBackground(gd);
					} else {
						vBottom.setBackgroundDrawable(gd);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setContentView(R.layout.music_player);
			}
		}

		// Not cancelable, so the user cannot dismiss it while a track loads. trackStartedPlaying
		// or an error path dismisses it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage("Loading...");

		mGaInstance = GoogleAnalytics.getInstance(this);
		myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

		// Registers this screen as the target for the service's loading, playing, paused, ended
		// and error callbacks.
		MediaPlayerService.getInstance().setDelegate(this);

		// Every new screen starts with repeat off; the repeat button icon from the layout is
		// expected to match that state.
		repeat = false;
		loadCurrentTrack();
		// The banner task does its view work on the main thread; see LoadBannerTask.
		new LoadBannerTask(this).execute();
	}
	
	/**
	 * Converts the ad width from dp to pixels for this screen's density and compares it with the
	 * display width.
	 */
	protected boolean canFit(int adWidth) {
		int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		return metrics.widthPixels >= adWidthPx;
	}

	/**
	 * Fills the views for the selected item and wires the controls. If the service is neither
	 * playing nor paused on the current selection, it shows the loading dialog and starts a load;
	 * if it is, it only refreshes the views and resumes or keeps playing. nextTrack, previousTrack
	 * and the live play button call it again after changing state, so each call re-attaches all
	 * listeners.
	 */
	public void loadCurrentTrack()
	{

		// Without an account type nothing below can find a list or URL, so the user is told to
		// reload and the screen closes on OK.
		if (FeedAccount.getInstance().getAcctType() == null) {
			new AlertDialog.Builder(this).setTitle("Error").setMessage("Please reload the track.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							MusicPlayerActivity.this.finish();
						}
					}).show();
			loadingDialog.dismiss();
		} else {

			if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
				Log.v(getClass().getSimpleName(), "Set Dark Theme");
				LinearLayout descFrame = (LinearLayout) findViewById(R.id.descFrame);
				descFrame.setBackgroundColor(Color.BLACK);
			}

			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			// A new Handler is made on each call; updateSeekBarProgress posts its one-second ticks
			// through whichever handler is current.
			handler = new Handler();

			// The fresh-load branch: nothing is loaded for this selection yet, so the UI is filled
			// and a load is started.
			if (!MediaPlayerService.getInstance().isCurrentSelectionPlaying()
					&& !MediaPlayerService.getInstance().isCurrentSelectionPaused()) {

				loadingDialog.show();

				/**
				 * Update UI using data
				 */
				switch (FeedAccount.getInstance().getAcctType()) {
				case AT_SOUNDCLOUD:
					// optJSONObject returns null for an index outside the array; the getString
					// call below then throws inside the try and ends in the error dialog.
					JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
					JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);

					try {
						// update album image
						String artworkURL = trackObject.getString("artwork_url");
						// org.json returns the text "null" for a JSON null, so both forms fall
						// back to the avatar of the first track's user.
						if ((artworkURL == null) || (artworkURL.equals("null"))) // use host for image
							artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");

						if (artworkURL != null) {
							// The large player asks for the "-crop" artwork variant in place of
							// "-large" by rewriting the URL.
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
								artworkURL = artworkURL.replace("-large", "-crop");

							Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
							strImageURL = artworkURL;
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						}

						// update title
						String title = trackObject.getString("title");
						((TextView) findViewById(R.id.titleTextView)).setText(title);

						if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							// update artist
							String sArtist = getResources().getString(R.string.musictitle);
							if (sArtist.equals(""))
								sArtist = getResources().getString(R.string.app_name);
							((TextView) findViewById(R.id.artistTextView)).setText(sArtist);

							// update duration
							int duration = trackObject.getInt("duration");
							// SoundCloud durations are in milliseconds. Example: 215000 gives 215
							// s, so 35 seconds and 3 minutes, shown as "3:35"; seconds below 10
							// get a leading zero.
							long seconds = (duration / 1000) % 60;
							long minutes = (duration / 1000) / 60;
							((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds));

							// update date and format it
							String createdDate = trackObject.getString("created_at");
							// Parses the "created_at" form with slashes and a numeric zone and
							// shows it as "MMM dd, yyyy". A parse failure throws into the catch
							// below and ends in the error dialog.
							SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
							Date date = format.parse(createdDate);
							String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
							((TextView) findViewById(R.id.dateTextView)).setText(dateStr);

							// update desc
							String desc = trackObject.getString("description");
							// Skips both a missing value and the "null" text that a JSON null
							// yields. Newlines become <br/> because the text is shown as HTML in a
							// WebView, and the dark theme prepends a style that paints the page
							// black with white text.
							if ((desc != null) && (!desc.equals("null"))) {
								Log.v(getClass().getSimpleName(), "Desc 4: " + desc);
								desc = desc.replace("\n", "<br/>");
								if (getResources().getString(R.string.bDarkTheme).equals("Y"))
									desc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + desc;
								WebView webView = (WebView) findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								// The screen is locked to portrait whenever a description is
								// loaded into the WebView.
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
							}
						}
						// update permalink
						sPermalink = trackObject.getString("permalink_url");

						// Google Analytics Tracking
						Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);

						SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
						seekBar.setProgress(0);

						// play the song
						String streamURL = trackObject.getString("stream_url");

						// prepare async task to do request resolve and handle the
						// delegate result
						final Activity activity = this;
						// The stream URL must be resolved over the network before it can play, so
						// this runs in a background task. resolveResult arrives through
						// onPostExecute on the UI thread and can show dialogs directly.
						new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
							@Override
							public void resolveResult(Stream stream)
							{
								String url = stream.streamUrl;
								try {
									Log.i(getClass().getSimpleName(), "Load Track URL: " + url);
									// Hands the resolved URL to the service; the loading dialog
									// stays up until the service reports trackStartedPlaying or an
									// error.
									MediaPlayerService.getInstance().loadTrackURL(url);
								} catch (Exception e) {
									new AlertDialog.Builder(activity).setTitle("Error")
											.setMessage("There was an error loading the specified track. Please try again later.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton)
												{
													activity.finish();
												}
											}).show();
									loadingDialog.dismiss();
									e.printStackTrace();
								}
							}

							@Override
							public void resolveError(Exception e)
							{
								// resolveError is called from doInBackground on the worker thread,
								// so the dialog and dismissal are posted to the UI thread.
								activity.runOnUiThread(new Runnable() {
									public void run()
									{
										new AlertDialog.Builder(activity).setTitle("Error")
												.setMessage("There was an error loading the specified track. Please try again later.")
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton)
													{
														activity.finish();
													}
												}).show();
										loadingDialog.dismiss();
									}
								});
							}
						}).execute(streamURL);
					} catch (Exception e) {
						// Any failure while reading the track JSON or starting the resolve lands
						// here: the user sees an error, the dialog closes, and OK closes the
						// screen. Returning skips the control wiring below.
						final Activity activity = this;

						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error playing the specified track. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
												activity.finish();
											}
										}).show();
								loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				// The three feed types share one path; only AT_MUSICFEED2 reads the second item
				// list and URL from FeedAccount.
				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2:
					Map<String, String> stringMap;
					String sFeedURL;
					// Each feed item is a map keyed by RSS or iTunes tag names such as "title",
					// "itunes:duration" and "media:url".
					if (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2) {
						stringMap = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
						sFeedURL = FeedAccount.getInstance().getFeedURL2();
					} else {
						stringMap = FeedAccount.getInstance().getFeedItems().get(selectionIndex);
						sFeedURL = FeedAccount.getInstance().getFeedURL();
					}
					// update title
					String title = stringMap.get("title");
					((TextView) findViewById(R.id.titleTextView)).setText(title);

					try {
						// update album image					
						String artworkURL = stringMap.get("itunes:image:href");											
						// Falls back to the feed-level image when the item has none, and to the
						// bundled default album art when neither exists.
						if (artworkURL == null) {
							artworkURL = FeedAccount.getInstance().getFeedImageURL();
						}						
						// Rewrites a "1400x1400" size token in the URL to "320x240" so a smaller
						// image is fetched. For the host named in the check, the large player also
						// drops the "-s" suffix to get the full-size file.
						if (artworkURL != null) {
							// load artwork at 320x240
							artworkURL = artworkURL.replace("1400x1400", "320x240");
							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								if (artworkURL.contains("media-host.example"))
                                    artworkURL = artworkURL.replace("-s.jpg",".jpg");
							}
							strImageURL = artworkURL;
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						} else {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.default_album);
						}

						// update artist
						String sArtist = stringMap.get("itunes:author");
						// Artist text falls back from the item's author to the musictitle resource
						// and then to the app name, so the field always shows something.
						if ((sArtist == null) || (sArtist.equals("")))
							sArtist = getResources().getString(R.string.musictitle);
						if ((sArtist == null) || (sArtist.equals("")))
							sArtist = getResources().getString(R.string.app_name);
						((TextView) findViewById(R.id.artistTextView)).setText(sArtist);

						// update duration
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
						String duration = stringMap.get("itunes:duration");
						// An empty or missing duration leaves the time label as the layout set it;
						// updateDuration fills it in once the player knows the length.
						if ((duration != null) && (!duration.equals(""))) {
							// a plain count of seconds, the form those two hosts always give
							if ((sFeedURL.contains("podomatic")) || (sFeedURL.contains("spreaker")) || (!duration.contains(":"))) {
								// Plain seconds (always used for the two hosts named in the check,
								// or any value without a colon). Example: "125" gives 2 minutes
								// and 125 - 120 = 5 seconds, shown as "2:05". A non-integer value
								// makes parseInt throw into the outer catch.
								int iMins = Integer.parseInt(duration) / 60;
								float fSec = Float.parseFloat(duration);
								fSec = Math.round(fSec - (iMins * 60));
								((TextView) findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + ((fSec < 10) ? "0"+(int)fSec : (int)fSec));
							} else {
								// minutes:seconds has one colon, hours:minutes:seconds two
								if (duration.indexOf(':') == duration.lastIndexOf(':'))
									format = new SimpleDateFormat("mm:ss");
								// One colon is parsed as minutes:seconds, two as
								// hours:minutes:seconds. Example: "1:02:03" gives HOUR 1 and
								// MINUTE 2, so 62 minutes and 3 seconds, shown as "62:03".
								Date date = format.parse(duration);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								int seconds = cal.get(Calendar.SECOND) % 60;
								int minutes = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR) * 60;
								((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds));
							}
						}

						// update date and format it
						String createdDate = stringMap.get("pubDate");
						// pubDate uses the RFC 822 style with English day and month names, so the
						// English locale is forced regardless of the device language. A missing
						// pubDate leaves the date label empty.
						format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
						String dateStr = "";
						if (createdDate != null) {
							Date date = format.parse(createdDate);
							dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
						}
						((TextView) findViewById(R.id.dateTextView)).setText(dateStr);

						// update desc
						String desc = stringMap.get("itunes:summary");
						// Unlike the SoundCloud path, only null is skipped. The dark theme links a
						// bundled stylesheet from the app's drawable resources instead of an
						// inline style.
						if ((desc != null) ) {
							Log.v(getClass().getSimpleName(), "Desc 3: " + desc);
							desc = desc.replace("\n", "<br/>");
							if (getResources().getString(R.string.bDarkTheme).equals("Y"))
								desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />"
										+ desc;
							WebView webView = (WebView) findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}

						// The item's guid is used as the share link.
						sPermalink = stringMap.get("guid");
						Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

						// Google Analytics Tracking
						Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);

						SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
						seekBar.setProgress(0);

						// play the song
						String url = stringMap.get("media:url");
						// Kept in its own try so a load failure shows the "loading" message while
						// other failures above show the "playing" one. Both close the screen on
						// OK.
						try {
							MediaPlayerService.getInstance().loadTrackURL(url);
						} catch (Exception e) {
							final Activity activity = this;
							runOnUiThread(new Runnable() {
								public void run()
								{
									new AlertDialog.Builder(activity).setTitle("Error")
											.setMessage("There was an error loading the specified track. Please try again later.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton)
												{
													activity.finish();
												}
											}).show();
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					} catch (Exception e) {
						final Activity activity = this;
						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error playing the specified track. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
												activity.finish();
											}
										}).show();
								loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				// The title comes from FeedAccount; onCreate set it from listenlivetitle when the
				// screen was launched for live audio.
				case AT_LISTENLIVE:
					// update title
					title = FeedAccount.getInstance().getFeedTitle();
					((TextView) findViewById(R.id.titleTextView)).setText(title);

					try {
						// update album image
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.listenlive_large);
						}
						// update artist
						((TextView) findViewById(R.id.artistTextView)).setText("Live Stream");

						// update desc
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// The owner's description from preferences is shown in the WebView. The
						// default is an empty string, so an unset value shows an empty page.
						String desc = prefs.getString("OWNER_DESCRIPTION", "");
						if (desc != null) {
							desc = desc.replace("\n", "<br/>");
							WebView webView = (WebView) findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}

						// Live audio shares the site link from resources.
						sPermalink = getResources().getString(R.string.site);
						Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

						// Google Analytics Tracking
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);

						// play the song
						String url = getResources().getString(R.string.listenlive);
						// The stream URL is the listenlive string resource itself, with no resolve
						// step.
						try {
							MediaPlayerService.getInstance().loadTrackURL(url);
						} catch (Exception e) {
							final Activity activity = this;
							runOnUiThread(new Runnable() {
								public void run()
								{
									new AlertDialog.Builder(activity).setTitle("Error")
											.setMessage("There was an error loading the stream. Please try again later.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												// For live audio OK only closes the dialog, leaving
												// the screen open so the user can try play again.
												public void onClick(DialogInterface dialog, int whichButton)
												{
												}
											}).show();
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					} catch (Exception e) {
						final Activity activity = this;
						runOnUiThread(new Runnable() {
							public void run()
							{
								new AlertDialog.Builder(activity).setTitle("Error")
										.setMessage("There was an error playing the stream. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton)
											{
											}
										}).show();
								loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
					break;
				default:
					break;
				}
			} else {
				// The resume branch: the service is already playing or paused on this selection,
				// so only the views are refreshed and no new load is started.
				switch (FeedAccount.getInstance().getAcctType()) {
				case AT_SOUNDCLOUD:
					JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
					JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);

					try {
						// update album image
						String artworkURL = trackObject.getString("artwork_url");
						if ((artworkURL == null) || (artworkURL.equals("null"))) // use host for image
							artworkURL = scTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");

						if (artworkURL != null) {
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
								artworkURL = artworkURL.replace("-large", "-crop");
							Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
							strImageURL = artworkURL;
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						}

						// update title
						String title = trackObject.getString("title");
						((TextView) findViewById(R.id.titleTextView)).setText(title);

						if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							// update duration
							int duration = trackObject.getInt("duration");
							long seconds = (duration / 1000) % 60;
							long minutes = (duration / 1000) / 60;
							((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds));

							// update date and format it
							String createdDate = trackObject.getString("created_at");
							SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ");
							Date date = format.parse(createdDate);
							String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
							((TextView) findViewById(R.id.dateTextView)).setText(dateStr);

							// update desc
							String desc = trackObject.getString("description");
							if ((desc != null) && (!desc.equals("null"))) {
								Log.v(getClass().getSimpleName(), "Desc 2: " + desc);
								desc = desc.replace("\n", "<br/>");
								if (getResources().getString(R.string.bDarkTheme).equals("Y"))
									desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />"
											+ desc;
								WebView webView = (WebView) findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
							}
						}
						// update permalink
						sPermalink = trackObject.getString("permalink_url");

						// Google Analytics Tracking
						Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
					} catch (Exception e) {
						final Activity activity = this;
						// This branch runs on the calling UI thread, so the dialog is shown
						// directly instead of through runOnUiThread.
						new AlertDialog.Builder(this).setTitle("Error")
								.setMessage("There was an error playing the specified track. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										activity.finish();
									}
								}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2:
					Map<String, String> stringMap;
					String sFeedURL;
					if (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2) {
						stringMap = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
						sFeedURL = FeedAccount.getInstance().getFeedURL2();
					} else {
						stringMap = FeedAccount.getInstance().getFeedItems().get(selectionIndex);
						sFeedURL = FeedAccount.getInstance().getFeedURL();
					}

					// update title
					String title = stringMap.get("title");
					((TextView) findViewById(R.id.titleTextView)).setText(title);

					try {
						// update album image
						String artworkURL = stringMap.get("itunes:image:href");
						if (artworkURL == null) {
							artworkURL = FeedAccount.getInstance().getFeedImageURL();
						}
						if (artworkURL != null) {
							// reference blog can be 1400x1400
							artworkURL = artworkURL.replace("1400x1400", "320x240");							
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								if (artworkURL.contains("media-host.example")) 
						            artworkURL = artworkURL.replace("-s.jpg", ".jpg");
							}
							strImageURL = artworkURL;
							new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null).execute(artworkURL);
						} else {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.default_album);
						}

						//update artist
						String sArtist = stringMap.get("itunes:author");
						if ((sArtist == null) || (sArtist.equals("")))
							sArtist = getResources().getString(R.string.musictitle);
						if ((sArtist == null) || (sArtist.equals("")))
							sArtist = getResources().getString(R.string.app_name);
						((TextView) findViewById(R.id.artistTextView)).setText(sArtist);

						// update duration
						SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
						String duration = stringMap.get("itunes:duration");
						if ((duration != null) && (!duration.equals(""))) {
							// a plain count of seconds, the form those two hosts always give
							if ((sFeedURL.contains("podomatic")) || (sFeedURL.contains("spreaker")) || (!duration.contains(":"))) {
								int iMins = Integer.parseInt(duration) / 60;
								float fSec = Float.parseFloat(duration);
								fSec = Math.round(fSec - (iMins * 60));
								((TextView) findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + ((fSec < 10) ? "0"+(int)fSec : (int)fSec));
							} else {
								// minutes:seconds has one colon, hours:minutes:seconds two
								if (duration.indexOf(':') == duration.lastIndexOf(':'))
									format = new SimpleDateFormat("mm:ss");
								Date date = format.parse(duration);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								int seconds = cal.get(Calendar.SECOND) % 60;
								int minutes = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR) * 60;
								((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds));
							}
						}

						// update date and format it
						String createdDate = stringMap.get("pubDate");
						format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
						String dateStr = "";
						if (createdDate != null) {
							Date date = format.parse(createdDate);
							dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
						}
						((TextView) findViewById(R.id.dateTextView)).setText(dateStr);

						// update desc
						String desc = stringMap.get("itunes:summary");
						if (desc != null) {
							Log.v(getClass().getSimpleName(), "Desc 1: " + desc);
							desc = desc.replace("\n", "<br/>");
							if (getResources().getString(R.string.bDarkTheme).equals("Y"))
								desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />"
										+ desc;
							WebView webView = (WebView) findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						sPermalink = stringMap.get("guid");
						Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

						// Google Analytics Tracking
						Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Songs", title, null);
					} catch (Exception e) {
						final Activity activity = this;
						new AlertDialog.Builder(this).setTitle("Error")
								.setMessage("There was an error playing the specified track. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
										activity.finish();
									}
								}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				case AT_LISTENLIVE:
					// update title
					title = FeedAccount.getInstance().getFeedTitle();
					((TextView) findViewById(R.id.titleTextView)).setText(title);

					try {
						// update album image
						if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
							ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
							albumImage.setImageResource(R.drawable.listenlive_large);
						}
						// update artist
						((TextView) findViewById(R.id.artistTextView)).setText("Live Stream");

						// update desc
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						String desc = prefs.getString("OWNER_DESCRIPTION", "");
						if (desc != null) {
							desc = desc.replace("\n", "<br/>");
							WebView webView = (WebView) findViewById(R.id.descTextView);
							webView.setWebChromeClient(new WebChromeClient());
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							webView.loadData(desc, "text/html; charset=UTF-8", null);
						}
						sPermalink = getResources().getString(R.string.site);
						Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

						// Google Analytics Tracking
						myTracker.sendEvent(getResources().getString(R.string.app_name), "Listen Live", null, null);

					} catch (Exception e) {
						new AlertDialog.Builder(this).setTitle("Error")
								.setMessage("There was an error playing the stream. Please try again later.")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton)
									{
									}
								}).show();
						loadingDialog.dismiss();
						e.printStackTrace();
						return;
					}
					break;
				default:
					break;
				}

				// A paused selection resumes through play(); a playing one only restarts the
				// seek-bar tick, since the previous chain may have belonged to an earlier handler.
				if (MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
					MediaPlayerService.getInstance().play();
				} else {
					updateSeekBarProgress();
				}
				// Shows the pause icon because playback is running or about to run after the call
				// above.
				ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
				if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
					playPauseButton.setImageResource(R.drawable.pause_flat_circle);
				else
					playPauseButton.setImageResource(R.drawable.pause_flat);
			}

			// custom click listener handlers
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
			// For live audio that is not playing, a tap reloads the stream through
			// loadCurrentTrack instead of toggling, so playback restarts from the live URL. Every
			// other case toggles the service.
			playPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if ((mFeedType == AccountType.AT_LISTENLIVE) && (!MediaPlayerService.getInstance().getMediaPlayer().isPlaying())) { // radio stream
						loadCurrentTrack();
					} else {
						MediaPlayerService.getInstance().togglePlayPause();
					}
				}
			});

			// The layout id is spelled "fowardButton"; it must match the resource name as written.
			ImageButton fowardButton = (ImageButton) findViewById(R.id.fowardButton);
			fowardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					nextTrack();
				}
			});

			ImageButton backwardButton = (ImageButton) findViewById(R.id.backwardButton);
			backwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					previousTrack();
				}
			});

			ImageButton repeatButton = (ImageButton) findViewById(R.id.repeatButton);
			repeatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Flips the shared flag, swaps the icon, and refreshes the previous and next
					// icons, because at the list ends their enabled look depends on repeat.
					repeat = !repeat;

					if (repeat)
						((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
					else
						((ImageButton) findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);

					updatePreviousForwardButtons();
				}
			});

			// At most one action is attached to the shared button: buy takes priority over
			// download. If neither is available the button is hidden.
			boolean buyEnabled = false;
			boolean downloadEnabled = false;
			if (FeedAccount.getInstance().getAcctType() == AccountType.AT_SOUNDCLOUD) {
				final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
				final JSONObject trackObject = scTrackArray.optJSONObject(selectionIndex);
				try {
					// getString throws when "purchase_url" is absent. The catch then leaves both
					// flags false, so the button is hidden even if the track is downloadable.
					final String purchaseURL = trackObject.getString("purchase_url");
					if ((purchaseURL != null) && (purchaseURL.length() > 4)) {
						buyEnabled = true;
						((Button) findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								String strPurchaseFinal = purchaseURL;
								Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseURL);
								// Store links get the affiliate parameter added. A link with a
								// query string gets it inserted right after "?"; a link without
								// one gets a new query string. Example: "...?id=1" becomes
								// "...?at=<value>&id=1".
								if (strPurchaseFinal.contains("itunes.apple.com")) {
									if (strPurchaseFinal.contains("?")) {// add affiliate id to existing querystring
										strPurchaseFinal = strPurchaseFinal.replace("?", "?at=ITUNES_AFFILIATE_TOKEN&");
									} else {// add querystring
										strPurchaseFinal += "?at=ITUNES_AFFILIATE_TOKEN";
									}
								} else if (strPurchaseFinal.contains("amazon.com")) {
									if (strPurchaseFinal.contains("?")) {// add tag to existing querystring
										// An existing tag= parameter is left alone, so the link is
										// not tagged twice.
										if (!strPurchaseFinal.contains("tag="))
											strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=AMAZON_ASSOCIATE_TAG&");
									} else {// add querystring								
										strPurchaseFinal += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
									}
								}
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(strPurchaseFinal));
								startActivity(i);

								Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);
								myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", strPurchaseFinal, null);
							}
						});
					} else if (trackObject.getBoolean("downloadable")) {
						// Download is offered only when the track JSON has "downloadable" set to
						// true.
						downloadEnabled = true;
						final Activity activity = this;
						((Button) findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								// Downloads whatever URL the service last loaded. For SoundCloud
								// that is the resolved stream URL, so the file comes from the
								// current playback source.
								String url = MediaPlayerService.getInstance().getCurrentURL();
								if (url == null) {
									Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
								} else {
									String state = Environment.getExternalStorageState();
									boolean mExternalStorageAvailable = false;
									boolean mExternalStorageWriteable = false;
									// Only the MEDIA_MOUNTED state allows writing. Read-only or
									// any other state ends in the "storage not available" message.
									if (Environment.MEDIA_MOUNTED.equals(state)) {
										// We can read and write the media
										mExternalStorageAvailable = mExternalStorageWriteable = true;
									} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
										// We can only read the media
										mExternalStorageAvailable = true;
										mExternalStorageWriteable = false;
									} else {
										// Something else is wrong. It may be one of many other states, but all we need
										// to know is we can neither read nor write
										mExternalStorageAvailable = mExternalStorageWriteable = false;
									}
									if ((mExternalStorageAvailable) && (mExternalStorageWriteable)) {
										try {
											Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
											// The copy runs in DownloadFileTask, which reports
											// success or failure with its own toast when done.
											new DownloadFileTask(activity).execute(url);
										} catch (Exception e) {
											Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				} catch (Exception e) {
					// A missing "purchase_url" or "downloadable" key lands here and leaves the
					// button hidden.
					downloadEnabled = false;
				}
			} else if (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2) {
				// update using the Map item
				Map<String, String> stringMap;
				// Only the two music feed types offer buy or download. BLOGTALK and live audio
				// always end with the button hidden.
				if (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2)
					stringMap = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
				else
					stringMap = FeedAccount.getInstance().getFeedItems().get(selectionIndex);
				try {
					// Feed items carry the purchase and download links as "purchase:href" and
					// "download:url". Purchase links are opened as given, without affiliate
					// parameters.
					final String purchaseURL = stringMap.get("purchase:href");
					final String downloadURL = stringMap.get("download:url");
					// A purchase link of 4 characters or fewer is treated as absent.
					if ((purchaseURL != null) && (purchaseURL.length() > 4)) {
						buyEnabled = true;
						((Button) findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								// start the browser to buy
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(purchaseURL));
								startActivity(i);

								Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
								myTracker.sendEvent(getResources().getString(R.string.app_name), "Buy Song", purchaseURL, null);
							}
						});
					} else if ((downloadURL != null) && (!downloadURL.equals(""))) {
						downloadEnabled = true;
						final Activity activity = this;
						((Button) findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								String state = Environment.getExternalStorageState();
								boolean mExternalStorageAvailable = false;
								boolean mExternalStorageWriteable = false;
								if (Environment.MEDIA_MOUNTED.equals(state)) {
									// We can read and write the media
									mExternalStorageAvailable = mExternalStorageWriteable = true;
								} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
									// We can only read the media
									mExternalStorageAvailable = true;
									mExternalStorageWriteable = false;
								} else {
									// Something else is wrong. It may be one of many other states, but all we need
									// to know is we can neither read nor write
									mExternalStorageAvailable = mExternalStorageWriteable = false;
								}
								if ((mExternalStorageAvailable) && (mExternalStorageWriteable)) {
									try {
										Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
										new DownloadFileTask(activity).execute(downloadURL);
									} catch (Exception e) {
										Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				} catch (Exception e) {
					downloadEnabled = false;
				}
			}
			((Button) findViewById(R.id.buyDownloadButton)).setText(buyEnabled ? "Buy" : "Download");

			// A hidden button leaves room for the title to use 4 lines; a visible one limits the
			// title to 2.
			if (!buyEnabled && !downloadEnabled) {
				// hide the button and expand title 
				((TextView) findViewById(R.id.titleTextView)).setMaxLines(4);
				((Button) findViewById(R.id.buyDownloadButton)).setVisibility(Button.GONE);
			} else {
				// show the button and show limited title lines
				((TextView) findViewById(R.id.titleTextView)).setMaxLines(2);
				((Button) findViewById(R.id.buyDownloadButton)).setVisibility(Button.VISIBLE);
			}

			// Live audio has no list, so the previous and next icons are not updated.
			if (FeedAccount.getInstance().getAcctType() != AccountType.AT_LISTENLIVE) {
				updatePreviousForwardButtons();
			}
		}
	}

	/**
	 * Adds nothing beyond the superclass; playback continues in the service after the screen
	 * stops.
	 */
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Tears down playback with the screen. It cancels the notification, resets a playing player,
	 * unbinds the service if the static bound flag is set, stops call monitoring and clears the
	 * service singleton. All of this runs before super.onDestroy.
	 */
	public void onDestroy()
	{
		Log.i(getClass().getSimpleName(), "onDestroy()");
		if (adView != null) {
			adView.destroy();
		}

		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);

		if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying())
			MediaPlayerService.getInstance().reset();
		
		// The flag is cleared before unbinding, so a second destroy does not unbind again.
		if (MediaPlayerService.mBound) {
        	MediaPlayerService.mBound = false;
	    	unbindService(MediaPlayerService.mConnection);
	    }
	    // Unregisters the same listener instance registered in onCreate.
	    mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);		
		
	    MediaPlayerService.getInstance().clearInstance();
		
		super.onDestroy();
	}

	/**
	 * Passes resume on to whichever ad holder showBanner created: the refresh handler or the AdMob
	 * view.
	 */
	public void onResume()
	{
		super.onResume();
		if (mmHandler != null) {
			mmHandler.onResume();
		}
		// mAdType becomes "admob" only in the same step that creates adView, so adView is set
		// whenever this check passes.
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.resume();
		}
	}

	/**
	 * Mirrors onResume so the ad views stop refreshing while the screen is not visible.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mmHandler != null) {
			mmHandler.onPause();
		}
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.pause();
		}
	}

	/**
	 * Moves the FeedAccount selection forward by one and loads that item. The list length is taken
	 * from the list that matches the account type; SoundCloud and any other type use the track
	 * array.
	 */
	public void nextTrack()
	{
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int listLength;

		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}

		// At the last index it wraps to 0 with repeat on, or returns without change with repeat
		// off. Example with 5 items: index 4 and repeat gives 0; index 4 without repeat does
		// nothing; index 2 gives 3.
		if (selectionIndex == listLength - 1 && repeat)
			selectionIndex = 0;
		else if (selectionIndex == listLength - 1 && !repeat)
			return;
		else if (selectionIndex < listLength)
			selectionIndex++;

		// The selection is stored before loadCurrentTrack, which reads it back. The fresh
		// selection is neither playing nor paused, so a new load starts.
		FeedAccount.getInstance().setSelectionIndex(selectionIndex);
		updatePreviousForwardButtons();
		loadCurrentTrack();
	}

	/**
	 * Mirror of nextTrack, stepping backward through the same list.
	 */
	public void previousTrack()
	{
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int listLength;

		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}

		// At index 0 it wraps to the last item with repeat on, or does nothing with repeat off.
		// Example with 5 items: index 0 and repeat gives 4.
		if (selectionIndex == 0 && repeat)
			selectionIndex = listLength - 1;
		else if (selectionIndex == 0 && !repeat)
			return;
		else if (selectionIndex > 0)
			selectionIndex--;

		FeedAccount.getInstance().setSelectionIndex(selectionIndex);
		updatePreviousForwardButtons();
		loadCurrentTrack();
	}

	/**
	 * Shows the disabled next icon at the last item and the disabled previous icon at the first,
	 * but only when repeat is off. This matches the cases where nextTrack and previousTrack return
	 * without moving.
	 */
	public void updatePreviousForwardButtons()
	{
		int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int listLength;

		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}

		// With one item, index 0 is both first and last, so both icons show as disabled without
		// repeat.
		if (selectionIndex == listLength - 1 && !repeat)
			((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
		else
			((ImageButton) findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);

		if (selectionIndex == 0 && !repeat)
			((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
		else
			((ImageButton) findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
	}

	/**
	 * Updates the seek bar and elapsed time from the player, then schedules itself one second
	 * later through handler. The chain stops on the first tick that finds the player not playing.
	 */
	public void updateSeekBarProgress()
	{
		MediaPlayer mediaPlayer = MediaPlayerService.getInstance().getMediaPlayer();
		if (mediaPlayer.isPlaying()) {
			SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
			long currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
			long currentMinutes = currentSeconds / 60;
			long totalSeconds = mediaPlayer.getDuration() / 1000;
			// Progress is a percentage of whole seconds. Example: 90 s into a 360 s track gives 90
			// / 360 = 0.25, so 25; the label then shows 1 minute and 30 seconds as "1:30".
			int progress = (int) (((double) currentSeconds / totalSeconds) * 100);
			seekBar.setProgress(progress);
			
			currentSeconds %= 60;
			((TextView) findViewById(R.id.timeElapsedTextView)).setText(currentMinutes + ":" + ((currentSeconds < 10) ? "0"+currentSeconds : currentSeconds));

			Runnable seekBarUpdate = new Runnable() {
				public void run()
				{
					updateSeekBarProgress();
				}
			};
			// Each call posts one delayed run of this same method; trackStartedPlaying, the seek
			// listener and loadCurrentTrack all start such runs.
			handler.postDelayed(seekBarUpdate, 1000);
		}
	}

	/**
	 * Called by the service when a load begins; trackStartedPlaying or trackError closes the
	 * dialog again.
	 */
	public void trackStartedLoading()
	{
		loadingDialog.show();
	}

	/**
	 * Called when playback starts. It closes the loading dialog, shows the pause icon, posts an
	 * ongoing notification for the current title, starts the seek-bar ticks and installs the seek
	 * listener.
	 */
	public void trackStartedPlaying()
	{
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		loadingDialog.dismiss();

		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
			playPauseButton.setImageResource(R.drawable.pause_flat_circle);
		else
			playPauseButton.setImageResource(R.drawable.pause_flat);

		String title = "";
		boolean error = false;
		// The title is looked up from the current selection again. Only a SoundCloud lookup
		// failure sets the error flag, which skips the notification.
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_SOUNDCLOUD:
			JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
			JSONObject object = scTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
			try {
				title = object.getString("title");
			} catch (Exception e) {
				error = true;
			}
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();
			Map<String, String> stringMap = feedItems.get(FeedAccount.getInstance().getSelectionIndex());
			title = stringMap.get("title");
			break;
		case AT_LISTENLIVE:
			title = "Listen Live";
			break;
		case AT_MUSICFEED2:
			List<Map<String, String>> feedItems2 = FeedAccount.getInstance().getFeedItems2();
			Map<String, String> stringMap2 = feedItems2.get(FeedAccount.getInstance().getSelectionIndex());
			title = stringMap2.get("title");
			break;
		default:
			break;
		}
		if (!error) {
			// Assumes the album view holds a BitmapDrawable, either the downloaded artwork or a
			// bundled image. The large player scales it to 100 by 100 pixels for the notification.
			Bitmap largeIcon = ((BitmapDrawable) ((ImageView) findViewById(R.id.albumImageView)).getDrawable()).getBitmap();
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
				largeIcon = Bitmap.createScaledBitmap(largeIcon, 100, 100, false);
			// create and set notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(largeIcon)
					.setContentTitle(title).setContentText(getResources().getString(R.string.app_name)).setOngoing(true);

			// Tapping the notification opens MainActivity through a launcher-style intent.
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

			mBuilder.setContentIntent(pendingIntent);

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		}
		// Starts the one-second tick chain for the new track.
		updateSeekBarProgress();
		((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Reacts only to user drags and only when the service has the current selection
				// playing or paused. Example: 25 on a 360000 ms track seeks to 90000 ms.
				if (fromUser) {
					if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
							|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
						float percent = (float) progress / 100;
						int seekTo = (int) (MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
						MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);

						updateSeekBarProgress();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
	}

	/**
	 * Called when playback pauses. It shows the play icon and removes the notification; the seek
	 * listener is installed again so dragging still seeks while paused.
	 */
	public void trackPaused()
	{
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		else
			playPauseButton.setImageResource(R.drawable.play_flat);

		// dismiss notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);

		((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Same seek logic as in trackStartedPlaying; the paused check lets a drag move the
				// position without resuming.
				if (fromUser) {
					if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
							|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
						float percent = (float) progress / 100;
						int seekTo = (int) (MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
						MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);

						updateSeekBarProgress();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
	}

	/**
	 * The service reports a buffered percentage, shown as the seek bar's secondary progress behind
	 * the playback position.
	 */
	public void trackUpdated(int percent)
	{
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setSecondaryProgress(percent);
	}

	/**
	 * Milliseconds to m:ss, as for SoundCloud tracks. Zero or negative values leave the label
	 * unchanged, so the feed duration stays until the player knows the real length.
	 */
	public void updateDuration(int iDuration)
	{
		if (iDuration > 0) {
			long seconds = (iDuration / 1000) % 60;
			long minutes = (iDuration / 1000) / 60;
			((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + ((seconds < 10) ? "0"+seconds : seconds));
		}
	}

	/**
	 * Track index below 0 marks live audio or a failed track, where the end of playback must not
	 * advance through a list.
	 */
	public void trackEndedPlaying()
	{
		if (MediaPlayerService.getInstance().getTrackIndex() >= 0) {
			ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
				playPauseButton.setImageResource(R.drawable.play_flat_circle);
			else
				playPauseButton.setImageResource(R.drawable.play_flat);

			// dismiss notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);

			int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			int listLength;
			switch (FeedAccount.getInstance().getAcctType()) {
			case AT_MUSICFEED:
			case AT_BLOGTALK:
				listLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case AT_MUSICFEED2:
				listLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			default:
				listLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
			}
			// At the last item without repeat, nextTrack will return without loading, so the bar
			// is reset to 0 here to show the finished state.
			if (selectionIndex == listLength - 1 && !repeat) // list is at end and no repeat
				((SeekBar) findViewById(R.id.seekBar)).setProgress(0);

			// Advances or wraps according to repeat; each new load later calls back into
			// trackStartedPlaying.
			nextTrack();
		}
	}

	/**
	 * Called when the player reports an error. It removes the notification and shows both error
	 * codes. OK closes the screen, except for live audio where the user may retry.
	 */
	public void trackError(int errorID, int extra)
	{
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		// Any exception from building or showing the dialog is swallowed so the dismissal and
		// index reset below still run.
		try {
			final Activity activity = this;
			new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("There was an error playing the specified audio (" + errorID + "/" + extra + "). Please try again later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton)
						{
							if (FeedAccount.getInstance().getAcctType() != AccountType.AT_LISTENLIVE)
								activity.finish();
						}
					}).show();
		} catch (Exception e) {
		}

		loadingDialog.dismiss();
		// Marks the track as failed so a following ended callback does not call nextTrack.
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}

	/**
	 * Called when playback stops. It restores the play icon, removes the notification and detaches
	 * the seek listener, so dragging the bar has no effect until the next track starts.
	 */
	public void trackStopped()
	{
		Log.i(getClass().getSimpleName(), "trackStopped()");
		
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		else
			playPauseButton.setImageResource(R.drawable.play_flat);

		// dismiss notification
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);

		((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(null);
	}

	/**
	 * Adds the player's menu, which includes the share button, to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.music_player_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up navigation closes this screen. Share passes the shown title, the current permalink and
	 * artwork URL to ShareItem, then falls through to the superclass for the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
		// check selected menu item
		boolean blnReturn = false;
			if (item.getItemId() == android.R.id.home) {
				// return to previous screen
				finish();
				blnReturn = true;
			} else {
				if (item.getItemId() == R.id.shareButton) {
					
					// Find title field
					String sTitle = (String)((TextView) findViewById(R.id.titleTextView)).getText();
					new ShareItem(this).Share(sTitle,sPermalink,strImageURL);

				}
				blnReturn = super.onOptionsItemSelected(item);
			}
		return blnReturn;
	}

	/**
	 * For live audio, back sends the parent activity's task to the background instead of
	 * finishing, so onDestroy does not run and the stream keeps playing.
	 */
	@Override
	public void onBackPressed()
	{
		Log.i(getClass().getSimpleName(), "onBackPressed()");
		if (FeedAccount.getInstance().getAcctType() == AccountType.AT_LISTENLIVE) {
			getParent().moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Routes a tap on the top frame through the play button's listener, so it behaves exactly like
	 * tapping play/pause.
	 */
	public void btnTopFrame_onClick(View v)
	{
		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		playPauseButton.callOnClick();
	}

	/**
	 * Holds the refresh handler for the non-AdMob banner; onResume and onPause forward lifecycle
	 * calls to it when it is set.
	 */
	public RefreshHandler getMmHandler()
	{
		return mmHandler;
	}

	public void setMmHandler(RefreshHandler mmHandler)
	{
		this.mmHandler = mmHandler;
	}

	/**
	 * Set in onCreate before the first loadCurrentTrack, which sends analytics events through
	 * myTracker.
	 */
	private GoogleAnalytics mGaInstance;
	private Tracker myTracker;

	/**
	 * Ad placement runs in an AsyncTask, but all view work is posted back to the main thread. The
	 * task is skipped entirely for the large player.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
		/**
		 * Ad sizes in dp: standard banner, medium banner and leaderboard. The widest one that fits
		 * the screen is chosen.
		 */
		private static final int BANNER_AD_WIDTH = 320;
		private static final int BANNER_AD_HEIGHT = 50;
		private static final int MED_BANNER_WIDTH = 480;
		private static final int MED_BANNER_HEIGHT = 60;
		private static final int IAB_LEADERBOARD_WIDTH = 728;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;
		private MusicPlayerActivity activity;

		public LoadBannerTask(MusicPlayerActivity activity)
		{
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			// Only the layout of the regular player has the ad container, so the large player
			// skips banners. Views may only be changed on the main thread, hence the post to the
			// main looper.
			if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					public void run()
					{
						showBanner();
					}
				};
				mainHandler.post(myRunnable);
			} else {
				Log.i(getClass().getSimpleName(), "Don't Load Banners for Large Music Player");
			}
			return null;
		}
		
		/**
		 * Reads the publisher id from preferences and shows the matching banner. It skips the work
		 * when the ad override resource is "Y", when the id is empty or "0", or when the id
		 * matches the banner already shown.
		 */
		@SuppressLint("CutPasteId")
		private void showBanner() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String sZoneID = prefs.getString("AdPublisherID", "");
			try
			{
				if ( ! getResources().getString(R.string.bOverrideAd).equals("Y") &&				
					   ! sZoneID.equals("0") && ! sZoneID.equals("") && ! sZoneID.equalsIgnoreCase(sCurrentPubID) ) {
	        		Log.i(getClass().getSimpleName(),"Load AdView for Publisher ID: (" + sZoneID + ")");
					RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
					layout.removeAllViews();
					// An id starting with "mm" selects the other SDK, whose placement id is the
					// same string with "mm" removed. Any other id is used as an AdMob unit id.
					if (sZoneID.startsWith("mm")) { // load millennial media
						Log.i(getClass().getSimpleName(),"Load Millennial Media");					
				        sCurrentPubID = sZoneID;
						activity.adViewMM = new MMAdView(activity);
						String sZoneIDalt = sZoneID.replace("mm", "");
						activity.adViewMM.setApid(sZoneIDalt);
						activity.adViewMM.setId(MMSDK.getDefaultAdId());

						int placementWidth = BANNER_AD_WIDTH;
						int placementHeight = BANNER_AD_HEIGHT;
						// Example: at density 2.0 the leaderboard needs 1456 px and the medium
						// banner 960 px. A 1080-pixel-wide screen therefore gets the 480 by 60
						// medium banner.
						if (canFit(IAB_LEADERBOARD_WIDTH)) {
							placementWidth = IAB_LEADERBOARD_WIDTH;
							placementHeight = IAB_LEADERBOARD_HEIGHT;
						} else if (canFit(MED_BANNER_WIDTH)) {
							placementWidth = MED_BANNER_WIDTH;
							placementHeight = MED_BANNER_HEIGHT;
						}
						activity.adViewMM.setWidth(placementWidth);
						activity.adViewMM.setHeight(placementHeight);
						Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);

						// The SDK takes the size in dp, while the layout parameters need pixels,
						// so both values are converted with the screen density.
						int layoutWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
						int layoutHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());	
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
				        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				        layout.addView(activity.adViewMM, layoutParams);
				        
					    Map<String, String> metaData = new HashMap<String, String>();
					    
					    metaData.put("keywords", getResources().getString(R.string.description));
					    MMRequest request=new MMRequest();
					    request.setMetaValues(metaData);
					    activity.adViewMM.setMMRequest(request);
					    // AdListener receives the container and pixel height; its behaviour is
					    // defined in that class.
					    activity.adViewMM.setListener(new AdListener(layout, layoutHeight));
						activity.adViewMM.getAd();
						// A refresh handler is kept for this view so onResume and onPause can pass
						// lifecycle calls to it; the AdMob reference is dropped so only one ad
						// type is tracked.
						if (activity.adViewMM != null) {
							activity.setMmHandler(new RefreshHandler(activity.adViewMM));
						}
						activity.adView = null;
					} else { // load admob
						Log.i(getClass().getSimpleName(),"Load AdMob");
				        sCurrentPubID = sZoneID;
						activity.adView = new AdView(activity);
						activity.mAdType = "admob";
						activity.adView.setAdUnitId(sZoneID);
						// A smart banner sizes itself to the screen width, so no canFit check is
						// needed here. Clearing the other SDK's view and handler keeps only AdMob
						// active.
						activity.adView.setAdSize(AdSize.SMART_BANNER);
					    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					    layout.addView(activity.adView,params);
					    activity.adView.loadAd(new AdRequest.Builder().build());
						activity.adViewMM = null;
						activity.setMmHandler(null);
					}
				}
				// if they selected no banner
				if ( (sZoneID.equals("0") || (sZoneID.equals(""))) &&
					 ( ! sCurrentPubID.equalsIgnoreCase("0") || ! sCurrentPubID.equalsIgnoreCase("") ) ) {
			    	// With no publisher id configured, the container is emptied and every ad
			    	// reference is dropped, so onResume and onPause no longer reach a removed
			    	// view.
			    	Log.i(getClass().getSimpleName(),"Remove Banner");
					RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
					layout.removeAllViews();
					sCurrentPubID = sZoneID;	
					activity.adView = null;
					activity.adViewMM = null;
				    activity.setMmHandler(null);	    
				}
			}catch (Exception e)
			{
				// Any failure while placing the banner is only printed; the player itself is
				// unaffected.
				e.printStackTrace();
			}			
		}

		/**
		 * Same dp-to-pixel width test as the activity's canFit, used for the banner sizes.
		 */
		protected boolean canFit(int adWidth) {
			int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			return metrics.widthPixels >= adWidthPx;
		}
	}

	/**
	 * Copies a track from a URL into the public Downloads folder on a worker thread. The file is
	 * named after the current selection's title, and the result is reported with a toast.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

		private Activity activity;

		public DownloadFileTask(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(String... arg0)
		{
			// Only the first argument is used; callers always pass a single URL.
			String url = arg0[0];
			try {
				BufferedInputStream input = new BufferedInputStream(new URL(url).openStream());
				
				String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                File dirFile = new File(path);
                // mkdirs makes sure the Downloads folder exists before writing; if it already
                // exists nothing changes.
                dirFile.mkdirs();
                
                // The name comes from the selection at download time, not from the URL. If the
                // user switches tracks before this runs, the file takes the newer title.
                int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
                String title = null;
                switch (FeedAccount.getInstance().getAcctType()) {
                case AT_BLOGTALK:
                case AT_MUSICFEED:
                	title = FeedAccount.getInstance().getFeedItems().get(selectionIndex).get("title");
                	break;
                case AT_MUSICFEED2:
                	title = FeedAccount.getInstance().getFeedItems2().get(selectionIndex).get("title");
                	break;
                default:
                    title = FeedAccount.getInstance().getScTrackArray().optJSONObject(selectionIndex).optString("title");
                    break;
                }
                // A missing or empty title becomes "track_" plus the index. Example: index 3 gives
                // "track_3.mp3".
                if ((title == null) || (title.length() == 0)) {
                	title = "track_"+selectionIndex;
                }
                // keep the title a single file name inside the downloads folder
                title = title.replace('/', '_');
                // An existing file with the same name is overwritten.
                File file = new File(dirFile, title+".mp3");
				
				FileOutputStream output = null;
                try {
                	output = new FileOutputStream(file);
					
					// Copies in 8 KB chunks until read returns -1 at end of stream; each write
					// uses only the bytes actually read.
					byte[] buffer = new byte[8192];

					while (true)
					{
						int byteCount = input.read(buffer);
						if (byteCount == -1)
						{
							break;
						}
						output.write(buffer, 0, byteCount);
					}
					
					Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + title);
					myTracker.sendEvent(getResources().getString(R.string.app_name), "Download Song", title, null);					
				}
				catch (IOException e)
				{
					// A failed copy shows a toast from here and returns false, so onPostExecute
					// also reports the failure.
					activity.runOnUiThread(new Runnable() {
						public void run()
						{
							Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
						}
					});
					return false;
				}
				finally
				{
					// Both streams are closed whether the copy succeeded or not.
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				}
			}
			catch (IOException e)
			{
				return false;
			}
			return true;
		}

		/**
		 * Runs on the UI thread with the result of doInBackground and shows the matching toast.
		 */
		protected void onPostExecute(Boolean isSuccess)
		{			
			if (isSuccess)
				activity.runOnUiThread(new Runnable() {
					public void run()
					{
						Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
					}
				});
			else
				activity.runOnUiThread(new Runnable() {
					public void run()
					{
						Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
					}
				});
		}
	}
	
	/**
	 * Resolves a SoundCloud stream URL off the main thread and reports the result to a delegate.
	 * It is static, so it holds no reference to the activity beyond what the delegate captures.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {

		/**
		 * Exactly one method is called per run: resolveError from the worker thread on an
		 * IOException, otherwise resolveResult on the UI thread.
		 */
		public interface SoundCloudAPIResolveStreamDelegate {			
			void resolveResult(final Stream stream);			
			void resolveError(final Exception exception);
		}
		
		private SoundCloudAPIResolveStreamDelegate delegate;
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected Stream doInBackground(String... params) {
			Stream returnValue = null;
			
			try {
				// The actual resolve is done by FeedAccount; only IOException is caught here.
				returnValue = FeedAccount.getInstance().preformStreamResolve(params[0]);
			} catch (final IOException e) {
				// Called directly on the background thread, so implementations must post any UI
				// work to the main thread themselves.
				this.delegate.resolveError(e);
				returnValue = null;
			}
			
			return returnValue;
		}

		@Override
		protected void onPostExecute(Stream result) {
			// A null result means the error path already ran, so resolveResult is skipped.
			if (result != null) {
				this.delegate.resolveResult(result);
			}
		}

	}
}
