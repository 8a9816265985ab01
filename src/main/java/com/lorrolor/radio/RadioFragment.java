/*
 * Plays a stream URL from the owner settings inside a fragment and keeps its controls,
 * notification, header photo and banner ad in step with playback. The view is built from stored
 * settings (stream name, primary colour, stream URL). The play button or top frame either starts a
 * fresh load through the shared media player service or toggles it. The fragment registers itself
 * as the service's delegate, so the service's callbacks drive the loading state, the ongoing
 * notification, the time labels and the error dialogs. A phone state listener pauses playback
 * during calls and resumes it afterwards, while each page selection starts a background check for
 * a newer header photo and, the first time only, a banner load on the main thread.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lorrolor.AdListener;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.music.MediaPlayerService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements the service's delegate interface, so once loadCurrentTrack registers it, the service
 * reports loading, playing, pausing, ending, errors and duration through the track callbacks and
 * updateDuration below.
 */
public class RadioFragment extends SherlockFragment implements MediaPlayerService.MediaPlayerServiceDelegate {

    /**
     * Used by the notify in trackStartedPlaying and by every cancel call, so each state change
     * replaces or removes the same single notification.
     */
    public final static int NOTIFICATION_ID = 10;
    /**
     * Applied to both the connect and the read timeout of the header check request, so a stalled
     * server holds the background task for about 20 s per phase at most.
     */
    private static final int timeoutSeconds = 20;

    private PhoneStateListener mPhoneCallListener;
    private TelephonyManager mTelephonyManager;
    private RelativeLayout layoutTop;
    private ProgressBar loadingBar;
    private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
    private AdView adView;
    private MMAdView adViewMM;
    /**
     * Wraps the MMAdView while that banner type is shown and is null otherwise; onResume and
     * onPause forward to it only when it is set.
     */
    private RefreshHandler mmHandler;
    /**
     * Created in loadCurrentTrack on the calling thread; updateSeekBarProgress posts its
     * one-second reschedules to it.
     */
    private Handler handler;

    /**
     * Zone of the banner currently shown; showBanner rebuilds the banner only when the stored zone
     * differs from this, compared ignoring case.
     */
    private String sCurrentPubID = "";
    /**
     * Holds "admob", "millennial" or an empty string, as set by showBanner; onResume and onPause
     * touch the AdView only in the "admob" case.
     */
    private String mAdType = "";
    private ImageView logoImageView;
    private ImageButton playPauseButton;

    /**
     * Set once the first page selection starts LoadBannerTask, so later selections of the same
     * fragment instance do not queue another banner load.
     */
    private boolean bAdLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The account singleton gets its user id and name from resources here, ahead of the header
        // task that queries it later.
        FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

        View rootView = inflater.inflate(R.layout.listen_live_large, container, false);

