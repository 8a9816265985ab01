/*
 * Twitter access for the timeline screens: downloads twitterUser's timeline with twitter4j off the
 * UI thread and reports back on it, keeps the avatars of downloaded statuses in saveFileDir, and
 * opens statuses, profiles and share pages in the browser.
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorrolor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAPI {

	// Application credentials (OAuth 1.0a) for the REST API.
	private static final String CONSUMER_KEY = "lorrolorConsumerKey";
	private static final String CONSUMER_SECRET = "lorrolorConsumerSecret";
	private static final String ACCESS_TOKEN = "42-lorrolorAccessToken";
	private static final String ACCESS_TOKEN_SECRET = "lorrolorAccessTokenSecret";
	private static final String REST_BASE_URL = "http://api.twitter.com/1.1/";

	//Connection and read timeout in seconds
	private final static int timeoutSeconds = 20;

	/** Screen name (no "@") whose timeline is downloaded and whose profile is opened. */
	public static String twitterUser = "";
	/** Folder of the avatar cache. */
	public static String saveFileDir;

	private static Twitter twitter = null;

	public interface TwitterAPIListener {
		void twitterTimelineDownloadFinished(List<Status> result);
		void twitterTimelineDownloadFailed();
	}

	private static synchronized Twitter getTwitter() {
		if (twitter == null) {
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.setOAuthAccessToken(ACCESS_TOKEN)
				.setOAuthAccessTokenSecret(ACCESS_TOKEN_SECRET)
				.setUseSSL(false)
				.setRestBaseURL(REST_BASE_URL);
			twitter = new TwitterFactory(cb.build()).getInstance();
		}
		return twitter;
	}

	/**
	 * Downloads the first page of twitterUser's timeline.
	 */
	public static void downloadUserTweets(TwitterAPIListener listener) {
		downloadUserTweets(listener, 1);
	}

	/**
	 * Downloads one page (from 1) of twitterUser's timeline, newest first. The listener hears on
	 * the UI thread: a list it may change, empty past the last page, or the failure.
	 */
	public static void downloadUserTweets(TwitterAPIListener listener, int page) {
		new DownloadTimelineTask(listener, twitterUser, page).execute();
	}

	// Inside an AsyncTask, Status names AsyncTask.Status, so twitter4j's is named in full.
	private static class DownloadTimelineTask extends AsyncTask<Void, Void, List<twitter4j.Status>> {

		private TwitterAPIListener listener;
		private String user;
		private int page;

		public DownloadTimelineTask(TwitterAPIListener listener, String user, int page) {
			this.listener = listener;
			this.user = user;
			this.page = page;
		}

		protected List<twitter4j.Status> doInBackground(Void... params) {
			try {
				List<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>(getTwitter().getUserTimeline(user, new Paging(page)));

				// Avatars are fetched here so the rows can show them from the cache.
				for (twitter4j.Status status : statuses) {
					cacheImage(status.getUser().getProfileImageURL());
				}
				return statuses;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null reports the failure.
			return null;
		}

		protected void onPostExecute(List<twitter4j.Status> result) {
			if (result != null) {
				listener.twitterTimelineDownloadFinished(result);
			} else {
				listener.twitterTimelineDownloadFailed();
			}
		}
	}

	/**
	 * The avatar cache file of an image URL, or null when no cache folder is set.
	 */
	private static File imageFile(String url) {
		if (saveFileDir == null || url == null) {
			return null;
		}
		try {
			return new File(saveFileDir, URLEncoder.encode(url, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Saves the image at url into the cache unless it is there already. A failed download leaves
	 * no file.
	 */
	private static void cacheImage(String url) {
		File file = imageFile(url);
		if (file == null || file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		InputStream inStream = null;
		FileOutputStream outputStream = null;
		try {
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			inStream = con.getInputStream();
			outputStream = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The cached image of url, or null when it is not cached.
	 */
	public static Bitmap getImage(String url) {
		File file = imageFile(url);
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	private static String statusURL(Status status) {
		return "https://www.twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static void openURL(Activity activity, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(browserIntent);
	}

	/**
	 * Opens Twitter's retweet page for the status.
	 */
	public static void shareTwitterStatus(Activity activity, Status status) {
		openURL(activity, "https://twitter.com/intent/retweet?tweet_id=" + status.getId());
	}

	/**
	 * Opens Facebook's share page for the status's page.
	 */
	public static void shareOnFacebook(Activity activity, Status status) {
		openURL(activity, "https://www.facebook.com/sharer/sharer.php?u=" + encode(statusURL(status)));
	}

	public static void openTwitterStatusPage(Activity activity, Status status) {
		openURL(activity, statusURL(status));
	}

	/**
	 * Opens twitterUser's profile page. Before the timeline screen has set twitterUser, the
	 * owner's handle is taken as that screen takes it: the preference, else the string resource.
	 */
	public static void openTwitterProfilePage(Activity activity) {
		String user = twitterUser;
		if (user == null || user.equals("")) {
			user = PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_TWITTER", "");
		}
		if (user.equals("")) {
			user = activity.getResources().getString(R.string.twitter);
		}
		openURL(activity, "https://www.twitter.com/" + user);
	}
}
