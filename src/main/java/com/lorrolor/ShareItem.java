/*
 * Offers a share menu for a post's title, link and optional picture URL, and records each chosen
 * channel as a Google Analytics event. Share shows the menu, and the chosen index picks a branch.
 * Email and SMS fire intents directly. Twitter, Facebook and Instagram call initShareIntent, which
 * targets the first installed image-sharing app whose package or activity name contains a keyword.
 * When a picture URL is given, DownloadImageTask fetches it, and the delegate saves the bitmap as
 * a JPEG in external storage under the name from getPicName before attaching it as a file Uri.
 * With no bitmap, the share goes as text only.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Holds the activity that launches every intent and dialog, plus the analytics tracker that each
 * share branch reports to.
 */
public class ShareItem {
	private Activity activity;
	private Tracker myTracker;
    private GoogleAnalytics mGaInstance;
	
	/**
	 * The tracker id comes from a string resource, so the constructor needs a valid activity whose
	 * resources define it.
	 */
	public ShareItem(Activity activity){
		this.activity = activity;
		
		// Initialize Google Analytics
		mGaInstance = GoogleAnalytics.getInstance(this.activity);
		// Get default tracker
		myTracker = mGaInstance.getTracker(this.activity.getResources().getString(R.string.GoogleAnalytics)); 
	}
	
	/**
	 * The dialog's item index is the position in aOptions, so reordering that array changes which
	 * switch case each label runs.
	 */
	public void Share(final String sTitle, final String sPermalink, final String sPic) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
	    alert.setTitle("Share via"); 
	    final String[] aOptions = {"Email", "Text Message", "Twitter", "Facebook", "Instagram"};  
	    alert.setItems(aOptions, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Log.v(getClass().getSimpleName(), "Share via: " + id);
	            
	        	// Get Owner Profile Info
	     		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // Defaults to an empty string when no owner account is stored, which the Twitter
                // case then treats as unset.
                String sTwitter = prefs.getString("OWNER_TWITTER", "");
                // sPic is final for use in the inner classes, so this copy is what the Twitter and
                // Facebook cases can blank out to send text only.
                String sSharePic = sPic;
                switch(id) {
	        	case 0: // E-mail
	        		// A non-empty picture URL starts a download; the email opens from the
	        		// callback, while an empty or null URL sends a text-only email at once.
	        		if(sPic != null && !sPic.equalsIgnoreCase("")){
	        			// Download to local file and attach to E-mail
						new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
							@Override
							public void imageDownloadFinished(ImageView imgView, Bitmap img) {
								Intent emailIntent;
								
								// Without a bitmap the email carries only the subject and link,
								// the same as the no-picture branch below.
								if(img == null){
									emailIntent = new Intent(Intent.ACTION_SEND);
									emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
				    	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
				    	        	emailIntent.putExtra(Intent.EXTRA_TEXT, sPermalink);
				    	        	emailIntent.setType("message/rfc822");
				    	        	activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
								}else{
									String strPicName = getPicName(sPic);
									// Open local file for writing.
									File file = new File(Environment.getExternalStorageDirectory(), strPicName);
									// Clears any earlier file with the same name, for example a
									// picture saved by a previous share of the same post.
									if (file.exists())
										file.delete();
	
									FileOutputStream out = null;
									try {
									    out = new FileOutputStream(file);
									    // Re-encodes the downloaded bitmap as JPEG at quality 100,
									    // whatever format the source image had.
									    img.compress(Bitmap.CompressFormat.JPEG, 100, out);
										out.flush();
										
										// Points to the same path as file, turned into a file Uri
										// for EXTRA_STREAM.
										File media = new File(Environment.getExternalStorageDirectory() + "/" + strPicName);
										Uri uri = Uri.fromFile(media);

										emailIntent = new Intent(Intent.ACTION_SEND);
										emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
					    	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
					    	        	emailIntent.putExtra(Intent.EXTRA_TEXT, sPermalink);
					    	        	emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					    	        	emailIntent.setType("message/rfc822");
										activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
									} catch (Exception e) {
									    e.printStackTrace();
									    // Without the saved picture the email still goes, as after a failed download
									    imageDownloadFinished(imgView, null);
									} finally {
									       // Closes the stream whether compressing succeeded or
									       // threw, and a failed close is only logged.
									       try{
									    	   if (out != null) {
									    		   out.close();
									    	   }
									       } catch(IOException e) {
									           e.printStackTrace();
									       }
									}
								}
							}
						}).execute(sPic);
	        		}else{
	        			Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    	        	emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
	    	        	emailIntent.putExtra(Intent.EXTRA_SUBJECT, sTitle);
	    	        	emailIntent.putExtra(Intent.EXTRA_TEXT, sPermalink);
	    	        	emailIntent.setType("message/rfc822");
	    	        	activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
	        			
	        		}
	        		// Sent as soon as the branch runs, so with a picture it fires before the
	        		// download finishes and the email opens.
	        		myTracker.sendEvent(activity.getResources().getString(R.string.app_name), "Share", "Email", null);
	        	  	
