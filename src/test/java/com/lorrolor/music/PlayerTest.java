/*
 * Exercises MusicPlayerActivity after a tap on a music tab row. It covers play and pause with the
 * notification, seeking, moving on at a track's end, next and previous with repeat, and the buy,
 * download and share actions. It also covers durations from buffering updates, reopening the same
 * track, and MediaPlayerService releasing its player. play opens tab 3, taps a row and builds the
 * player from the recorded intent. The tests then read state from the views, from the FeedAccount
 * selection index, and from the current URL and MediaPlayer of MediaPlayerService.
 */
package com.lorrolor.music;

import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.openTab;
import static com.lorrolor.Steps.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Harness;

/** The music player, opened from a row of the default configuration's music tab. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private ActivityController<MainActivity> main;
	private ActivityController<MusicPlayerActivity> player;

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		end(player, main);
	}

	/** Opens the music tab, taps the given row and starts the player from the tap's intent. */
	private MusicPlayerActivity play(int row) {
		main = openTab(3);
		MainActivity activity = main.get();
		ListView list = (ListView) activity.findViewById(R.id.musicListView);
		// Counts only the laid-out rows, not their artwork; the default feed has four.
		assertTrue(Harness.waitFor(() -> list.getChildCount() == 4, 30000));
		list.performItemClick(list.getChildAt(row), row, row);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		return player.get();
	}

	private static String text(MusicPlayerActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static int icon(MusicPlayerActivity p, int id) {
		// Returns the resource id the button's current drawable was built from, so icons are
		// compared as R.drawable ids.
		return shadowOf(((ImageButton) p.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** What a device reports while it streams; Robolectric's player sends no buffering updates. */
	private static void buffered(int percent) {
		MediaPlayer mp = MediaPlayerService.getInstance().getMediaPlayer();
		// The listener the service registered is read by reflection from MediaPlayer's private
		// mOnBufferingUpdateListener field; calling it runs the service's handler as a real update
		// would.
		MediaPlayer.OnBufferingUpdateListener l = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
		l.onBufferingUpdate(mp, percent);
	}

	private static String notificationTitle(MusicPlayerActivity p) {
		NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(MusicPlayerActivity.NOTIFICATION_ID);
		// Null when nothing is posted under NOTIFICATION_ID; this is how the test sees that
		// pausing removed the notification.
		return (n == null) ? null : shadowOf(n).getContentTitle().toString();
	}

	@Test
	public void tappedTrackPlaysPausesSeeksAndMovesOnAtItsEnd() {
		MusicPlayerActivity p = play(0);
		assertEquals("Episode 4: Spring Sessions", text(p, R.id.titleTextView));
		assertEquals("Lorrolor Sounds", text(p, R.id.artistTextView));
		assertEquals(R.drawable.pause_flat, icon(p, R.id.playPauseButton));
		assertEquals("Episode 4: Spring Sessions", notificationTitle(p));

		ImageButton playPause = (ImageButton) p.findViewById(R.id.playPauseButton);
		playPause.performClick();
		assertFalse(playing());
		assertEquals(R.drawable.play_flat, icon(p, R.id.playPauseButton));
		// Pausing must remove the notification, and resuming must post it again.
		assertNull(notificationTitle(p));
		playPause.performClick();
		assertTrue(playing());
		assertEquals(R.drawable.pause_flat, icon(p, R.id.playPauseButton));
		assertEquals("Episode 4: Spring Sessions", notificationTitle(p));

		SeekBar seekBar = (SeekBar) p.findViewById(R.id.seekBar);
		// Progress 50 with fromUser true acts as a user drag; on this 30 second track, 50 of 100
		// maps to 15000 ms, so the position is at least 15000 and the elapsed label reads 0:1x.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		assertTrue(Harness.waitFor(() -> seekBar.getProgress() >= 50, 5000));
		assertTrue(MediaPlayerService.getInstance().getMediaPlayer().getCurrentPosition() >= 15000);
		assertTrue(text(p, R.id.timeElapsedTextView).startsWith("0:1"));

		// From about 15 seconds in, sixteen more seconds pass the track's 30 second end, so
		// completion must move the selection to index 1, Episode 3, and play it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(Harness.waitFor(() -> playing() && FeedAccount.getInstance().getSelectionIndex() == 1, 15000));
		assertEquals("Episode 3: Night Drive", text(p, R.id.titleTextView));
		assertEquals("http://www.music-host.example/audio/episode3.mp3", MediaPlayerService.getInstance().getCurrentURL());
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatWraps() {
		// Row 2 is Episode 2; index 3, Episode 1, is the last of four tracks.
		MusicPlayerActivity p = play(2);
		ImageButton next = (ImageButton) p.findViewById(R.id.fowardButton);
		ImageButton previous = (ImageButton) p.findViewById(R.id.backwardButton);
		next.performClick();
		assertEquals("Episode 1: Hello", text(p, R.id.titleTextView));
		assertEquals(R.drawable.next_flat_disabled, icon(p, R.id.fowardButton));
		// With repeat off, next on the last track keeps the selection at 3.
		next.performClick();
		assertEquals(3, FeedAccount.getInstance().getSelectionIndex());

		// Turning repeat on enables next again, and next then wraps from index 3 to 0, Episode 4.
		p.findViewById(R.id.repeatButton).performClick();
		assertEquals(R.drawable.next_flat, icon(p, R.id.fowardButton));
		next.performClick();
		assertEquals("Episode 4: Spring Sessions", text(p, R.id.titleTextView));
		p.findViewById(R.id.repeatButton).performClick();
		// With repeat off again at index 0, previous shows its disabled icon and a click keeps
		// index 0; with repeat on, it wraps back to index 3.
		assertEquals(R.drawable.previous_flat_diabled, icon(p, R.id.backwardButton));
		previous.performClick();
		assertEquals(0, FeedAccount.getInstance().getSelectionIndex());
		p.findViewById(R.id.repeatButton).performClick();
		previous.performClick();
		assertEquals("Episode 1: Hello", text(p, R.id.titleTextView));
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		assertEquals("http://www.music-host.example/audio/episode1.mp3", MediaPlayerService.getInstance().getCurrentURL());
	}

	@Test
	public void buyOpensThePurchaseLinkDownloadSavesTheTrackShareAsks() {
		MusicPlayerActivity p = play(1);
		Button buy = (Button) p.findViewById(R.id.buyDownloadButton);
		// Row 1, Episode 3, reads Buy, and the button opens the purchase link in an ACTION_VIEW
		// intent.
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		Intent browser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.lorrolor.example/buy/night-drive", browser.getDataString());

		p.findViewById(R.id.fowardButton).performClick();
		// The next track, Episode 2, turns the same button into Download, which saves the file
		// under its title plus .mp3 in the public Downloads folder.
		assertEquals("Download", buy.getText().toString());
		buy.performClick();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Episode 2: Open Mic Best Of.mp3");
		assertTrue(Harness.waitFor(() -> "Track downloaded to /Downloads".equals(ShadowToast.getTextOfLatestToast()), 15000));
		// The toast is waited for first, so the file length is only checked after the download has
		// reported success.
		assertTrue(saved.length() > 0);

		p.onOptionsItemSelected(new ActionMenuItem(p, 0, R.id.shareButton, 0, 0, "Share"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Share via", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void eachLoadedTrackShowsTheDurationItsStreamReports() {
		MusicPlayerActivity p = play(0);
		// A full buffering update makes the player show the stream's own length, 0:30, in place of
		// the feed value.
		buffered(100);
		assertEquals("0:30", text(p, R.id.timeLeftTextView));
		p.findViewById(R.id.fowardButton).performClick();
		assertTrue(Harness.waitFor(() -> playing() && FeedAccount.getInstance().getSelectionIndex() == 1, 15000));
		// After next, the label shows the new track's feed duration until its stream reports; any
		// percentage, here 40, brings in the stream length again.
		assertEquals("4:10", text(p, R.id.timeLeftTextView));
		buffered(40);
		assertEquals("0:30", text(p, R.id.timeLeftTextView));
	}

	@Test
	public void reopeningThePlayingTrackLoadsItAgain() {
		play(0);
		// a device's player refuses start before prepare instead of playing nothing
		shadowOf(MediaPlayerService.getInstance().getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		ListView list = (ListView) main.get().findViewById(R.id.musicListView);
		// A second tap on the playing row builds another player screen, which must prepare the
		// track again so that playback resumes under EMULATE.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<MusicPlayerActivity> again = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		try {
			assertTrue(Harness.waitFor(Steps::playing, 15000));
			assertEquals("http://www.music-host.example/audio/episode4.mp3", MediaPlayerService.getInstance().getCurrentURL());
		} finally {
			// again is not a field that tearDown ends, so it is ended here even when an assertion
			// fails.
			end(again);
		}
	}

	@Test
	public void theServiceReleasesItsPlayerWhenItsClientsUnbind() {
		// Created, bound, unbound and destroyed without any activity, the service must leave its
		// MediaPlayer in the END state, that is, released.
		MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().bind().unbind().destroy().get();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(service.getMediaPlayer()).getState());
	}
}
