package com.lorrolor.photo;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo album from the album feed (or the Instagram album built from the Instagram feed).
 * Albums and photos sort newest first by their numeric datetime; entries without a usable date
 * go last.
 */
public class Album implements Comparable<Album> {
	
	public String albumID;
	public String albumName;
	public String albumDesc;
	public String albumDateTime;
	public String albumDefaultImageID;
	public List<Photo> photoList;
	
	public Album() {
		photoList = new ArrayList<Photo>();
	}
	
	/**
	 * The photo whose id is albumDefaultImageID, or null when the album has no such photo.
	 */
	public Photo defaultPhoto() {
		if (albumDefaultImageID == null)
			return null;
		for (Photo photo : photoList) {
			if (albumDefaultImageID.equals(photo.photoID))
				return photo;
		}
		return null;
	}
	
	@Override
	public int compareTo(Album another) {
		return compareDates(albumDateTime, another.albumDateTime);
	}
	
	/**
	 * Orders numeric dates newest first, with a missing or non-numeric date after any number.
	 */
	private static int compareDates(String date, String anotherDate) {
		Long value = parseDate(date);
		Long anotherValue = parseDate(anotherDate);
		if (value == null)
			return (anotherValue == null) ? 0 : 1;
		if (anotherValue == null)
			return -1;
		return anotherValue.compareTo(value);
	}
	
	private static Long parseDate(String date) {
		if (date == null)
			return null;
		try {
			return Long.valueOf(date.trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * One picture. Feed photos live on the photo host under photoDir; their thumbnail has "-s"
	 * before ".jpg". Instagram photos carry their full image URL in photoURL, used for both.
	 */
	public static class Photo implements Comparable<Photo> {
		
		private static final String photoHost = "http://www.photo-host.example/images/";
		
		public String photoDir;
		public String photoID;
		public String photoURL;
		public String photoDateTime;
		public String photoTitle;
		public boolean instagramPhoto = false;
		
		public String getFullPhotoURL() {
			if (instagramPhoto)
				return photoURL;
			return photoHost + ((photoDir == null) ? "" : photoDir) + photoURL;
		}
		
		public String getThumbURL() {
			String url = getFullPhotoURL();
			if (instagramPhoto || url == null || !url.endsWith(".jpg"))
				return url;
			return url.substring(0, url.length() - ".jpg".length()) + "-s.jpg";
		}
		
		/**
		 * Instagram photos have no date, so they compare equal and keep the feed's order.
		 */
		@Override
		public int compareTo(Photo another) {
			return compareDates(photoDateTime, another.photoDateTime);
		}
	}
}
