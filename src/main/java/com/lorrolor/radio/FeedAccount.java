/*
 * Shared state of the radio tab: the owner's account, the radio logo (the radiophoto header of the
 * blogs feed) and the tab's play button, which the music player resets when it takes over the
 * shared MediaPlayerService. One instance is shared through getInstance.
 */
package com.lorrolor.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FeedAccount {

	/** The blogs feed, which carries the radiophoto element. */
	private static final String BLOGS_FEED_URL = "http://localhost:8089/backend/blogs.php?v=1";
	/** Format of the header lastupdate attribute. */
	private static final String HEADER_DATE_FORMAT = "M/d/yyyy h:mm:ss aa";
	/** Preference that keeps the lastupdate of the logo last applied. */
	private static final String HEADER_DATE_PREF = "HEADER_DATE_radio";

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
		return BLOGS_FEED_URL + "&id=" + userID + "&username=" + username;
	}

	/**
	 * True when lastUpdate is newer than the logo date last applied (or none was applied yet);
	 * the date is then recorded as applied.
	 */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(HEADER_DATE_FORMAT, Locale.US);
		Date date = dateFormat.parse(lastUpdate);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sApplied = prefs.getString(HEADER_DATE_PREF, "");
		if (!sApplied.equals("") && !date.after(dateFormat.parse(sApplied)))
			return false;

		prefs.edit().putString(HEADER_DATE_PREF, lastUpdate).commit();
		return true;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
