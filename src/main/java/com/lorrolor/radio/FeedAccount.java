/*
 * Shared state of the radio tab: the owner's account, the radio logo (the radiophoto header of the
 * blogs feed) and the tab's play button, which the music player resets when it takes over the
 * shared MediaPlayerService. One instance is shared through getInstance.
 */
package com.lorrolor.radio;

import android.content.Context;
import android.widget.ImageButton;

import com.lorrolor.HeaderDate;

import java.text.ParseException;

public class FeedAccount {

	private static FeedAccount sharedInstance = null;

	private static String sHeaderURL = "";
	private static String sHeaderDate = "";
	private static ImageButton radioPlayBtn = null;

	private String userID;
	private String username;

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

	/** The radio tab's play button while its view exists, else null. */
	public static ImageButton getRadioPlayBtn() {
		return radioPlayBtn;
	}

	public static void setRadioPlayBtn(ImageButton btn) {
		radioPlayBtn = btn;
	}

	/**
	 * The feed whose radiophoto element names the logo and its lastupdate date.
	 */
	public String refreshHeaderURL() {
		return HeaderDate.feedURL(userID, username);
	}

	/**
	 * True when lastUpdate is newer than the logo date last applied (or none was applied yet, or
	 * its image was not saved); the date is then recorded as applied.
	 */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		return HeaderDate.isNewer(context, "radio", lastUpdate, "radio_photo.jpg");
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
