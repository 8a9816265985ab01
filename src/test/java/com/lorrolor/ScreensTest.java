/*
 * Builds standalone screens with Robolectric and checks what they show or start. These are the
 * About page's HTML built from owner preferences, each Share via choice, the bundled and owner web
 * pages, and the Settings list preferences. prefs writes key and value pairs to the default
 * preferences before a screen is built, so the screen finds them when it is created. shareVia
 * drives ShareItem from a WebActivity, picks one dialog row by index and returns the intent that
 * row started.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Harness;

/** The screens that stand alone: About, Share, the two web pages and Settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static void prefs(String... keyValues) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < keyValues.length; i += 2)
			e.putString(keyValues[i], keyValues[i + 1]);
		// commit writes synchronously, so the values are in place before the next screen is built.
		e.commit();
	}

	private static String loadedUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void aboutShowsTheOwnerAndUpCloses() {
		prefs("OWNER_SITE", "http://www.lorrolor.example", "OWNER_TWITTER", "lorrolorapp",
				"OWNER_FACEBOOK", "lorrolorfb", "OWNER_DESCRIPTION", "Line one\nLine two");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String html = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Line one<br />Line two"));
		assertTrue(html.contains("<a href=\"http://www.lorrolor.example\""));
		assertTrue(html.contains("http://www.facebook.com/lorrolorfb"));
		assertTrue(html.contains("http://www.twitter.com/lorrolorapp"));
		// An item with android.R.id.home is what the Up button sends.
		about.onOptionsItemSelected(new ActionMenuItem(about, 0, android.R.id.home, 0, 0, "Up"));
		assertTrue(about.isFinishing());
	}

	private Intent shareVia(int option, String pic) {
		Activity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		// Share takes a title, a link and a picture URL, and the tests pass null or an empty
		// string for the last.
		new ShareItem(activity).Share("Big News", "http://www.lorrolor.example/p/1", pic);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle().toString());
		// Rows by index as these tests use them: 0 email, 1 text, 2 Twitter, 4 the picture-only
		// choice.
		shadowOf(dialog).clickOnItem(option);
		// The email choice downloads the picture first, so its intent can arrive late; this wait
		// is not asserted, and a missing intent makes the caller fail instead.
		Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shareByEmailAttachesTheDownloadedPicture() {
		Intent chooser = shareVia(0, "http://www.media-host.example/images/post1-s.jpg");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Big News", email.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must be a non-empty local file, which shows the picture was written out.
		assertTrue(new java.io.File(attached.getPath()).length() > 0);
	}

	@Test
	public void shareByTextSendsTheLink() {
		Intent sms = shareVia(1, null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// With no recipient the SMS URI is just the scheme, and the link travels in sms_body.
		assertEquals("sms:", sms.getDataString());
		assertEquals("http://www.lorrolor.example/p/1", sms.getStringExtra("sms_body"));
	}

	@Test
	public void shareOnTwitterWithoutTheAppOpensTheShareUrl() {
		Intent browser = shareVia(2, null);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// With no Twitter app installed, the choice opens the share URL as a browser intent that
		// names the handle in via.
		assertTrue(browser.getDataString().startsWith("http://twitter.com/share?"));
		assertTrue(browser.getDataString().contains("&via=lorrolorapp"));
	}

	@Test
	public void shareOnInstagramWithoutAPictureSaysSo() {
		Activity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
		// An empty picture string makes row 4 answer with a dialog instead of starting anything.
		new ShareItem(activity).Share("Big News", "http://www.lorrolor.example/p/1", "");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("No Image To Share", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void webPagesOpen() {
		assertEquals("file:///android_asset/index.html", loadedUrl(Robolectric.buildActivity(WebActivity.class).setup().get()));
		WebsitePage site = Robolectric.buildActivity(WebsitePage.class).setup().get();
		assertEquals("http://www.lorrolor.example", loadedUrl(site));
		// The website page's WebView must not let file URLs reach any origin.
		assertFalse(((WebView) site.findViewById(R.id.webView)).getSettings().getAllowUniversalAccessFromFileURLs());
		// Once OWNER_SITE is set, a newly built page loads that address instead of the default.
		prefs("OWNER_SITE", "http://www.owner.example");
		assertEquals("http://www.owner.example", loadedUrl(Robolectric.buildActivity(WebsitePage.class).setup().get()));
	}

	@Test
	public void settingsAreStoredAsStrings() {
		SettingsPage settings = Robolectric.buildActivity(SettingsPage.class).setup().get();
		for (String key : new String[] {"PREF_REFRESH_CONTENT", "PREF_VIBRATE", "PREF_VISUAL_NOTIFY"}) {
			ListPreference pref = (ListPreference) settings.findPreference(key);
			assertNotNull(key, pref);
			// Choosing each list's first entry value writes it as a string to the default
			// preferences under the same key.
			pref.setValue(pref.getEntryValues()[0].toString());
		}
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(settings);
		// The first entries are expected to be 0 for the refresh interval and 1 for both
		// notification settings.
		assertEquals("0", p.getString("PREF_REFRESH_CONTENT", null));
		assertEquals("1", p.getString("PREF_VIBRATE", null));
		assertEquals("1", p.getString("PREF_VISUAL_NOTIFY", null));
	}
}
