/*
 * Checks the music tab, tab 3 of MainActivity, against each source the owner's blogs.xml can name.
 * The musicfeed podcast is used by default, the blogtalkradio shows once musicfeed is removed, and
 * the remaining account once both are removed. Tests edit the served data through dataWith before
 * opening the tab, wait for rows with their artwork, then tap a row and build MusicPlayerActivity
 * from the recorded intent. FeedAccount holds the parsed tracks and the selection index shared by
 * the list and the player, and MediaPlayerService reports the URL being played.
 */
package com.lorrolor.music;

import static com.lorrolor.Steps.dataWith;
import static com.lorrolor.Steps.dropData;
import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Harness;

/** The music tab of the default configuration, on each of its sources. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/**
	 * Set by openMusicTab; player stays null in tests that never open the player.
	 */
	private ActivityController<MainActivity> controller;
	private ActivityController<MusicPlayerActivity> player;

	@Before
	public void setUp() {
		Harness.setUp();
		// The tracks stay cached in a process-wide singleton; each test is a fresh start of the app
		// with another owner feed, so it drops what an earlier test left.
		ReflectionHelpers.setStaticField(FeedAccount.class, "sharedInstance", null);
	}

	@After
	public void tearDown() throws IOException {
		end(player, controller);
		dropData();
		// Cleared here as well as inside the header test, so a failure before that test's own
		// clear cannot leave the host unreachable for later tests.
		System.clearProperty("http.nonProxyHosts");
	}

	/** Launches MainActivity, waits for the owner's feed and opens the music tab. */
	private ListView openMusicTab() {
		// Tab index 3 is the music page; openTab returns the MainActivity controller that tearDown
		// ends.
		controller = openTab(3);
		return (ListView) controller.get().findViewById(R.id.musicListView);
	}

	private static String row(ListView list, int i, int id) {
		// Reads only laid-out children, so callers first wait for the rows to be shown.
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** Taps the row, starts the player from the tap's intent and waits until it plays. */
	private MusicPlayerActivity startPlayer(ListView list, int i) {
		// The click records the player intent on MainActivity's shadow; setup takes the new
		// activity through create, start and resume so it begins playback.
		list.performItemClick(list.getChildAt(i), i, i);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		return player.get();
	}

	/** Moves the player to the next track and waits until that one plays. */
	private static void next(MusicPlayerActivity p, String url) {
		p.findViewById(R.id.fowardButton).performClick();
		// The URL is checked as well as playing because the previous track may still be playing
		// when the wait starts.
		assertTrue(Harness.waitFor(() -> Steps.playing() && url.equals(MediaPlayerService.getInstance().getCurrentURL()), 15000));
	}

	private static boolean artworkLoaded(ImageView view) {
		// Any drawable not created from the default_album resource counts as loaded artwork.
		return shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.default_album;
	}

	/**
	 * Needs exactly n laid-out rows, each with its artwork loaded, so waiting on it also waits for
	 * the images.
	 */
	private static boolean rowsShown(ListView list, int n) {
		if (list.getChildCount() != n)
			return false;
		for (int i = 0; i < n; i++)
			if (!artworkLoaded((ImageView) list.getChildAt(i).findViewById(R.id.albumImageView)))
				return false;
		return true;
	}

	@Test
	public void musicFeedListsTracksAndRefreshKeepsThemOpenable() {
		ListView list = openMusicTab();
		MainActivity main = controller.get();
		assertTrue(Harness.waitFor(() -> rowsShown(list, 4), 30000));
		assertEquals("Episode 4: Spring Sessions", row(list, 0, R.id.titleTextView));
		assertEquals("3:25", row(list, 0, R.id.timeTextView));
		assertEquals("Episode 2: Open Mic Best Of", row(list, 2, R.id.titleTextView));
		assertEquals("62:05", row(list, 2, R.id.timeTextView));
		assertEquals("Lorrolor Sounds Podcast", ((TextView) main.findViewById(R.id.feedTitleTextView)).getText().toString());
		assertTrue(Harness.waitFor(() -> artworkLoaded((ImageView) main.findViewById(R.id.feedImageView)), 15000));

		// Kept so the test can show the refresh replaced the list: assertNotSame after the reload
		// fails if the same list object is still held.
		List<Map<String, String>> before = FeedAccount.getInstance().getFeedItems();
		// The refresh action is delivered straight to onOptionsItemSelected through a menu item
		// built with the action_refresh id.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		// The items can be null while the feed reloads, so the null check comes before the rows
		// are counted.
		assertTrue(Harness.waitFor(() -> FeedAccount.getInstance().getFeedItems() != null && rowsShown(list, 4), 30000));
		assertNotSame(before, FeedAccount.getInstance().getFeedItems());
		// After the refresh the list must be enabled again, and tapping row 1 must set the shared
		// selection index to 1.
		assertTrue(list.isEnabled());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent player = shadowOf(main).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1, FeedAccount.getInstance().getSelectionIndex());
	}

	@Test
	public void soundCloudHandleListsTheUsersTracksAndStreamsThem() throws IOException {
		// The backreference makes each closing tag match its opening one; without DOTALL, .* spans
		// a single line, so each element must sit on one line for the removal to work. Only the
		// remaining account is left, so the tab lists its tracks.
		dataWith("localhost/backend/blogs.xml", s -> s.replaceAll("<(musicfeed|blogtalkradio)>.*</\\1>", ""));
		ListView list = openMusicTab();
		assertTrue(Harness.waitFor(() -> rowsShown(list, 3), 30000));
		assertEquals("Morning Loop", row(list, 0, R.id.titleTextView));
		assertEquals("3:35", row(list, 0, R.id.timeTextView));
		assertEquals("First Demo", row(list, 2, R.id.titleTextView));
		assertEquals("1:38", row(list, 2, R.id.timeTextView));

		list.performItemClick(list.getChildAt(0), 0, 0);
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		// Row 0 is the newest track, 9003; the loop below expects next to step to 9002 and then to
		// 9001.
		assertEquals("http://media.sndcdn.example/stream/9003.mp3", MediaPlayerService.getInstance().getCurrentURL());
		assertEquals(View.VISIBLE, player.get().findViewById(R.id.buyDownloadButton).getVisibility());
		// Next plays each following track too
		for (String id : new String[] { "9002", "9001" }) {
			player.get().findViewById(R.id.fowardButton).performClick();
			assertTrue(Harness.waitFor(() -> Steps.playing()
					&& ("http://media.sndcdn.example/stream/" + id + ".mp3").equals(MediaPlayerService.getInstance().getCurrentURL()), 15000));
		}
	}

	@Test
	public void unknownSoundCloudUserShowsAnError() throws IOException {
		dataWith("localhost/backend/blogs.xml", s -> s.replaceAll("<(musicfeed|blogtalkradio)>.*</\\1>", "")
				.replace("lorrolor-sounds", "nobody-here"));
		openMusicTab();
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Failed to retrieve tracks. Please try again later.", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void blogTalkRadioListsTheShows() throws IOException {
		// Only musicfeed is removed, so the blogtalkradio shows are used ahead of the account that
		// is still in the file.
		dataWith("localhost/backend/blogs.xml", s -> s.replaceAll("<musicfeed>.*</musicfeed>", ""));
		ListView list = openMusicTab();
		assertTrue(Harness.waitFor(() -> rowsShown(list, 2), 30000));
		assertEquals("Talk Show: The Spring Fair", row(list, 0, R.id.titleTextView));
		assertEquals("30:00", row(list, 0, R.id.timeTextView));
		// The expected title keeps its trailing space, so the comparison is exact.
		assertEquals("Lorrolor Talk ", ((TextView) controller.get().findViewById(R.id.feedTitleTextView)).getText().toString());
	}

	@Test
	public void withNoMusicAccountRefreshAsksForOne() throws IOException {
		// With none of the three sources left, refresh has nothing to load: it must show the
		// Refresh Needed dialog and leave the list empty.
		dataWith("localhost/backend/blogs.xml", s -> s.replaceAll("<(musicfeed|blogtalkradio|soundcloud)>.*</\\1>", ""));
		ListView list = openMusicTab();
		MainActivity main = controller.get();
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		assertEquals("Refresh Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void aHeaderThatFailedToLoadLoadsOnRefresh() {
		// The header's host is unreachable on the first start
		System.setProperty("http.nonProxyHosts", "www.media-host.example");
		openMusicTab();
		MainActivity main = controller.get();
		ImageView header = (ImageView) Steps.page(main, 3).findViewById(R.id.logoImageView);
		// The header's container shows even though its image failed, so the wait ends on
		// visibility, and the null drawable shows that no image was set.
		assertTrue(Harness.waitFor(() -> ((View) header.getParent()).getVisibility() == View.VISIBLE, 30000));
		assertNull(header.getDrawable());

		// The property must be cleared before the refresh, or the second download would fail the
		// same way.
		System.clearProperty("http.nonProxyHosts");
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		Bitmap image = Steps.download("http://www.media-host.example/images/music-header.jpg");
		assertTrue(Harness.waitFor(() -> Steps.shows(header, image), 30000));
	}

	@Test
	public void durationsAsMinutesSecondsOrPlainSecondsShowAndPlay() throws IOException {
		// Two durations are rewritten to other forms: "3:25" as minutes and seconds, and "250" as
		// plain seconds, which must show as 4:10 because 250 = 4 × 60 + 10.
		dataWith("www.music-host.example/podcast.rss", s -> s.replace("00:03:25", "3:25").replace("00:04:10", "250"));
		ListView list = openMusicTab();
		assertTrue(Harness.waitFor(() -> rowsShown(list, 4), 30000));
		assertEquals("3:25", row(list, 0, R.id.timeTextView));
		assertEquals("4:10", row(list, 1, R.id.timeTextView));
		// The list shows 62:05, with minutes past 59 and no hour field.
		assertEquals("62:05", row(list, 2, R.id.timeTextView));

		MusicPlayerActivity p = startPlayer(list, 0);
		// The player's remaining time starts from the feed duration, in the same format the list
		// uses.
		assertEquals("3:25", Steps.text(p.getWindow().getDecorView(), R.id.timeLeftTextView));
		next(p, "http://www.music-host.example/audio/episode3.mp3");
		assertEquals("4:10", Steps.text(p.getWindow().getDecorView(), R.id.timeLeftTextView));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void englishFeedDatesOnAGermanDeviceAndAMissingDatePlay() throws IOException {
		// Removing this pubDate leaves episode 3, the second track, without a date; the player
		// must show that as empty text after next.
		dataWith("www.music-host.example/podcast.rss", s -> s.replace("<pubDate>Thu, 6 Mar 2014 18:00:00 GMT</pubDate>", ""));
		ListView list = openMusicTab();
		assertTrue(Harness.waitFor(() -> rowsShown(list, 4), 30000));

		MusicPlayerActivity p = startPlayer(list, 0);
		// Under the German locale the English feed date must still be read; the shown date ends
		// with ", 2014".
		assertTrue(Steps.text(p.getWindow().getDecorView(), R.id.dateTextView).endsWith(", 2014"));
		next(p, "http://www.music-host.example/audio/episode3.mp3");
		assertEquals("", Steps.text(p.getWindow().getDecorView(), R.id.dateTextView));
	}
}
