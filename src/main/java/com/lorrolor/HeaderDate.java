package com.lorrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The header images of the photo, video, radio and music tabs are named by the blogs feed
 * (photosheader, videosheader, radiophoto, musicheader) with a lastupdate date. Each tab's
 * FeedAccount asks here for that feed and whether a date is newer than the one it last applied,
 * which is kept in the default preferences.
 */
public final class HeaderDate {

	/** The blogs feed on the backend; the caller saves it over blogs.xml, so it is the same feed. */
	private static final String BLOGS_FEED_URL = "http://localhost:8089/backend/blogs.php?v=1";
	/** Format of lastupdate, e.g. "3/14/2014 9:26:53 PM". */
	private static final String FORMAT = "M/d/yyyy h:mm:ss aa";

	private HeaderDate() {
	}

	public static String feedURL(String userID, String username) {
		return BLOGS_FEED_URL + "&id=" + userID + "&username=" + username;
	}

	/**
	 * True when lastUpdate is later than the date last applied on the tab, or none was applied
	 * yet, or the tab's cached header image is missing or empty (its download failed); the date
	 * is then recorded as applied.
	 */
	public static boolean isNewer(Context context, String tab, String lastUpdate, String imageFile) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		Date date = format.parse(lastUpdate);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String applied = prefs.getString("HEADER_DATE_" + tab, "");
		if (!applied.equals("") && !date.after(format.parse(applied)) && context.getFileStreamPath(imageFile).length() > 0)
			return false;

		prefs.edit().putString("HEADER_DATE_" + tab, lastUpdate).commit();
		return true;
	}
}
