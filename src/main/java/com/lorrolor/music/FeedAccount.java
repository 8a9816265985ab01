/*
 * Shared state of the music tabs and the player: which source the current tab reads (a music RSS
 * feed, a second feed, BlogTalkRadio, SoundCloud or the live stream), the items each source gave,
 * the selected item, and the music header image. SoundCloud is reached through the java-api-wrapper
 * with this app's client credentials. One instance is shared through getInstance.
 */
package com.lorrolor.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import com.lorrolor.HeaderDate;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class FeedAccount {

	public enum AccountType {
		AT_SOUNDCLOUD,
		AT_MUSICFEED,
		AT_MUSICFEED2,
		AT_BLOGTALK,
		AT_LISTENLIVE
	}

	private static final String SC_CLIENT_ID = "lorrolor-music-client";
	private static final String SC_CLIENT_SECRET = "lorrolor-music-secret";

	private static FeedAccount sharedInstance = null;

	private static String sHeaderURL = "";
	private static String sHeaderDate = "";

	private AccountType acctType = null;
	private int selectionIndex = 0;
	private String feedTitle;
	private String feedURL;
	private String feedURL2;
	private List<Map<String, String>> feedItems;
	private List<Map<String, String>> feedItems2;
	private String feedImageURL;
	private String scTrackListURL;
	private JSONArray scTrackArray;
	private String bvUserID;
	private String bvUsername;

	private ApiWrapper scWrapper = null;
	private Token scToken = null;

	public static FeedAccount getInstance() {
		if (sharedInstance == null)
			sharedInstance = new FeedAccount();

		return sharedInstance;
	}

	public static String getHeaderURL() {
		return sHeaderURL;
	}

	public static void setHeaderURL(String headerURL) {
		sHeaderURL = (headerURL == null) ? "" : headerURL;
	}

	public static String getHeaderDate() {
		return sHeaderDate;
	}

	public static void setHeaderDate(String headerDate) {
		sHeaderDate = (headerDate == null) ? "" : headerDate;
	}

	/**
	 * The feed whose musicheader element names the header image and its lastupdate date.
	 */
	public String refreshHeaderURL() {
		return HeaderDate.feedURL(bvUserID, bvUsername);
	}

	/**
	 * True when lastUpdate is newer than the header date last applied (or none was applied yet, or
	 * its image was not saved); the date is then recorded as applied.
	 */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		return HeaderDate.isNewer(context, "music", lastUpdate, "feed_header_music.jpg");
	}

	/**
	 * No Context is handed to this class, so the one MainActivity gives the photo FeedAccount is used.
	 */
	public boolean isNetworkConnected() {
		Context context = com.lorrolor.photo.FeedAccount.getInstance().getBaseContext();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	/**
	 * Obtains a token for the app's own client credentials; getScToken returns it afterwards.
	 */
	public void loginSoundCloud() throws IOException {
		scToken = getScWrapper().clientCredentials();
	}

	/**
	 * GETs an API path such as "/users/123/tracks" and returns the response body.
	 */
	public String preformRequest(String path) throws IOException {
		HttpResponse response = getScWrapper().get(Request.to(path));
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK)
			throw new IOException("SoundCloud request " + path + " failed: " + status);
		return Http.getString(response);
	}

	/**
	 * Resolves a profile URL such as "http://soundcloud.com/user" to the user's id.
	 */
	public long preformResolve(String url) throws IOException {
		return getScWrapper().resolve(url);
	}

	/**
	 * Follows a track's stream_url to the URL of the audio itself (stream.streamUrl).
	 */
	public Stream preformStreamResolve(String streamUrl) throws IOException {
		return getScWrapper().resolveStreamUrl(streamUrl, false);
	}

	/**
	 * The wrapper is made on first use, so tabs without SoundCloud never create it.
	 */
	private synchronized ApiWrapper getScWrapper() {
		if (scWrapper == null)
			scWrapper = new ApiWrapper(SC_CLIENT_ID, SC_CLIENT_SECRET, null, null) {
				// resolve and resolveStreamUrl read only a redirect's Location; its body is read
				// here, so that its connection goes back to the pool
				@Override
				public HttpResponse safeExecute(HttpHost target, HttpUriRequest request) throws IOException {
					HttpResponse response = super.safeExecute(target, request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
						EntityUtils.consume(response.getEntity());
					return response;
				}
			};
		return scWrapper;
	}

	public Token getScToken() {
		return scToken;
	}

	public AccountType getAcctType() {
		return acctType;
	}

	public void setAcctType(AccountType acctType) {
		this.acctType = acctType;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public String getFeedURL() {
		return feedURL;
	}

	public void setFeedURL(String feedURL) {
		this.feedURL = feedURL;
	}

	public String getFeedURL2() {
		return feedURL2;
	}

	public void setFeedURL2(String feedURL2) {
		this.feedURL2 = feedURL2;
	}

	public List<Map<String, String>> getFeedItems() {
		return feedItems;
	}

	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}

	public List<Map<String, String>> getFeedItems2() {
		return feedItems2;
	}

	public void setFeedItems2(List<Map<String, String>> feedItems2) {
		this.feedItems2 = feedItems2;
	}

	public String getFeedImageURL() {
		return feedImageURL;
	}

	public void setFeedImageURL(String feedImageURL) {
		this.feedImageURL = feedImageURL;
	}

	public String getScTrackListURL() {
		return scTrackListURL;
	}

	public void setScTrackListURL(String scTrackListURL) {
		this.scTrackListURL = scTrackListURL;
	}

	public JSONArray getScTrackArray() {
		return scTrackArray;
	}

	public void setScTrackArray(JSONArray scTrackArray) {
		this.scTrackArray = scTrackArray;
	}

	public void setBVUserID(String bvUserID) {
		this.bvUserID = bvUserID;
	}

	public void setBVUsername(String bvUsername) {
		this.bvUsername = bvUsername;
	}
}
