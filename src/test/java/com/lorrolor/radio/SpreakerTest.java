/*
 * Robolectric tests for the Spreaker tab under the mcc002 qualifier: each launches MainActivity,
 * selects tab 4, waits for the show data to load, then checks the visible views, the stream URL
 * given to MediaPlayerService and started intents. Some tests rewrite the stubbed episodes.json
 * through Steps.dataWith before or between loads, and tearDown calls dropData after ending the
 * activity. Switching to another tab and back is used to reload the show or to check work that
 * finished while the tab's view was gone.
 */
package com.lorrolor.radio;

import static com.lorrolor.Steps.dataWith;
import static com.lorrolor.Steps.dropData;
import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;
import com.lorrolor.music.MediaPlayerService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Harness;

/** The Spreaker tab of the configuration whose show is user 1001. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc002")
public class SpreakerTest {

	/**
	 * Set by openSpreakerTab and ended in tearDown.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() throws IOException {
		end(main);
		dropData();
	}

	/** Launches MainActivity, selects the Spreaker tab and returns its view (the live video tab has views of the same ids). */
	private View openSpreakerTab() {
		// Full setup creates the action bar and its tabs, which select needs.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		select(4);
		return spreaker().getView();
	}

	private void select(int index) {
		// Tabs are switched through the support action bar, the same way a user tap would select
		// them.
		ActionBar bar = main.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
	}

	private SpreakerFragment spreaker() {
		// Returns the first SpreakerFragment the support fragment manager holds and fails the test
		// with an AssertionError when none is attached.
		for (Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof SpreakerFragment)
				return (SpreakerFragment) f;
		throw new AssertionError("no Spreaker tab");
	}

	@Test
	public void liveShowPlaysAndFollowOpensSpreaker() {
		View tab = openSpreakerTab();
		Button listen = (Button) tab.findViewById(R.id.btnListenNow);
		// The listen button only becomes visible once the show has loaded, which may take up to 30
		// s.
		assertTrue(Harness.waitFor(() -> listen.getVisibility() == View.VISIBLE, 30000));
		assertEquals("Live talk and music every night from the Lorrolor studio.", text(tab, R.id.titleDescWebView));
		// The status text stays hidden while the show is live.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.txtStatus).getVisibility());

		listen.performClick();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		// The URL is built from episode 7002 in the stubbed episodes.json.
		assertEquals("http://api.spreaker.com/listen/episode/7002/shoutcast?force_http=true&preroll=false", MediaPlayerService.getInstance().getCurrentURL());
		// While streaming, the button label changes to Stop Stream.
		assertEquals("Stop Stream", listen.getText().toString());

		tab.findViewById(R.id.btnFollow).performClick();
		Intent follow = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, follow.getAction());
		assertEquals("http://www.spreaker.com/follow/user/1001", follow.getDataString());
	}

	@Test
	public void pausedShowPlaysTheNewLiveEpisodeAfterARefresh() throws IOException {
		View tab = openSpreakerTab();
		Button listen = (Button) tab.findViewById(R.id.btnListenNow);
		assertTrue(Harness.waitFor(() -> listen.getVisibility() == View.VISIBLE, 30000));
		listen.performClick();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		// The second click stops playback before the data changes.
		listen.performClick();
		assertFalse(Steps.playing());

		// Episode 7002 becomes 7003 and every night becomes every day, so text and URL from the
		// new data can be told apart from the old.
		dataWith("api.spreaker.com/user/1001/episodes.json", s -> s.replace("7002", "7003").replace("every night", "every day"));
		// Leaving for tab 2 and coming back makes the tab load the show again.
		select(2);
		select(4);
		assertTrue(Harness.waitFor(() -> text(tab, R.id.titleDescWebView).contains("every day"), 30000));
		listen.performClick();
		assertTrue(Harness.waitFor(Steps::playing, 15000));
		// After the refresh, play uses the new episode id.
		assertEquals("http://api.spreaker.com/listen/episode/7003/shoutcast?force_http=true&preroll=false", MediaPlayerService.getInstance().getCurrentURL());
	}

	@Test
	public void showLoadedWhileThePageWasAwayShowsWhenItIsBack() {
		openSpreakerTab();
		// Selecting tab 0 destroys the fragment's view, as the null check confirms, while its load
		// may still be running.
		select(0);
		assertNull(spreaker().getView());
		// Lets the load finish while the tab has no view.
		Steps.awaitTasks();

		select(4);
		// The fragment has a new view now, so it is fetched again rather than reused.
		View tab = spreaker().getView();
		assertTrue(Harness.waitFor(() -> tab.findViewById(R.id.btnListenNow).getVisibility() == View.VISIBLE, 30000));
		assertEquals("Live talk and music every night from the Lorrolor studio.", text(tab, R.id.titleDescWebView));
	}

	@Test
	public void showNotLiveShowsTheStatusAndNoButton() throws IOException {
		// User 1002's stub episodes are read as UTF-8 and served in place of user 1001's, so the
		// configured show appears not live.
		String notLive = new String(Files.readAllBytes(Paths.get("stubs/data/api.spreaker.com/user/1002/episodes.json")), "UTF-8");
		dataWith("api.spreaker.com/user/1001/episodes.json", s -> notLive);
		View tab = openSpreakerTab();
		View status = tab.findViewById(R.id.txtStatus);
		assertTrue(Harness.waitFor(() -> status.getVisibility() == View.VISIBLE, 30000));
		assertEquals("The show is not live right now. Check back soon.", text(tab, R.id.txtStatus));
		assertEquals("Weekly sessions recorded at the Lorrolor studio.", text(tab, R.id.titleDescWebView));
		// With no live episode, the listen button stays INVISIBLE.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.btnListenNow).getVisibility());
	}
}
