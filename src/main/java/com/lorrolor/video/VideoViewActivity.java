/*
 * Plays the owner's live video stream, whose URL is the videolive_url string resource, in a
 * full-screen VideoView with the standard media controls.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorrolor.R;

public class VideoViewActivity extends Activity {

	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);

		String streamURL = getResources().getString(R.string.videolive_url);
		Log.i(this.getClass().getSimpleName(), "Live video: " + streamURL);

		videoView = (VideoView) findViewById(R.id.videoView);
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(streamURL));
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	public void onDestroy() {
		videoView.stopPlayback();
		super.onDestroy();
	}
}
