package com.lorrolor.photo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.lorrolor.HeaderDate;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.List;

/**
 * Holds the photo account (backend ids, Instagram handle), the albums last parsed and the
 * album and photo the screens are showing. One instance is shared by the gallery, album and
 * pager screens. The header image URL and date of the Photos tab are static, filled from the
 * blogs feed.
 */
public class FeedAccount {
	
	private static final String backendBase = "http://localhost:8089/backend/";
	
	private static FeedAccount instance = null;
	
	private static String sHeaderURL = "";
	private static String sHeaderDate = "";
	
	private Context baseContext;
	private PendingIntent crashIntent;
	private String lastUpdate;
	private String saveFileDir;
	private String aid = "";
	private String userID = "";
	private String username = "";
	private String instagram = "";
	private List<Album> albums;
	private int currentAlbumIndex = 0;
	private int currentPhotoIndex = 0;
	/**
	 * Bitmaps already read from saveFileDir, keyed by URL.
	 */
	private LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(40);
	
	private FeedAccount() {
	}
	
	public static synchronized FeedAccount getInstance() {
		if (instance == null)
			instance = new FeedAccount();
		return instance;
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
	
	public Context getBaseContext() {
		return baseContext;
	}
	
	public void setBaseContext(Context context) {
		baseContext = context;
	}
	
	public void setCrashIntent(PendingIntent intent) {
		crashIntent = intent;
	}
	
	/**
	 * Stores the time of the last album download (null when there was none). With a context it
	 * is also saved as "lastUpdate" in the default preferences, where the gallery reads it on
	 * its next start.
	 */
	public void setLastUpdate(String lastUpdate, Context context) {
		this.lastUpdate = lastUpdate;
		if (context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			preferences.edit().putString("lastUpdate", lastUpdate).commit();
		}
	}
	
	/**
	 * Stores the folder of cached images and creates it when missing.
	 */
	public void setSaveFileDir(String dir) {
		saveFileDir = dir;
		if (dir != null)
			new File(dir).mkdirs();
	}
	
	public void setAID(String aid) {
		this.aid = aid;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getInstagram() {
		return instagram;
	}
	
	public void setInstagram(String instagram) {
		this.instagram = (instagram == null) ? "" : instagram;
	}
	
	public String defaultAlbumXMLURL() {
		return backendBase + "albums.php?aid=" + aid + "&id=" + userID + "&username=" + username;
	}
	
	public String defaultInstagramURL() {
		return backendBase + "instagram.php?handle=" + instagram;
	}
	
	/**
	 * The URL asking whether the albums changed since lastUpdate, or null when they were never
	 * downloaded (the caller then downloads them).
	 */
	public String refreshCheckURL() {
		if (lastUpdate == null || lastUpdate.equals(""))
			return null;
		try {
			return backendBase + "photorefresh.php?aid=" + aid + "&lastUpdate=" + URLEncoder.encode(lastUpdate, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The blogs feed, whose photosheader element names the header image and its date. The
	 * caller saves the answer over blogs.xml, so this must be the same feed the Blogs tab reads.
	 */
	public String refreshHeaderURL() {
		return HeaderDate.feedURL(userID, username);
	}
	
	/**
	 * True when lastUpdate is later than the header date last applied on this tab, or when none
	 * was applied yet, or its image was not saved; the date is then recorded as applied.
	 */
	public boolean shouldUpdateHeader(Context context, String lastUpdate) throws ParseException {
		return HeaderDate.isNewer(context, "photo", lastUpdate, "photos_header.jpg");
	}
	
	public List<Album> getAlbums() {
		return albums;
	}
	
	public void setAlbums(List<Album> albums) {
		this.albums = albums;
	}
	
	public int getCurrentAlbumIndex() {
		return currentAlbumIndex;
	}
	
	public void setCurrentAlbumIndex(int index) {
		currentAlbumIndex = index;
	}
	
	/**
	 * The photos of the current album, or null when there is no such album.
	 */
	public List<Album.Photo> getCurrentAlbumPhotos() {
		if (albums == null || currentAlbumIndex < 0 || currentAlbumIndex >= albums.size())
			return null;
		return albums.get(currentAlbumIndex).photoList;
	}
	
	public int getCurrentPhotoIndex() {
		return currentPhotoIndex;
	}
	
	public void setCurrentPhotoIndex(int index) {
		currentPhotoIndex = index;
	}
	
	/**
	 * A bitmap already held in memory, or else read from its file in saveFileDir (named after
	 * the URL with every character other than a letter, digit, '.' or '-' made '_'); null when
	 * neither has it. It never goes to the network, since callers run on the UI thread.
	 */
	public Bitmap getImage(String url) {
		if (url == null)
			return null;
		Bitmap image = imageCache.get(url);
		if (image != null || saveFileDir == null)
			return image;
		
		File file = new File(saveFileDir, url.replaceAll("[^A-Za-z0-9.-]", "_"));
		if (!file.exists())
			return null;
		try {
			image = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (image != null)
			imageCache.put(url, image);
		return image;
	}
}
