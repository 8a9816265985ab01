/*
 * Wraps a single MediaPlayer that streams a track from a URL and reports its progress to one
 * registered delegate. loadTrackURL resets the player, installs its listeners, sets the source and
 * prepares asynchronously. The prepared listener then calls play, so playback starts without any
 * further call. play records FeedAccount's selection index, which isCurrentSelectionPlaying and
 * isCurrentSelectionPaused later compare against the current selection. Clients reach an instance
 * either through the static getInstance singleton or by binding with the static mConnection, which
 * stores the bound service in mService.
 */
package com.lorrolor.music;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

public class MediaPlayerService extends Service {
	
	/**
	 * Callbacks fired from the player listeners and from play, pause and stop. Every call site
	 * checks for a null delegate first, so having none registered is allowed.
	 */
	public interface MediaPlayerServiceDelegate {
		void trackError(int errorID, int extra);
		void trackUpdated(int percent);
		void trackStartedLoading();
		void trackStartedPlaying();
		void trackEndedPlaying();
		void trackStopped();
		void trackPaused();
		
		/**
		 * Receives the player's duration in milliseconds on buffering updates while playing, until
		 * the flag bFinalDuration is set.
		 */
		void updateDuration(int duration);
	}
	private static MediaPlayerService sharedInstance = null;
	
	private static final int minBuffPercent = 10;
	/**
	 * Selection index captured by play. It stays -1 until the first play, which
	 * isCurrentSelectionPaused treats as nothing paused.
	 */
	private int trackIndex = -1;
	/**
	 * Once true, the buffering listener stops reporting the duration.
	 */
	private boolean bFinalDuration = false;
	/**
	 * True from the prepared listener until the next load, reset, stop or error; start is legal
	 * only then.
	 */
	private boolean bPrepared = false;
	private String currentURL = null;
	
    private MediaPlayer mediaPlayer;
    private MediaPlayerServiceDelegate delegate;
    
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
	
    /**
     * Creating the player here means every method can use mediaPlayer without a null check.
     */
    public MediaPlayerService() {
    	mediaPlayer = new MediaPlayer();
    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
    
    /**
     * Creates the shared instance lazily on the first call and returns that same object until
     * clearInstance sets it back to null.
     */
    public static MediaPlayerService getInstance() {
    	
    	if (sharedInstance == null)
    		sharedInstance = new MediaPlayerService();
    	
    	return sharedInstance;
    }
    
    public void clearInstance() {
    	sharedInstance = null;
    }
    
    static public Intent createIntent(Context context) {
        return new Intent(context, MediaPlayerService.class);
    }
	
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }  
    
    @Override
    public void onDestroy() {
    	mediaPlayer.release();
    	super.onDestroy();
    }
	
    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
    	MediaPlayerService getService() {
            // Return this instance of MediaPlayerService so clients can call public methods
            return MediaPlayerService.this;
        }
    }
	
	
	public void loadTrackURL(String trackURL) throws IOException {
		// Reset puts the player back in the idle state, so a new data source can be set even if a
		// track was already loaded or playing.
		mediaPlayer.reset();
		bPrepared = false;
		bFinalDuration = false;
		
		// Ensure that playback occurs as soon as the media is ready to play
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				bPrepared = true;
				// Guards against starting twice when play was called before preparation finished.
				if (!player.isPlaying())
					play();
			}
		});
		
		// Handle MediaPlayer errors
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer player, int errorID, int extra) {
				if (delegate != null)
					delegate.trackError(errorID, extra);
				// Reset returns the player to idle. Returning false tells MediaPlayer the error
				// was not handled, so it then calls the completion listener, which sends
				// trackEndedPlaying.
				player.reset();
				bPrepared = false;
				return false;
			}
		});
		
		// Handle MediaPlayer buffering
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				if (delegate != null) {
					delegate.trackUpdated(percent);

					// Duration is forwarded only while playing and only once the player reports a
					// positive value, so a stream of still unknown length is skipped.
					if (player != null && player.isPlaying() && !bFinalDuration && (player.getDuration() > 0)) {
						delegate.updateDuration(player.getDuration());
						
						// For example, updates at 40 and 80 percent each resend the duration, and
						// the update at 100 sends it one last time and sets the flag.
						if (percent == 100)
							bFinalDuration = true;
					}
				}
			}
		});
		
		// Handle MediaPlayer completion
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer player) {
				if (delegate != null) {
					delegate.trackEndedPlaying();
				}
			}
		});
		
		currentURL = trackURL;
		
		// On API levels up to Honeycomb (11), every "https" in the URL becomes "http". currentURL
		// keeps this changed form, and getCurrentURL returns it.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB)
		{
			currentURL = trackURL.replace("https", "http");
		}
		
		mediaPlayer.setDataSource(currentURL);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
		// prepareAsync returns at once. Playback starts later in the prepared listener, and
		// failures arrive through the error listener.
		mediaPlayer.prepareAsync();
		
		if (delegate != null)
			delegate.trackStartedLoading();
	}
	
	public void togglePlayPause() {
		if (mediaPlayer.isPlaying()) {
			pause();
		} else{
			play();
		}
	}
	
	public void play() {
		// The index is recorded even when the player is already playing, so the current selection
		// becomes the one marked as playing.
		trackIndex = FeedAccount.getInstance().getSelectionIndex();
		
		// Until the track is prepared the prepared listener starts it; after stop, reset or an error
		// it must be loaded again.
		if (bPrepared && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			if (delegate != null)
				delegate.trackStartedPlaying();
		}
	}
	
	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			if (delegate != null)
				delegate.trackPaused();
		}
	}
	
	public void stop() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			bPrepared = false;
			if (delegate != null)
				delegate.trackStopped();
		}
	}
	
	public void reset() {
		mediaPlayer.reset();
		bPrepared = false;
	}
	
	public void release() {
		mediaPlayer.release();
	}
	
	public boolean isCurrentSelectionPlaying() {
		// True only when the track started by the last play matches the selection FeedAccount
		// reports now and the player is playing.
		return (trackIndex == FeedAccount.getInstance().getSelectionIndex()) && (mediaPlayer.isPlaying());
	}
	
	public boolean isCurrentSelectionPaused() {
		// A prepared track that isn't playing, so it is false after stop or reset and while the
		// track is still preparing.
		return (trackIndex >= 0) && bPrepared && (trackIndex == FeedAccount.getInstance().getSelectionIndex()) && (!mediaPlayer.isPlaying());
	}
	
	public String getCurrentURL() {
		return currentURL;
	}
	
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public int getTrackIndex() {
		return trackIndex;
	}
	
	public void setDelegate(MediaPlayerServiceDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
	public static boolean mBound = false;

	public static MediaPlayerService mService;
    /**
     * A static connection shared by all callers of bindService. mService holds the instance the
     * system created for the binding, not the getInstance object.
     */
    public static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to MediaPlayerService, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last value.
            mBound = false;
        }
    };
}