        // The primary colour is stored as hex digits without a leading '#'; an empty value falls
        // back to black.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sPrimaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");
        if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = "000000";
        }

        try {
            float[] hsv = new float[3];
            // The bottom section gets a vertical gradient from the primary colour down to the same
            // hue at half brightness: for FF0000 the HSV value drops from 1 to 0.5, giving dark
            // red at the bottom. A value Color.parseColor cannot read throws, is caught below, and
            // leaves the layout's own background in place.
            Color.colorToHSV(Color.parseColor("#" + sPrimaryColor), hsv);
            hsv[2] *= 0.5f; // value component
            int dark = Color.HSVToColor(hsv);

            View vBottom = rootView.findViewById(R.id.player_bottom_section);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#" + sPrimaryColor), dark});
            gd.setCornerRadius(0f);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                vBottom.setBackground(gd);
            }
            else {
                vBottom.setBackgroundDrawable(gd);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        // The stream name set here is read again from settings on every page selection, so a
        // changed name shows up then.
        String title = settings.getString("OWNER_AUDIOSTREAMNAME", "");
        ((TextView)rootView.findViewById(R.id.titleTextView)).setText(title);

        mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // A view created again (e.g. after the pager dropped it) replaces the earlier listener.
        if (mPhoneCallListener != null) {
            mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
        }

        // Pauses playback for a call and resumes it only if this listener was the one that paused
        // it. Example: audio playing, phone rings, so mShouldResume becomes true and playback
        // toggles off; answering gives OFFHOOK, which does nothing because the call was incoming;
        // hanging up gives IDLE, which toggles playback back on once and clears the flag.
        mPhoneCallListener = new PhoneStateListener() {

            // True only when a pause was made here, so IDLE never starts audio that the user had
            // stopped before the call.
            private boolean mShouldResume = false;
            // Marks a ringing call so the OFFHOOK that follows does not call pauseIfNeeded again,
            // which would overwrite mShouldResume with false now that playback is already paused.
            private boolean mIncommingCall = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(PhoneStateListener.class.getSimpleName(), "Call from " + incomingNumber + ": " + state);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Call ended, start playback.
                        mIncommingCall = false;
                        resumeIfNeeded();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Phone call started.  An incoming call was already paused while ringing, so only pause otherwise.
                        if (!mIncommingCall) {
                            pauseIfNeeded();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        // An incoming call.  Pause the audio.
                        mIncommingCall = true;
                        pauseIfNeeded();
                        break;
                }
            }

            private void pauseIfNeeded() {
                // Records whether audio was playing when the call arrived; togglePlayPause serves
                // as the pause action, so it is called only while playing.
                mShouldResume = MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
                Log.i(getClass().getSimpleName(), "pauseIfNeeded: " + mShouldResume);
                if (mShouldResume) {
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }

            private void resumeIfNeeded() {
                Log.i(getClass().getSimpleName(), "resumeIfNeeded: " + mShouldResume);
                if (mShouldResume) {
                    mShouldResume = false;
                    // The flag is cleared before toggling, so a repeated IDLE event cannot toggle
                    // playback off again.
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }

        };

        // Make a subscription to receive notifications of call states.
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Tracker used by loadCurrentTrack to record one event each time the stream is started.
        mGaInstance = GoogleAnalytics.getInstance(getActivity());

        // Get default tracker.
        myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));

        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);

        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.playPauseButton);
        layoutTop = (RelativeLayout) rootView.findViewById(R.id.btnTopFrame);

        FeedAccount.setRadioPlayBtn(playPauseButton);

        // RefreshHeaderTask caches the header photo in app-private storage under this name;
        // decoding it here shows the logo at once, before any network check. An OutOfMemoryError
        // on a large bitmap is caught so the view still builds, only without the cached logo.
        File file = getActivity().getFileStreamPath("radio_photo.jpg");
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = getActivity().openFileInput("radio_photo.jpg");
                Bitmap bm = BitmapFactory.decodeStream(fis);
                if (logoImageView != null) {
                    logoImageView.setImageBitmap(bm);
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // The button starts a fresh stream load when nothing is playing and otherwise toggles,
        // which pauses; a paused stream is therefore loaded again from the URL rather than
        // resumed.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
                    loadCurrentTrack();
                } else {
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }
        });

        // The top frame uses the same start-or-toggle logic as the play button.
        layoutTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
                    loadCurrentTrack();
                } else {
                    MediaPlayerService.getInstance().togglePlayPause();
                }
            }
        });

        return rootView;
    }

    /**
     * Refreshes the title and colours from settings each time the page is selected, then starts
     * the header check and, the first time only, the banner load. The logo spinner is made visible
     * here and hidden again when RefreshHeaderTask's result is handled, whether or not a new image
     * is found.
     */
    public void onPageSelected() {

        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String title = settings.getString("OWNER_AUDIOSTREAMNAME", "");
        // The activity's action bar title follows the stream name while this page is shown.
        getActivity().getActionBar().setTitle(title);
        if (getView() != null) {
            ((TextView)getView().findViewById(R.id.titleTextView)).setText(title);

            // Determine if the logo image is still loading.  It might be updated and if so we need to show the loading spinner.
            View parent = (View)getView().findViewById(R.id.logoImageView).getParent();
            if (parent != null) {
                ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }

            String sPrimaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");
            if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
                sPrimaryColor = "000000";
            }

            try {
                int color1 = 0, color2 = 0;
                // Pure black gets a fixed charcoal-to-black gradient (#232323 to #000000), because
                // halving the brightness of black would leave a flat black panel. Other colours
                // use the same primary-to-half-brightness gradient as onCreateView.
                if (sPrimaryColor.equalsIgnoreCase("000000") || sPrimaryColor.equalsIgnoreCase("black")) {
                    color1 = Color.parseColor("#232323");
                    color2 = Color.parseColor("#000000");
                } else {
                    float[] hsv = new float[3];
                    Color.colorToHSV(Color.parseColor("#" + sPrimaryColor), hsv);
                    hsv[2] *= 0.5f; // value component
                    color2 = Color.HSVToColor(hsv);

                    color1 = Color.parseColor("#" + sPrimaryColor);
                }

                View vBottom = getView().findViewById(R.id.player_bottom_section);
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color1, color2});
                gd.setCornerRadius(0f);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    vBottom.setBackground(gd);
                }
                else {
                    vBottom.setBackgroundDrawable(gd);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }

            // On a black theme the logo gets a dark grey backing so it stands apart from the black
            // panel; the view is looked up again if the field is still null.
            if ((sPrimaryColor.equalsIgnoreCase("000000") || sPrimaryColor.equalsIgnoreCase("black"))) {
                if (logoImageView == null) {
                    logoImageView = (ImageView) getView().findViewById(R.id.logoImageView);
                }
                logoImageView.setBackgroundColor(Color.DKGRAY);
            }

        }

        // Runs on every selection; the task itself decides from the stored or fetched date whether
        // a download is needed.
        new RefreshHeaderTask(this).execute();

        // Load a banner ad.
        if (!bAdLoaded) {
            new LoadBannerTask().execute();
            bAdLoaded = true;
        }
    }

    /**
     * While loading, the top frame and the play button are both disabled so a second tap cannot
     * start another load, and the button is drawn at alpha 170 of 255, about two thirds opaque,
     * with the pause icon. Clearing the state restores full opacity and the play icon. layoutTop
     * is used inside the playPauseButton check because onCreateView assigns both together.
     */
    public void setLoading(boolean bLoading) {
        if (loadingBar != null) {
            if (bLoading) {
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }
        if (playPauseButton != null) {
            if (bLoading) {
                layoutTop.setClickable(false);
                layoutTop.setFocusable(false);
                layoutTop.setEnabled(false);
                playPauseButton.setClickable(false);
                playPauseButton.setFocusable(false);
                playPauseButton.setEnabled(false);
                playPauseButton.setAlpha(170);
                playPauseButton.setImageResource(R.drawable.pause_flat_circle);
            } else {
                layoutTop.setClickable(true);
                layoutTop.setFocusable(true);
                layoutTop.setEnabled(true);
                playPauseButton.setClickable(true);
                playPauseButton.setFocusable(true);
                playPauseButton.setEnabled(true);
                playPauseButton.setAlpha(255);
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            }
        }
    }

    /**
     * Starts the stored stream. The fragment becomes the service delegate first, so the
     * trackStartedPlaying or trackError callback that follows reaches this view and ends the
     * loading state. An empty stream setting is passed on as an empty URL.
     */
    public void loadCurrentTrack() {
        setLoading(true);

        MediaPlayerService.getInstance().setDelegate(this);
        // Bound to the thread calling this method, the UI thread when a click starts it, so the
        // time label updates posted to it run where views may be changed.
        handler = new Handler();  //used to update seekbar progress...

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String url = settings.getString("OWNER_AUDIOSTREAM", "");

        Log.i(getClass().getSimpleName(), "Load Stream: " + url);

        // Load Track
        try {
            // Data Analytics.
            myTracker.sendEvent(getResources().getString(R.string.app_name), // Event category (required)
                    "Listen Live",  // Event action (required)
                    null,   // Primary label (not used)
                    null);

            // Play
            try {
                // A failure inside the service's load is reported as a loading error, while the
                // outer catch reports failures before it, such as in the analytics event, as a
                // playing error. Both paths call setLoading(false) first, so the controls are
                // usable again behind the dialog.
                MediaPlayerService.getInstance().loadTrackURL(url);
            } catch(Exception e) {
                setLoading(false);
                //show alert
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Error")
                                .setMessage("There was an error loading the stream. Please try again later.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                });
                e.printStackTrace();
            }

        } catch(Exception e) {
            setLoading(false);
            //show alert
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("There was an error playing the stream. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            });
            e.printStackTrace();
        }




    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy()");
        if (adView != null) {
            adView.destroy();
        }
        // The playback notification is removed along with the fragment, and playing or still
        // loading audio is reset so that it does not continue, or start, without its UI.
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        MediaPlayerService.getInstance().reset();

        // Unbinding is done only while the shared flag says the connection is bound, since
        // unbinding an unregistered connection throws; the flag is cleared first so no other
        // caller unbinds it again.
        if (MediaPlayerService.mBound) {
            MediaPlayerService.mBound = false;
            getActivity().unbindService(MediaPlayerService.mConnection);
        }

        // Unregister the PhoneStateListener
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);

        super.onDestroy();
    }

    /**
     * Forwards the lifecycle to whichever banner is current: the MMAdView refresh handler when one
     * exists, or the AdView when mAdType is "admob".
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mmHandler != null) {
            mmHandler.onResume();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
            adView.resume();
        }
    }

    /**
     * Mirrors onResume, pausing the current banner's refresh or the AdView while the fragment is
     * not in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mmHandler != null) {
            mmHandler.onPause();
        }
        if (mAdType.equalsIgnoreCase("admob")) {
            adView.pause();
        }
    }

    /**
     * Shows elapsed playback time as m:ss and reschedules itself one second later for as long as
     * the player reports playing; the first check that finds it not playing ends the loop without
     * posting again. For example, a position of 125,400 ms gives 125 s, shown as 2:05. An
     * exception, such as getView() being null after the view is gone, is caught and also stops the
     * loop.
     */
    public void updateSeekBarProgress() {
        MediaPlayer mediaPlayer = MediaPlayerService.getInstance().getMediaPlayer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                long currTime = mediaPlayer.getCurrentPosition() / 1000;  //seconds

                long iCurrentMinutes = currTime / 60;
                long iCurrentSecs = currTime % 60;

                final TextView time = (TextView) getView().findViewById(R.id.timeElapsedTextView);
                // Seconds below 10 get a leading zero, so 62 s reads 1:02 rather than 1:2.
                time.setText(iCurrentMinutes + ":" + ((iCurrentSecs < 10) ? "0" + iCurrentSecs : iCurrentSecs));

                Runnable seekBarUpdate = new Runnable() {
                    public void run() {
                        updateSeekBarProgress();
                    }
                };
                handler.postDelayed(seekBarUpdate, 1000);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void trackStartedLoading() {
        setLoading(true);
    }

    @Override
    public void trackStartedPlaying() {

        Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

        setLoading(false);
        // setLoading(false) has just set the play icon, so the pause icon must be set after it to
        // win.
        ImageButton playPauseButton = (ImageButton) getView().findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseButton.setImageResource(R.drawable.pause_flat_circle);
        } else {
            playPauseButton.setImageResource(R.drawable.pause_flat);
        }

        boolean error = false;

        if (!error) {

            String feedTitle="Listen Live";

            // The cast needs the logo to hold a bitmap drawable, as setImageBitmap gives it; the
            // bitmap is scaled to 100 by 100 pixels for the notification's large icon.
            Bitmap icon = ((BitmapDrawable) ((ImageView)getView().findViewById(R.id.logoImageView)).getDrawable()).getBitmap();
            icon = Bitmap.createScaledBitmap(icon, 100, 100, false);
            // setOngoing keeps the notification from being swiped away; it is removed by the
            // cancel calls on pause, stop, end, error and destroy.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setLargeIcon(icon)
                            .setContentTitle(feedTitle)
                            .setContentText(getResources().getString(R.string.app_name))
                            .setOngoing(true);
            // A MAIN intent with the LAUNCHER category, aimed at the main activity, is the same
            // one the launcher uses, so tapping the notification brings the app forward the way
            // the home screen would.
            Intent resultIntent = new Intent(getActivity(), MainActivity.class);
            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            updateSeekBarProgress();
        }

    }

    @Override
    public void trackUpdated(int percent) {
    }

    @Override
    public void trackPaused() {
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void updateDuration(int iDuration) {
        if (iDuration > 0) {
            long iDurationSecs = (iDuration / 1000) % 60;
            long iDurationMins = (iDuration / 1000) / 60;

            try {
                final TextView time = (TextView) getView().findViewById(R.id.timeLeftTextView);
                time.setText(iDurationMins + ":" + ((iDurationSecs < 10) ? "0" + iDurationSecs : iDurationSecs));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void trackEndedPlaying() {

        // Reacts only while the service holds a track index of 0 or more; trackError sets it to
        // -1, so an end report after an error does not reset the controls a second time.
        if (MediaPlayerService.getInstance().getTrackIndex() >= 0) {
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            }
            NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);

            setLoading(false);
        }
    }

    @Override
    public void trackError(int what, int extra) {
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        // The dialog is attempted inside a try because the activity may no longer be able to show
        // it; any failure is dropped and the controls are still reset below.
        try {
            //show alert
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("There was an error playing the specified audio (" + what + "/" + extra + "). Please try again later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }catch (Exception e) { }

        setLoading(false);
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }

        // Marks that no track is active, the value trackEndedPlaying checks before acting.
        MediaPlayerService.getInstance().setTrackIndex(-1);
    }

    @Override
    public void trackStopped() {
        Log.i(getClass().getSimpleName(), "trackStopped()");

        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        }
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Routes a tap on the top frame to the play button's own listener through callOnClick, so both
     * paths share the start-or-toggle logic.
     */
    public void btnTopFrame_onClick(View view) {
        ImageButton playPauseButton = (ImageButton) getView().findViewById(R.id.playPauseButton);
        playPauseButton.callOnClick();
    }

    /**
     * Decides in the background whether a newer header photo exists and returns its URL, or null
     * when none is needed; onPostExecute downloads and caches a returned URL and hides the logo
     * spinner.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        public RefreshHeaderTask(RadioFragment fragment) {
        }

        /**
         * Two paths. When both a stored header date and URL exist, no request is made and the
         * stored URL is returned only if shouldUpdateHeader accepts the stored date; a
         * ParseException counts as no update. Otherwise the refresh check URL is fetched and
         * parsed, and a null check URL or any failure in the request or parse yields null.
         */
        protected String doInBackground(String... urls) {

            String sHeaderURL = null;

            Log.v(this.getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());
            Log.v(this.getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());

            // First check the stored header values.
            if (!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {

                Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");

                try {
                    if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
                        Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
                        return FeedAccount.getHeaderURL();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");

            } else {

                String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();

                Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

                String feedStr = "";

                if (refreshCheckURL != null) {
                    InputStream is = null;
                    try {
                        URL url = new URL(refreshCheckURL);
                        URLConnection con = url.openConnection();
                        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        is = con.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        String str;
                        // readLine drops the line breaks, so text inside an element that spans
                        // several lines reaches the parser joined without them.
                        while ((str = in.readLine()) != null) {
                            feedStr += str;
                        }
                        in.close();
                        sHeaderURL = parseHeaderURL(feedStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return sHeaderURL;
        }

        /**
         * Scans the XML for a radiophoto element. A lastupdate attribute that shouldUpdateHeader
         * rejects ends the scan with null; otherwise the element's first non-whitespace text is
         * returned as the image URL. For <radiophoto lastupdate="D">U</radiophoto>, U is returned
         * when shouldUpdateHeader accepts D, and with no lastupdate attribute U is returned
         * without any date check. A document with no radiophoto element reaches END_DOCUMENT and
         * returns null.
         */
        private String parseHeaderURL(String feedStr) throws Exception {

            Log.v(this.getClass().getSimpleName(), "parseHeaderURL");

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // With namespace processing off, getName returns each tag as written, so the
            // comparison below matches only an unprefixed radiophoto.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(feedStr));

            int eventType = parser.getEventType();
            String tagName = "";
            String lastUpdate = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // getName() is null for TEXT events, so tagName keeps the name of the last tag seen.
                // That lets the TEXT case below know it is inside a radiophoto element.
                if (parser.getName() != null) {
                    tagName = parser.getName();
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (tagName.equalsIgnoreCase("radiophoto")) {

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrib = parser.getAttributeName(i);
                                if (attrib.equalsIgnoreCase("lastupdate")) {
                                    // A null namespace looks the attribute up by its plain name,
                                    // which matches here because namespaces are not processed.
                                    lastUpdate = parser.getAttributeValue(null, attrib);
                                    if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), lastUpdate)) {
                                        Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return null;
                                    }
                                }

                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (tagName.equalsIgnoreCase("radiophoto") && !parser.isWhitespace()) {
                            String rawURL = parser.getText();
                            Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
                            return rawURL;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    default:
                }

                eventType = parser.next();
            }

            Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; if the view is already gone nothing is done,
         * so no spinner of a destroyed view is touched.
         */
        protected void onPostExecute(String imageURL) {

            if (getView() != null) {

                // No new image: the spinner shown by onPageSelected is hidden and the logo keeps
                // what onCreateView loaded from the cache.
                if (imageURL == null) {
                    View parent = (View)getView().findViewById(R.id.logoImageView).getParent();
                    if (parent != null) {
                        ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                        if (spinner != null) {
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    // The download task gets the logo view and a delegate. On success the bitmap
                    // is written over radio_photo.jpg so the next onCreateView shows it from the
                    // cache; a null bitmap only hides the spinner and leaves the old cached file.
                    new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
                        public void imageDownloadFinished(ImageView logoImageView, Bitmap bm) {
                            View parent = (View)logoImageView.getParent();
                            if (bm == null) {
                                if (parent != null) {
                                    ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                                    if (spinner != null) {
                                        spinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } else {

                                File f = logoImageView.getContext().getFileStreamPath("radio_photo.jpg");

                                // The old file is deleted before writing, so a failed write leaves
                                // no cached photo rather than the previous one.
                                if (f.exists()) {  //erase
                                    f.delete();
                                }

                                // Now write the urlImage into the new file.
                                FileOutputStream outputStream = null;
                                try {
                                    outputStream = logoImageView.getContext().openFileOutput("radio_photo.jpg", Context.MODE_PRIVATE);
                                    // JPEG at quality 100 keeps the re-encoded file as close to
                                    // the downloaded image as the format allows; any transparency
                                    // is lost.
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                    outputStream.flush();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (outputStream != null) {
                                        try {
                                            outputStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The spinner is hidden only after the file is written and closed,
                                // on success and write failure alike.
                                if (parent != null) {
                                    ProgressBar spinner = (ProgressBar) parent.findViewById(R.id.progressBar);
                                    if (spinner != null) {
                                        spinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }).execute(imageURL);
                }

            }
        }
    }


    /** AsyncTask that shows the banner ad on the main thread. */
    public class LoadBannerTask extends AsyncTask<String, Void, String> {
        /**
         * Does no work off the main thread: it only posts showBanner to the main looper, because
         * the ad views must be created and attached on the UI thread.
         */
        @Override
        protected String doInBackground(String... params) {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    showBanner();
                }
            };
            mainHandler.post(myRunnable);
            return null;
        }

        /**
         * Candidate MMAdView sizes in density-independent pixels, tried from widest to narrowest;
         * the 320 by 50 banner is the fallback.
         */
        private static final int IAB_LEADERBOARD_WIDTH = 728;
        private static final int IAB_LEADERBOARD_HEIGHT = 90;
        private static final int MED_BANNER_WIDTH = 480;
        private static final int MED_BANNER_HEIGHT = 60;
        private static final int BANNER_AD_WIDTH = 320;
        private static final int BANNER_AD_HEIGHT = 50;

        /**
         * Chooses and attaches the banner for the stored zone. Nothing is loaded when the
         * bOverrideAd resource is "Y" or the zone is "0" or empty, and a zone equal to
         * sCurrentPubID keeps the banner already shown. A zone starting with "mm" builds an
         * MMAdView and any other zone an AdView; the second block removes the banner when the zone
         * is "0" or empty. Exceptions, such as getView() being null, are caught and printed.
         */
        @SuppressLint("CutPasteId")
        private void showBanner() {
            // The fragment may have left before this ran; it then has no banner to show.
            if (getActivity() == null)
                return;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sZoneID = settings.getString("AdPublisherID", "");

            try {

                if (!getResources().getString(R.string.bOverrideAd).equals("Y")) {

                    if (!sZoneID.equals("0") && !sZoneID.equals("")) {
                        if (!sZoneID.equalsIgnoreCase(sCurrentPubID)) {

                            Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")" );

                            RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);

                            // Any earlier banner is removed before a new one is added, so a zone
                            // change does not stack two ads in the container.
                            layout.removeAllViews();

                            if (sZoneID.startsWith("mm")) {
                                Log.i(this.getClass().getSimpleName(), "Load Millennial Media" );

                                sCurrentPubID = sZoneID;

                                adViewMM = new MMAdView(getActivity());
                                // Every "mm" in the zone is removed to form the placement id, so
                                // "mm12345" becomes "12345".
                                String sZoneIDalt = sZoneID.replace("mm", "");
                                adViewMM.setApid(sZoneIDalt);
                                adViewMM.setId(MMSDK.getDefaultAdId());

                                int placementWidth = BANNER_AD_WIDTH;
                                int placementHeight = BANNER_AD_HEIGHT;

                                // The widest size that fits the screen wins. On a screen 1080
                                // pixels wide at density 3, 728 dp is 2184 px and 480 dp is 1440
                                // px, neither fits, so the 320 by 50 default stays; a 1280-pixel
                                // screen at density 1 takes the 728 by 90 leaderboard.
                                if (canFit(IAB_LEADERBOARD_WIDTH)) {
                                    placementWidth = IAB_LEADERBOARD_WIDTH;
                                    placementHeight = IAB_LEADERBOARD_HEIGHT;
                                }
                                else if (canFit(MED_BANNER_WIDTH)) {
                                    placementWidth = MED_BANNER_WIDTH;
                                    placementHeight = MED_BANNER_HEIGHT;
                                }

                                adViewMM.setWidth(placementWidth);
                                adViewMM.setHeight(placementHeight);

                                Log.i(this.getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);

                                // The dp size is converted to pixels for the layout params, so at
                                // density 2 a 320 by 50 banner occupies 640 by 100 pixels.
                                int iWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
                                int iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());

                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iWidth, iHeight);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                layout.addView(adViewMM, layoutParams);

                                Map<String, String> metaData = new HashMap<String, String>();
                                metaData.put("keywords", getResources().getString(R.string.description));
                                MMRequest request = new MMRequest();
                                request.setMetaValues(metaData);
                                adViewMM.setMMRequest(request);
                                AdListener listener = new AdListener(layout, iHeight);
                                adViewMM.setListener(listener);
                                // Start loading the ad.
                                adViewMM.getAd(); //loads the ad

                                if (adViewMM != null) {
                                    mmHandler = new RefreshHandler(adViewMM);
                                }

                                // mAdType and the cleared AdView reference keep onResume and
                                // onPause from forwarding to a banner that is no longer shown.
                                mAdType = "millennial";
                                adView = null;
                            } else {
                                Log.i(this.getClass().getSimpleName(), "Load AdMob" );
                                sCurrentPubID = sZoneID;
                                adView = new AdView(getActivity());
                                adView.setAdUnitId(sZoneID);
                                // SMART_BANNER lets the AdView size itself to the screen width, so
                                // this path needs no canFit check.
                                adView.setAdSize(AdSize.SMART_BANNER);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layout.addView(adView, layoutParams);
                                // Initiate a generic request to load it with an ad.
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);

                                // Clearing the MMAdView references stops onResume and onPause from
                                // driving the replaced banner's refresh handler.
                                mAdType = "admob";
                                adViewMM = null;
                                mmHandler = null;
                            }
                        }
                    }
                }

                // When the zone is "0" or empty, the container is emptied and all ad state reset;
                // storing that zone as current means any later call with a real zone sees a change
                // and loads it.
                if (sZoneID.equals("0") || sZoneID.equals("")) {
                    if (!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase("")) {

                        Log.i(this.getClass().getSimpleName(), "Remove Banner" );

                        RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
                        layout.removeAllViews();

                        mAdType = "";
                        sCurrentPubID = sZoneID;
                        adView = null;
                        adViewMM = null;
                        mmHandler = null;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Converts the ad width from dp to pixels at the current density and compares it with the
         * full screen width in pixels, without allowing for any padding of the ad container.
         */
        protected boolean canFit(int adWidth) {
            int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return metrics.widthPixels >= adWidthPx;
        }
    }
}