	        		break;
	        	case 1: // SMS 
	        		try {
	        			// The empty sms: Uri leaves the recipient open and puts the link in the
	        			// message body. If no app handles the intent, startActivity throws and the
	        			// catch shows a notice instead.
	        			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
	                    smsIntent.putExtra("sms_body", sPermalink);
	                    activity.startActivity(smsIntent);
	                } catch (Exception e) { 
	                	new AlertDialog.Builder(activity)
	                	.setTitle("Send Message...")
	                	.setMessage("Unable to send a Text Message from this device.")
	                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                        // Does nothing itself; the positive button closes the dialog.
	                        public void onClick(DialogInterface dialog, int which) { 
	                            return;
	                        }
	                    }).show();
	                }
	        		
	        		myTracker.sendEvent(activity.getResources().getString(R.string.app_name), "Share", "Text Message", null);
	 	        	 	
	        		break;
	        	case 2: // Twitter
	        		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
	        			
	        		String sTweet = sTitle + " " + sPermalink;
	        			
	        		// Check for configured Twitter account for sharing content
	        		if(sTwitter != null && (sTwitter.equals("") || sTwitter.equals("undefined")))
	        			sTwitter = activity.getResources().getString(R.string.twitter);
	        		
	        		// Add via twitter account if found
        			if(sTwitter != null && !sTwitter.equals("") && !sTwitter.equals("undefined")){
	        			sTweet += " via @" + sTwitter;
	        		}
	        		
	        		// Don't attach photo if it is a YouTube link
	        		if(sPermalink.contains("youtube.com"))
	        			sSharePic = "";
	        		
	        		// call helper method to share to package, attach image if available
        			if(!initShareIntent("twi", "", sTweet, sSharePic)){
	        			// If not found launch a web browser to Twitter
	        			String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesite.example%2F" + activity.getResources().getString(R.string.username) + "%2F";
	        					        			
	        			try {
	        				// Encodes the link and title so spaces, ampersands and other reserved
	        				// characters do not break the query string. If UTF-8 were unsupported,
	        				// the exception is logged and those parameters are left out.
	        				sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
	        				sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
	        				
	        			// Add via twitter account if found
	        			if(sTwitter != null && !sTwitter.equals("")){
		        			sURLTwitter += "&via=" + sTwitter;
		        		}
	        				
	        			Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
		        				
	        			Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
	        			activity.startActivity(browserIntentTwitter);
	        		}
	        		
	        		myTracker.sendEvent(activity.getResources().getString(R.string.app_name), "Share", "Twitter", null);
	    	 	 
	        		break;
	        	case 3: // Facebook 
	        		Log.i(getClass().getSimpleName(), "Share Article on Facebook: " + sTitle + " /  URL: " + sPermalink);
	        		
	        		// Don't attach photo if it is a YouTube link
	        		if(sPermalink.contains("youtube.com"))
	        			sSharePic = "";
	        		
	        		// call helper method to share to package, attach image if available
        			if(!initShareIntent("facebook", "", sTitle + "\n" + sPermalink, sSharePic)){
	        		
	        			try {
	        				// Used only when no matching app is installed; the link and title go
	        				// to the public sharer page as encoded query parameters.
	        				Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink, "utf-8") + "&t=" + URLEncoder.encode(sTitle, "utf-8")));
	        				activity.startActivity(browserIntentFB);
	        			}catch (UnsupportedEncodingException e1) {
	        				e1.printStackTrace();
	        			}
	        		}
	        		
	         		myTracker.sendEvent(activity.getResources().getString(R.string.app_name), "Share", "Facebook", null);
	        		
	        		break;
	        	case 4: // Instagram
	        		
	        		// Instagram needs an image, so a post without a picture only shows a notice
	        		// and sends no event.
	        		if(sPic != null && !sPic.equalsIgnoreCase("")){
	        			Log.i(getClass().getSimpleName(), "Share Instagram: " + sPic);
	        			
		        		// call helper method to share to package, attach image if available
	        			if(!initShareIntent("instagram", "", sTitle, sPic)){
	        				new AlertDialog.Builder(activity)
	        	        	.setTitle("Instagram Not Available")
	        	        	.setMessage("Unable to share to Instagram from this device.")
	        	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	                public void onClick(DialogInterface dialog, int which) { 
	        	                    return;
	        	                }
	        	            }).show(); 
	        				// Leaves the switch early, so no Instagram event is recorded when the
	        				// app is missing.
	        				break;
	        			}
	        			
	        			myTracker.sendEvent(activity.getResources().getString(R.string.app_name), "Share", "Instagram", null);
	        		}else{
	        			new AlertDialog.Builder(activity)
	    	        	.setTitle("No Image To Share")
	    	        	.setMessage("This post does not have an image associated with it.")
	    	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int which) { 
	    	                    return;
	    	                }
	    	            }).show(); 
	        		}
	        		
	        		break;     	
	            }
	        }   
	    });

	    alert.show();
	}

	private String getPicName(String sPic){
		String sPicName = "shareimage.jpg";
		
		try{
			String[] aSpliter = sPic.split("/");
			if(aSpliter.length > 0){
				// Parsing and then printing the segment returns the same text, so the name is the
				// raw last segment.
				Uri u = Uri.parse(aSpliter[aSpliter.length - 1]);
				sPicName = u.toString();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return sPicName;
	}
	
	/**
	 * Returns true once a matching app is found, even though the share itself may start later,
	 * after the picture download finishes. A false return lets each caller fall back to a browser
	 * or a notice.
	 */
	private boolean initShareIntent(String type, final String sSubject, final String sText,  final String sPic) {
		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		// The query asks for apps accepting image/jpeg sends, so only image-capable apps are
		// matched, even when only text is shared.
		share.setType("image/jpeg");
		
		// gets the list of intents that can be loaded.
		List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()){
			for (ResolveInfo info : resInfo) {
				// A plain substring test: with type twi, a package such as org.sample.twiclient
				// matches. The keyword must be lowercase, because only the names are lowercased.
				if (info.activityInfo.packageName.toLowerCase().contains(type) || 
						info.activityInfo.name.toLowerCase().contains(type) ) {
						// Copied into a final local so the download callback can restrict its
						// intent to this package.
						final String sPackageName = info.activityInfo.packageName;
						found = true;
						
						if(sPic != null && !sPic.equalsIgnoreCase("")){
							Log.v(getClass().getSimpleName(), "Share to Package: " + sPackageName);
							Log.v(getClass().getSimpleName(), "Include Picture: " + sPic);
							
							new DownloadImageTask(null,new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView imgView, Bitmap img) {
									Intent share;
									
									if(img == null){
										share = new Intent(Intent.ACTION_SEND);
										share.setType("text/plain");
										share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
										share.putExtra(Intent.EXTRA_TEXT, sText);
										share.setPackage(sPackageName);
										activity.startActivity(Intent.createChooser(share, "Share via"));
									}else{
										String strPicName = getPicName(sPic);
										// Open local file for writing.
										File file = new File(Environment.getExternalStorageDirectory(), strPicName);
										if (file.exists())
											file.delete();
		
										FileOutputStream out = null;
										try {
										    out = new FileOutputStream(file);
										    img.compress(Bitmap.CompressFormat.JPEG, 100, out);
											out.flush();
											
											share = new Intent(Intent.ACTION_SEND);
											share.setType("image/*");

											File media = new File(Environment.getExternalStorageDirectory() + "/" + strPicName);
											Uri uri = Uri.fromFile(media);

											share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
											share.putExtra(Intent.EXTRA_TEXT, sText);
											share.putExtra(Intent.EXTRA_STREAM, uri);
											share.setPackage(sPackageName);
											activity.startActivity(Intent.createChooser(share, "Share to"));
										} catch (Exception e) {
										    e.printStackTrace();
										    // Without the saved picture plain text still goes, as after a failed download
										    imageDownloadFinished(imgView, null);
										} finally {
										       try{
										    	   if (out != null) {
										    		   out.close();
										    	   }
										       } catch(IOException e) {
										           e.printStackTrace();
										       }
										}
									}
								}
							}).execute(sPic);
						}else{ 
							// The same intent that was used for the query is reused, switched to
							// plain text and limited to the matched package.
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
							share.putExtra(Intent.EXTRA_TEXT, sText);
							share.setPackage(info.activityInfo.packageName);
							activity.startActivity(Intent.createChooser(share, "Share to"));
						}
						// Stops at the first matching activity, so with several matches only the
						// earliest one in the query result is used.
						break;
					}
			}
		}else
			found = false;
		
		return found;
	}
}
