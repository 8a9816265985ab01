/*
 * Robolectric tests of the video screens: the owner's video list with refresh and errors, a
 * video's page, player and share, the channel list, the live stream, and what happens when a list
 * or page outlives its activity. setUp restarts the harness server and resets the FeedAccount
 * singleton, whose values would otherwise carry over between tests. Both controller fields are
 * ended in tearDown, and a test that ends one itself sets it to null. hold() blocks AsyncTask's
 * serial executor, which runs queued tasks one at a time in order, so a test can close an activity
 * while that activity's downloads still wait behind it.
 */
package com.lorrolor.video;

import static com.lorrolor.Steps.backOut;
import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.Harness;

/** The video tabs: the owner's videos, a video's page and player, the channels and the live video. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {

	/**
	 * Set by launch() or by failedRequestShowsTheErrorDialog.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * Set by the tests that build YoutubeListActivity on its own.
	 */
	private ActivityController<YoutubeListActivity> videos;

	@Before
	public void setUp() {
		Harness.setUp();
		// A fresh process: no channel chosen, the list not yet downloaded.
		FeedAccount.getInstance().setChannelID("");
		FeedAccount.getInstance().setChannelName("");
		// Set to true so the list downloads again instead of reusing data from an earlier test.
		FeedAccount.getInstance().setFirstLoad(true);
	}

	@After
	public void tearDown() {
		end(controller, videos);
	}

	/** Starts the main screen and waits until the blogs tab has stored the owner's data. */
	private MainActivity launch() {
		// Same key as the Twitter tests; the owner's YouTube data comes from this start.
		controller = Steps.launch("OWNER_TWITTER", 15000);
		return controller.get();
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
	}

	/** The page fragment of the main screen's tab of this type. */
	private static Fragment page(MainActivity main, String type) {
		// The "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
		// its pages, so the position of the tab whose text matches finds its fragment. The loop
		// has no bound and stops only on a match.
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; ; i++)
			if (type.equals(bar.getTabAt(i).getText()))
				return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	/** What a WebView shows of the data last loaded: base64 decoded, or else the URL text before a '#', which starts a fragment. */
	private static String shown(WebView view) {
		ShadowWebView.LoadData d = shadowOf(view).getLastLoadData();
		if ("base64".equals(d.encoding))
			return new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		// e.g. data "a%20b#x" gives "a b".
		return Uri.decode(d.data.split("#")[0]);
	}

	/** Holds the app's background tasks queued after this call until the returned latch is counted down; reached counts down when the hold begins. */
	private static CountDownLatch hold(CountDownLatch reached) {
		CountDownLatch release = new CountDownLatch(1);
		// Every task queued on the serial executor after this one waits until release is counted
		// down. reached falls only once earlier tasks have finished and this one starts.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			reached.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				// Keeps the interrupt visible to the executor's thread instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	private static ListView listed(View page, int rows) {
		ListView list = (ListView) page.findViewById(R.id.listView);
		// The list is disabled while a refresh runs, so waiting for it to be enabled as well as
		// for the row count means a refresh has finished.
		assertTrue(Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.isEnabled()
				&& list.getChildCount() > 1, 15000));
		return list;
	}

	@Test
	public void videosTabListsTheVideosAndRefreshDownloadsAgain() {
		MainActivity main = launch();
		View page = tab(main, "videos");
		ListView list = listed(page, 4);
		assertEquals("Spring Fair Highlights", title(list.getChildAt(0)));
		assertEquals("Open Mic Night: Part One", title(list.getChildAt(1)));
		assertTrue(Harness.waitFor(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.thumbImageView)).getDrawable() != null, 10000));

		// Kept to check below that refresh put a new adapter in place.
		Object before = list.getAdapter();
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		// The list is disabled as soon as refresh is selected, before any download ends.
		assertFalse(list.isEnabled());
		listed(page, 4);
		assertTrue(list.getAdapter() != before);
	}

	@Test
	public void failedRequestShowsTheErrorDialog() {
		Harness.offline();
		// Built directly instead of through launch(), which waits for data this offline start
		// never gets.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		tab(main, "videos");
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		// The owner has a YouTube account, but the request fails
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("OWNER_YOUTUBE", "lorrolortube").commit();
		// The refresh request fails because the server stays stopped, giving a different dialog
		// from the missing-account case.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		// The dismissed dialog is compared by identity because dialog records are not reset in
		// this test.
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 15000));
		assertEquals("No Videos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aVideoOpensItsPageWhichPlaysAndShares() {
		MainActivity main = launch();
		ListView list = listed(tab(main, "videos"), 4);
		// Position 1 is the second video, "Open Mic Night: Part One".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(YoutubeActivity.class.getName(), opened.getComponent().getClassName());

		YoutubeActivity video = Robolectric.buildActivity(YoutubeActivity.class, opened).setup().get();
		String html = shown((WebView) video.findViewById(R.id.titleDescWebView));
		assertTrue(html, html.contains("Open Mic Night: Part One"));
		assertTrue(html, html.contains("The first half of open mic night at the studio."));

		video.findViewById(R.id.playButton).performClick();
		Intent play = shadowOf(video).getNextStartedActivity();
		// The player is given the video's id in the video_id extra and loads its embed URL with
		// autoplay.
		assertEquals("lrVid00002b", play.getStringExtra("video_id"));
		YouTubePlayerActivity player = Robolectric.buildActivity(YouTubePlayerActivity.class, play).setup().get();
		assertEquals("http://www.youtube.com/embed/lrVid00002b?autoplay=1",
				shadowOf((WebView) player.findViewById(R.id.playerWebView)).getLastLoadedUrl());

		video.onOptionsItemSelected(new ActionMenuItem(video, 0, R.id.shareButton, 0, 0, "Share"));
		// Item 1 of the share dialog sends an intent whose sms_body extra is the video's watch
		// link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sms = shadowOf(video).getNextStartedActivity();
		assertEquals("https://www.youtube.com/watch?v=lrVid00002b", sms.getStringExtra("sms_body"));
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void channelsTabOpensAChannelsVideos() {
		MainActivity main = launch();
		ListView channels = (ListView) tab(main, "videochannels").findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> channels.getChildCount() == 2, 5000));
		assertEquals("Lorrolor Live", title(channels.getChildAt(0)));
		assertEquals("Lorrolor Studio", title(channels.getChildAt(1)));
		// Row 1 is the second channel, whose name becomes the new list's title.
		channels.performItemClick(channels.getChildAt(1), 1, 1);

		Intent opened = shadowOf(main).getNextStartedActivity();
		YoutubeListActivity videos = Robolectric.buildActivity(YoutubeListActivity.class, opened).setup().get();
		assertEquals("Lorrolor Studio", videos.getSupportActionBar().getTitle().toString());
		ListView list = listed(videos.findViewById(android.R.id.content), 2);
		assertEquals("Studio Tour", title(list.getChildAt(0)));
		assertEquals("Mixing a Track", title(list.getChildAt(1)));
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void liveVideoPlayStartsThePlayer() {
		MainActivity main = launch();
		View page = tab(main, "videolive");
		page.findViewById(R.id.playButton).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		// Harness.setUp gives every media source a 30000 ms duration with no prepare delay, so the
		// shadow player can prepare and play the stream.
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
		VideoView view = (VideoView) player.findViewById(R.id.videoView);
		assertEquals(player.getString(R.string.videolive_url), shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());
	}

	@Test
	public void aVideoListKeepsOneListWhenRecreated() {
		// Stored directly, as no main screen runs in this test to store the owner's account and
		// playlist.
		Steps.prefs().edit().putString("OWNER_YOUTUBE", "lorrolortube").putString("OWNER_PLAYLISTID", "PLlorrolor1").commit();
		videos = Robolectric.buildActivity(YoutubeListActivity.class).setup();
		listed(videos.get().findViewById(android.R.id.content), 4);
		videos.recreate();
		ViewGroup content = (ViewGroup) videos.get().findViewById(android.R.id.content);
		listed(content, 4);
		// One child under content shows recreation did not add a second list.
		assertEquals(1, content.getChildCount());
	}

	@Test
	public void aFailedDownloadAfterLeavingTheListIsDropped() throws InterruptedException {
		Harness.offline();
		// Queued before the activity starts, so its downloads wait behind the hold.
		CountDownLatch release = hold(new CountDownLatch(1));
		videos = Robolectric.buildActivity(YoutubeListActivity.class).setup();
		// The activity is ended while its download still waits; setting the field to null keeps
		// tearDown from ending it again.
		end(videos);
		videos = null;
		// The waiting download now runs against the stopped server and fails after its activity is
		// gone. The test passes if awaitTasks returns without an error.
		release.countDown();
		Steps.awaitTasks();
	}

	@Test
	public void aHeaderArrivingAfterLeavingTheListIsStillSaved() throws InterruptedException {
		// Holds the list's first tasks.
		CountDownLatch first = hold(new CountDownLatch(1));
		videos = Robolectric.buildActivity(YoutubeListActivity.class).setup();
		CountDownLatch held = new CountDownLatch(1);
		// Queued only after the activity started, so it runs after the list's first tasks.
		CountDownLatch second = hold(held);
		first.countDown();
		// The list's first tasks are done; their results queue the header download behind the second hold
		assertTrue(held.await(30, TimeUnit.SECONDS));
		// Delivers the first tasks' results on the main thread, which queues the header download
		// behind the second hold.
		shadowOf(Looper.getMainLooper()).idle();
		// Kept so the file can still be checked after the controller is ended.
		YoutubeListActivity left = videos.get();
		end(videos);
		videos = null;
		second.countDown();
		// getFileStreamPath gives a File whose length is 0 while the file is missing, so this
		// waits for a saved, non-empty header.
		assertTrue(Harness.waitFor(() -> left.getFileStreamPath("videos_header.jpg").length() > 0, 15000));
	}

	// A page told it is selected after its screen has closed, and so with no activity, stays up.

	@Test
	public void aDetachedVideosPageSelectedStaysUp() throws InterruptedException {
		// The page is taken before the screen is backed out so the fragment can still be called
		// afterwards.
		YoutubeListFragment videosPage = (YoutubeListFragment) page(launch(), "videos");
		backOut(controller);
		controller = null;
		// Called with no activity attached; the test passes if this and the tasks it queues finish
		// without an error.
		videosPage.onPageSelected();
		Steps.awaitTasks();
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void aDetachedLivePageSelectedStaysUp() throws InterruptedException {
		// The live tab exists only in the mcc002 configuration.
		VideoStreamingFragment livePage = (VideoStreamingFragment) page(launch(), "videolive");
		backOut(controller);
		controller = null;
		livePage.onPageSelected();
		Steps.awaitTasks();
	}
}
