/*
 * Robolectric tests for the radio tab and the second music tab: each test opens MainActivity on a
 * tab, drives its views with clicks, and checks the media service, button icons, the notification
 * and started intents. Background work is awaited by polling Harness.waitFor with a timeout, and
 * the main looper is idled by hand where queued callbacks must run first. The activity controllers
 * live in fields so tearDown can end whatever a test created. A test that ends main itself sets
 * the field to null afterwards.
 */
package com.lorrolor.radio;

import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.openTab;
import static com.lorrolor.Steps.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerActivity;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.Harness;

/** The configuration with a second music tab (second.rss) and the radio tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class RadioTest {

	/**
	 * Address the radio tab must hand to MediaPlayerService when play is pressed, compared against
	 * getCurrentURL.
	 */
	private static final String STREAM = "http://stream.radio-host.example/live.mp3";

	/**
	 * Set by open; null once a test has ended it itself.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Only set by the test that follows a music list item into the player, so it is null in
	 * tearDown for the others.
	 */
	private ActivityController<MusicPlayerActivity> player;

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		end(player, main);
	}

	/**
	 * Opens the tab at the given index through Steps.openTab and keeps its controller for
	 * tearDown; the tests use index 3 for the radio tab.
	 */
	private MainActivity open(int index) {
		main = openTab(index);
		return main.get();
	}

	/**
	 * Returns the resource id the view's current drawable was created from, so icon state can be
	 * compared with R.drawable ids.
	 */
	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Looks up the notification posted under RadioFragment.NOTIFICATION_ID in the shadow
	 * NotificationManager; it is null when none is showing, as checked after pausing.
	 */
	private static Notification notification(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RadioFragment.NOTIFICATION_ID);
	}

	@Test
	public void radioShowsTheStationPlaysPausesAndShares() {
		MainActivity activity = open(3);
		// Views are searched under the parent of player_bottom_section so ids such as
		// titleTextView resolve inside the radio player's layout.
		View radio = (View) activity.findViewById(R.id.player_bottom_section).getParent();
		assertEquals("Lorrolor Radio", ((TextView) radio.findViewById(R.id.titleTextView)).getText().toString());
		ImageView logo = (ImageView) radio.findViewById(R.id.logoImageView);
		// The logo starts as listenlive_large and changes only once the station image has been
		// fetched and set.
		assertTrue(Harness.waitFor(() -> icon(logo) != R.drawable.listenlive_large, 15000));

		ImageButton playPause = (ImageButton) radio.findViewById(R.id.playPauseButton);
		playPause.performClick();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		assertEquals(STREAM, MediaPlayerService.getInstance().getCurrentURL());
		assertEquals(R.drawable.pause_flat, icon(playPause));
		assertEquals("Listen Live", shadowOf(notification(activity)).getContentTitle().toString());
		// A second click pauses: the icon returns to play_flat_circle and the notification is
		// removed.
		playPause.performClick();
		assertFalse(playing());
		assertEquals(R.drawable.play_flat_circle, icon(playPause));
		assertNull(notification(activity));

		// Share is triggered by calling onOptionsItemSelected directly with a built ActionMenuItem
		// carrying action_share, without inflating a menu.
		activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.action_share, 0, 0, "Share"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(0);
		assertTrue(Harness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000));
		// The started intent wraps the email intent in EXTRA_INTENT, so the subject, text and
		// attachment are read from the inner one.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Lorrolor Radio", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://www.lorrolor.example", email.getStringExtra(Intent.EXTRA_TEXT));
		Uri logoFile = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(logoFile.getPath().endsWith("radio-logo.jpg"));
		// The attachment must be a real, non-empty file named radio-logo.jpg.
		assertTrue(new File(logoFile.getPath()).length() > 0);
	}

	@Test
	public void logoArrivingAfterTheUserLeftIsStillSaved() {
		MainActivity activity = open(3);
		// Held behind the header check that selecting the tab started, so the logo download that
		// check starts waits until the user has left.
		CountDownLatch began = new CountDownLatch(1), gate = new CountDownLatch(1);
		// The blocking task goes on AsyncTask's serial executor, so any task queued after it,
		// including the logo download, cannot run until gate opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			began.countDown();
			try {
				gate.await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		// Waiting for began proves the blocker now occupies the executor before the tab's work is
		// queued.
		assertTrue(Harness.waitFor(() -> began.getCount() == 0, 15000));
		// Runs pending main-thread work so whatever the tab posts is queued before the activity
		// ends.
		shadowOf(Looper.getMainLooper()).idle();
		end(main);
		main = null;
		// Releases the executor; the queued download now runs with no activity on screen.
		gate.countDown();
		// The saved file lives in the app's files directory under radio_photo.jpg and must become
		// non-empty within 15 s.
		File logo = activity.getFileStreamPath("radio_photo.jpg");
		assertTrue(Harness.waitFor(() -> logo.length() > 0, 15000));
	}

	@Test
	public void leavingWhileTheStationLoadsStopsIt() {
		MainActivity activity = open(3);
		View radio = (View) activity.findViewById(R.id.player_bottom_section).getParent();
		// a stream that takes a second to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 1000));
		radio.findViewById(R.id.playPauseButton).performClick();
		// The activity ends while the player is still preparing.
		end(main);
		main = null;
		// Idling 2 s passes the 1 s preparation delay, so playback would have started by now had
		// leaving not stopped it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(playing());
	}

	@Test
	public void secondMusicTabPlaysItsOwnFeedInsteadOfTheRadio() {
		MainActivity activity = open(3);
		ImageButton radioButton = (ImageButton) ((View) activity.findViewById(R.id.player_bottom_section).getParent()).findViewById(R.id.playPauseButton);
		radioButton.performClick();
		assertTrue(Harness.waitFor(Steps::playing, 15000));

		// Tab index 2 is the second music tab, loaded from its own feed.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
		ListView list = (ListView) activity.findViewById(R.id.musicListView);
		// The feed holds two entries and may take up to 30 s to appear.
		assertTrue(Harness.waitFor(() -> list.getChildCount() == 2, 30000));
		assertEquals("Lorrolor Studio Mixes", ((TextView) activity.findViewById(R.id.feedTitleTextView)).getText().toString());
		assertEquals("Studio Mix 2", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("5:00", ((TextView) list.getChildAt(0).findViewById(R.id.timeTextView)).getText().toString());
		assertEquals("3:45", ((TextView) list.getChildAt(1).findViewById(R.id.timeTextView)).getText().toString());

		// Clicking the row at position 1 starts MusicPlayerActivity; its intent is built into a
		// controller held in player so tearDown ends it.
		list.performItemClick(list.getChildAt(1), 1, 1);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		// The radio button shows play again because the music track replaced the radio stream in
		// the shared service.
		assertEquals(R.drawable.play_flat_circle, icon(radioButton));
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		assertEquals("Studio Mix 1", ((TextView) player.get().findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("http://www.music-host.example/audio/mix1.mp3", MediaPlayerService.getInstance().getCurrentURL());
		Button buy = (Button) player.get().findViewById(R.id.buyDownloadButton);
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals("Buy", buy.getText().toString());
		// Buy opens the track's purchase page as a started activity.
		buy.performClick();
		assertEquals("http://www.lorrolor.example/buy/studio-mix-1", shadowOf(player.get()).getNextStartedActivity().getDataString());
	}
}
