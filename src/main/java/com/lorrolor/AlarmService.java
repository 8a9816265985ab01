/*
 * Polls a server once per start for the newest blog post id and posts a notification when that id
 * is higher than the stored one. onCreate builds the two request URLs from string resources and
 * owner identifiers. onStartCommand turns the refresh preference into an interval and then either
 * stops or starts pollForUpdates on a thread of its own, since the main thread may not use the
 * network; it fetches the id and, for a new post, fetches its details and
 * calls notifyUser, storing the notified id as LATEST_BLOGID. sendRequest performs each HTTP GET
 * synchronously and reports any error as an empty string. The service stops itself after every
 * poll, so each start performs at most one check, and schedules its next start with AlarmManager.
 */
package com.lorrolor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AlarmService extends Service {
	private NotificationManager mNotificationManager; 
	private SharedPreferences mPreferences;
	
	/**
	 * Milliseconds, computed from the refresh preference in onStartCommand.
	 */
	private long UPDATE_INTERVAL			= 0;
	private long LATEST_BLOGID				= 0;
	
	private String URL_LATEST_BLOGID_g 		= "";
	private String URL_BLOG_DETAILS_g 		= "";	
	private String OWNER_USERNAME 			= "";
	private String OWNER_USERID 			= "";
	/**
	 * The last id this instance notified about. pollForUpdates compares against it so the same
	 * post is not announced twice while this object lives.
	 */
	private int iBlogIDNotified				= 0;
	
	@Override
	public void onCreate() {
		Log.i(getClass().getSimpleName(), "AlarmService Created");
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		OWNER_USERID	 		= getResources().getString(R.string.userid);
		OWNER_USERNAME	 		= getResources().getString(R.string.username);
		URL_LATEST_BLOGID_g		= getResources().getString(R.string.url_latest_blogid);
		URL_BLOG_DETAILS_g		= getResources().getString(R.string.url_latest_blogdetails);
		
		// When either resource URL is empty, the service stops at once. Otherwise both get the
		// owner id and username appended as extra query parameters joined with '&', so the
		// resource values must already carry a query part.
		if(URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals("")){
			//Missing URLs, nothing to poll
			stopSelf();
		} else {		
			URL_LATEST_BLOGID_g 	+= "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
			URL_BLOG_DETAILS_g 		+= "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Bind");
		// Returning null means the service cannot be bound and only works when started.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(getClass().getSimpleName(), "AlarmService Destroyed");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		super.onStartCommand(intent, flags, startId);
		Log.i(getClass().getSimpleName(), "AlarmService Started");
		
		String sTemp = mPreferences.getString("PREF_REFRESH_CONTENT", "24");		
		// The preference holds hours, so the default "24" gives 86,400,000 ms. "0" or a negative
		// value gives an interval of zero or less, which stops the service without scheduling
		// another start.
		// A non-numeric string makes Long.parseLong throw NumberFormatException, which is not
		// caught here.
		UPDATE_INTERVAL = Long.parseLong(sTemp) * AlarmManager.INTERVAL_HOUR;
		Log.i(getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);
		
		if (UPDATE_INTERVAL <= 0) {
			stopSelf();
		} else {
			new Thread(new Runnable() {
				public void run() {
					pollForUpdates();
				}
			}).start();
			// Start again for the next check once the interval has passed
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + UPDATE_INTERVAL,
					PendingIntent.getService(this, 0, new Intent(this, AlarmService.class), 0));
		}
		
		// START_NOT_STICKY means the system does not recreate the service if its process is killed
		// after this returns.
		return START_NOT_STICKY;		
	}
	
	/**
	 * 
	 * Checks for new posts to look at
	 * 
	 */
	private void pollForUpdates() {
		String sResp 	= sendRequest(URL_LATEST_BLOGID_g);
		// An empty response, which is what any request failure returns, skips straight to
		// stopSelf. Otherwise the body must be a plain integer, and so must the stored
		// LATEST_BLOGID. For example, a response of "42" with a stored "40" passes the check below
		// unless 42 was the id last notified.
		if(!sResp.equals("")){
			int iBlogID 			= Integer.parseInt(sResp);		
			String sTemp			= mPreferences.getString("LATEST_BLOGID", "0");
			LATEST_BLOGID 			= Integer.parseInt(sTemp);			
			
			//Only continue if Blog ID is newer then the last one
			if (iBlogID > LATEST_BLOGID && iBlogID != iBlogIDNotified) {
				// New Post to pull down
				String[] spliter = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + iBlogID).split(";;;");
				
				// Details arrive as "headline;;;story", and exactly one separator gives two parts.
				// No separator, an empty response or extra separators give a different count and
				// fall back to the app name and a generic text.
				String sHeadline = "";
				String sStory = "";
				if(spliter.length == 2){
					sHeadline 	= spliter[0];
					sStory		= spliter[1];		
				} else {
					sHeadline 	= getResources().getString(R.string.app_name);
					sStory		= "New Content Available";
				}
								
				// A preference value of "1" means on; any other value, or a missing key, means
				// off.
				boolean bVibrate 	= mPreferences.getString("PREF_VIBRATE", "0").equalsIgnoreCase("1");
				boolean bLED 		= mPreferences.getString("PREF_VISUAL_NOTIFY", "0").equalsIgnoreCase("1");
				
				// The blog id doubles as the notification id, so a later notification with the
				// same id replaces the earlier one. The headline serves as both ticker and title.
				notifyUser(iBlogID, bVibrate, bLED, sHeadline, sHeadline, sStory);
				
				iBlogIDNotified = iBlogID;
				mPreferences.edit().putString("LATEST_BLOGID", String.valueOf(iBlogID)).commit();
				Log.i(getClass().getSimpleName(), "Notified User = " + iBlogID);
			} 
		}
		
		// stop service once no new posts are able to be pulled down
		stopSelf();
	}	

	/**
	 * 
	 * Alert User New Content is Available
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText) {
		int icon = R.drawable.ic_launcher;        		// icon from resources
		CharSequence tickerText = sTicker;              //ticker-text
		final long when = System.currentTimeMillis();   // notification time
		CharSequence contentTitle = sTitle;  			// message title
		CharSequence contentText = sText;      			// message text

		// Tapping the notification opens MainActivity. With request code 0 and flags 0, every
		// notification from here shares the same PendingIntent.
		Intent notificationIntent = new Intent(this, MainActivity.class);

		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		// Build & Send the notification
		Notification noti = new Notification.Builder(this)
            .setTicker(tickerText)
            .setSmallIcon(icon)
            .setWhen(when)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setDefaults((bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0))
            .build();

		mNotificationManager.notify(notifyid, noti);
	}	
	
	/**
	 * Sends request to API to pull down info
	 * @param sURL
	 * @return response body, or an empty string on error
	 */
	private String sendRequest(String sURL) {
		Log.i(getClass().getSimpleName(), "Send Request: " + sURL);
		String sResponse = "";
		// Create Request to server and get response
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(sURL);
		// Every request carries the username resource in a custom header.
		request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
		// BasicResponseHandler returns the body as a string for success statuses. For status 300
		// and above it throws HttpResponseException, a ClientProtocolException, so those responses
		// also leave sResponse empty.
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			sResponse = httpClient.execute(request, responseHandler);

		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Runs after success and after both caught failures, releasing the client's connections
		// before the result is returned.
		httpClient.getConnectionManager().shutdown();

		Log.i(getClass().getSimpleName(), "Response: " + sResponse);
		return sResponse;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Unbind");
		return super.onUnbind(intent);
	}
}
