/*
 * Plays the YouTube video whose ID comes in the "video_id" extra, on YouTube's embed page shown in
 * a full-screen WebView.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrolor.R;

public class YouTubePlayerActivity extends Activity {

	private WebView playerWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_player);

		String videoID = getIntent().getStringExtra("video_id");
		Log.i(this.getClass().getSimpleName(), "Video ID: " + videoID);

		playerWebView = (WebView) findViewById(R.id.playerWebView);
		// The embed player needs JavaScript, and a chrome client to play its video inline.
		WebSettings settings = playerWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		playerWebView.setWebChromeClient(new WebChromeClient());
		// Keeps the player's own navigation inside this view rather than a browser.
		playerWebView.setWebViewClient(new WebViewClient());

		playerWebView.loadUrl("http://www.youtube.com/embed/" + videoID + "?autoplay=1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		playerWebView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playerWebView.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the video and frees the player.
		playerWebView.destroy();
		super.onDestroy();
	}
}
