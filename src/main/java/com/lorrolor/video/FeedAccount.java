/*
 * Shared state of the video screens: the owner's YouTube account and playlist, the channel chosen
 * on the channels tab, the videos last listed (parallel title, description and video ID arrays
 * indexed like the list) with the selected one, and the Videos tab header image (the videosheader
 * of the blogs feed). One instance is shared through getInstance.
 */
package com.lorrolor.video;

import android.content.Context;

import com.lorrolor.HeaderDate;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

public class FeedAccount {

	/** YouTube Data API key sent with every playlist request. */
	private static final String YOUTUBE_API_KEY = "lorrolor-youtube-key";
	private static final String YOUTUBE_PLAYLIST_ITEMS_URL = "http://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50";
	/** The video lists show the header image above them. */
	private static final boolean SHOW_HEADER = true;

	private static FeedAccount sharedInstance = null;

	private static String sHeaderURL = "";
	private static String sHeaderDate = "";

	private String userID = "";
	private String username = "";
	private String youtube = "";
	private String playlistId = "";
	/**
	 * Unset is the literal "", which callers compare by reference to tell the owner's own videos
	 * from a chosen channel.
	 */
	private String channelID = "";
	private String channelName = "";
	private boolean firstLoad = true;
	private List<Map<String, String>> feedItems;
	private String[] titleArray;
	private String[] descriptionArray;
	private String[] videoIDArray;
	private int selectionIndex = 0;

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

	public boolean showHeader() {
		return SHOW_HEADER;
	}

	/**
	 * The feed whose videosheader element names the header image and its lastupdate date.
	 */
	public String refreshHeaderURL() {
		return HeaderDate.feedURL(userID, username);
	}

	/**
	 * True when lastUpdate is newer than the header date last applied (or none was applied yet, or
	 * its image was not saved); the date is then recorded as applied.
	 */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		return HeaderDate.isNewer(context, "video", lastUpdate, "videos_header.jpg");
	}

	/**
	 * The RSS feed of the videos listed: the chosen channel's uploads or the owner's playlist.
	 */
	public String youtubeRSSURL() {
		if (channelID.length() != 0) {
			return "http://www.youtube.com/feeds/videos.xml?channel_id=" + channelID;
		}
		return "http://www.youtube.com/feeds/videos.xml?playlist_id=" + playlistId;
	}

	/**
	 * The Data API request for the videos to list: the owner's playlist, or with a channel chosen
	 * that channel's uploads playlist, whose ID is the channel's with "UU" for "UC"
	 * ("UCabc" lists "UUabc").
	 */
	public String youtubeJSONURL() {
		String sPlaylist = playlistId.trim();
		if (channelID.length() != 0) {
			sPlaylist = channelID.startsWith("UC") ? "UU" + channelID.substring(2) : channelID;
		}
		return YOUTUBE_PLAYLIST_ITEMS_URL + "&playlistId=" + sPlaylist + "&key=" + YOUTUBE_API_KEY;
	}

	public String youtubeLargeThumbnailURL(String videoID) {
		return "http://img.youtube.com/vi/" + videoID + "/0.jpg";
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getYoutube() {
		return youtube;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public String getChannelID() {
		return channelID;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/** True until the list has started its first download. */
	public boolean getFirstLoad() {
		return firstLoad;
	}

	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public void setFeedItems(List<Map<String, String>> feedItems) {
		this.feedItems = feedItems;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public String[] getDescriptionArray() {
		return descriptionArray;
	}

	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
	}

	public String[] getVideoIDArray() {
		return videoIDArray;
	}

	public void setVideoIDArray(String[] videoIDArray) {
		this.videoIDArray = videoIDArray;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}
}
