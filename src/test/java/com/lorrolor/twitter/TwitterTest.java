/*
 * Robolectric tests that open the Twitter timeline, on the main screen's tab or in
 * TwitterActivity, and check its rows, the second page, links, tweet options and error dialogs.
 * Each test restarts the harness server and clears the timeline's static statuses first. launch()
 * keeps the controller so tearDown can end it. timeline() and Harness.waitFor run the main looper
 * until the list has its rows, and dialog() clears Robolectric's record of the newest dialog after
 * reading it, so each later check sees only dialogs shown after that point.
 */
package com.lorrolor.twitter;

import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.tab;
import static com.lorrolor.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;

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

/** The Twitter timeline: the tab of the mcc002 owner, and TwitterActivity from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	/**
	 * Set only by launch(); the rotation test builds and ends its own TwitterActivity controller
	 * instead.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// Also brings the server back after a test that called Harness.offline(), because that
		// call removes the server until the next setUp.
		Harness.setUp();
		// A fresh process: no statuses kept from an earlier screen.
		ReflectionHelpers.setStaticField(TwitterFragment.class, "twitterStatuses", null);
	}

	@After
	public void tearDown() {
		end(controller);
	}

	private MainActivity launch() {
		// The controller is kept in the field so tearDown ends the activity even when an assertion
		// fails part way.
		controller = Steps.launch("OWNER_TWITTER", 15000);
		return controller.get();
	}

	/** Waits until the timeline lists this many tweets (with a spacer between two) and shows rows. */
	private static ListView timeline(View page, int tweets) {
		ListView list = (ListView) page.findViewById(R.id.twitterListView);
		// Between two tweets the adapter holds a spacer, so 20 tweets make 39 items. Requiring
		// more than two children means row 0, the spacer at 1 and the second tweet at 2 are all
		// laid out.
		assertTrue(Harness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == tweets * 2 - 1
				&& list.getChildCount() > 2, 15000));
		return list;
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting means a later wait for getLatestAlertDialog() != null cannot be met by this
		// dialog again.
		ShadowAlertDialog.reset();
		return dialog;
	}

	/** Taps the #tag, @name or link in the tweet, confirms the notice and returns what opened. */
	private static Intent tapLink(Activity activity, View row, String link) {
		TextView tweet = (TextView) row.findViewById(R.id.tweetTextView);
		Spanned text = (Spanned) tweet.getText();
		// The span is chosen by the exact text it covers; if no span matches, the loop ends and
		// the AssertionError names the link.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
				span.onClick(tweet);
				AlertDialog notice = dialog();
				assertEquals("Notice", shadowOf(notice).getTitle().toString());
				notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Runs whatever the button posted to the main looper before the started activity
				// is read.
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no link " + link);
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void twitterTabShowsTheTimelineAndLoadsPage2AtTheEnd() {
		MainActivity main = launch();
		// The device's clock: two hours after the newest tweet
		SystemClock.setCurrentTimeMillis(java.time.Instant.parse("2014-03-14T22:00:00Z").toEpochMilli());
		View page = tab(main, "twitter");
		ListView list = timeline(page, 20);
		View first = list.getChildAt(0);
		assertTrue(text(first, R.id.tweetTextView).startsWith("Spring fair opens tomorrow"));
		assertTrue(text(first, R.id.tweetDateView).startsWith("2 hours ago"));
		// Child 2 is the second tweet because child 1 is the spacer.
		assertTrue(text(list.getChildAt(2), R.id.tweetTextView).startsWith("Thanks @riverphotos"));
		assertTrue(text(list.getChildAt(2), R.id.tweetDateView).startsWith("9 hours ago"));
		assertTrue(Harness.waitFor(() -> ((ImageView) first.findViewById(R.id.userIconView)).getDrawable() != null, 10000));

		// Scrolled to the end: page 2 adds the five oldest
		list.setSelection(list.getAdapter().getCount() - 1);
		// Selecting the last item reaches the end, which requests page 2; 25 tweets make 49 items.
		timeline(page, 25);
		// The list grew, so the new last item is selected and laid out before the oldest tweet is
		// read from the last child.
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(list.getChildAt(list.getChildCount() - 1), R.id.tweetTextView).startsWith("Hello world from Lorrolor Daily"));
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void pageThatFailedLoadsOnTheNextScrollToTheEnd() {
		MainActivity main = launch();
		View page = tab(main, "twitter");
		ListView list = timeline(page, 20);
		// Page 2 fails while the server is out of reach
		Harness.offline();
		// Reaching the end while offline requests page 2, and the failure shows the error dialog
		// checked next.
		list.setSelection(list.getAdapter().getCount() - 1);
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		assertEquals("Twitter Error", shadowOf(dialog()).getTitle().toString());

		// Back in reach, scrolled to the end again: page 2 adds the five oldest
		Harness.setUp();
		// Moving to the top and then back to the end lets the list reach its end again, which
		// retries the failed page.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(list.getAdapter().getCount() - 1);
		timeline(page, 25);
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void linksAskThenOpen() {
		MainActivity main = launch();
		ListView list = timeline(tab(main, "twitter"), 20);
		View first = list.getChildAt(0);
		// A hashtag opens its Twitter hashtag page, a plain link opens unchanged, and an @name
		// opens that user's profile.
		assertEquals("https://www.twitter.com/hashtag/springfair", tapLink(main, first, "#springfair").getDataString());
		assertEquals("http://www.lorrolor.example/fair", tapLink(main, first, "http://www.lorrolor.example/fair").getDataString());
		assertEquals("https://www.twitter.com/riverphotos", tapLink(main, list.getChildAt(2), "@riverphotos").getDataString());
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void tweetOptionsSendTheirIntents() {
		MainActivity main = launch();
		ListView list = timeline(tab(main, "twitter"), 20);
		String[][] options = {
			{ "Share on Twitter", "https://twitter.com/intent/retweet?tweet_id=444000000000000000" },
			{ "Share on Facebook", "https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.twitter.com%2Florrolorapp%2Fstatus%2F444000000000000000" },
			{ "Show on Twitter", "https://www.twitter.com/lorrolorapp/status/444000000000000000" } };
		for (int i = 0; i < options.length; i++) {
			// Choosing an item closes the dialog, so each pass opens it again. Item i is then
			// checked against option i, e.g. at i = 1 the Facebook sharer with the tweet's status
			// URL, URL-encoded as u.
			list.getChildAt(0).findViewById(R.id.optionsButton).performClick();
			AlertDialog dialog = dialog();
			assertEquals(options[i][0], dialog.getListView().getAdapter().getItem(i));
			shadowOf(dialog).clickOnItem(i);
			Intent sent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals(options[i][1], sent.getDataString());
		}
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void overflowTwitterItemAsksAndOpensTheProfile() {
		MainActivity main = launch();
		tab(main, "twitter");
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			// Only items inside submenus are searched; if none has the menu_twitter title, item
			// stays null.
			if (menu.getItem(i).hasSubMenu())
				for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++)
					if (menu.getItem(i).getSubMenu().getItem(j).getTitle().equals(main.getString(R.string.menu_twitter)))
						item = menu.getItem(i).getSubMenu().getItem(j);
		}
		main.onOptionsItemSelected(item);
		AlertDialog notice = dialog();
		assertEquals("Notice", shadowOf(notice).getTitle().toString());
		assertEquals("Would you like to open @lorrolorapp's Twitter page?", shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://www.twitter.com/lorrolorapp", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "mcc002")
	public void offlineShowsTheErrorDialog() {
		MainActivity main = launch();
		// The server out of reach
		Harness.offline();
		tab(main, "twitter");
		assertTrue(Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000));
		assertEquals("Twitter Error", shadowOf(dialog()).getTitle().toString());

		// The device without a network
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		// Only the main looper is run here, without waitFor, before the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Twitter Error", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void moreTabTwitterRowOpensTwitterActivity() {
		MainActivity main = launch();
		ListView more = (ListView) tab(main, "more").findViewById(R.id.moreListView);
		assertTrue(Harness.waitFor(() -> more.getChildCount() > 3, 5000));
		// Every row whose text is @lorrolorapp is clicked.
		for (int i = 0; i < more.getChildCount(); i++)
			if (text(more.getChildAt(i), R.id.rowTextView).equals("@lorrolorapp"))
				more.performItemClick(more.getChildAt(i), i, i);
		Intent opened = shadowOf(main).getNextStartedActivity();
		// Built from the intent the row click started, so the activity gets the same extras the
		// app sent.
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, opened).setup().get();
		assertEquals("@lorrolorapp", twitter.getSupportActionBar().getTitle().toString());
		ListView list = timeline(twitter.findViewById(android.R.id.content), 20);
		assertTrue(text(list.getChildAt(0), R.id.tweetTextView).startsWith("Spring fair opens tomorrow"));
	}

	@Test
	public void rotatedTwitterActivityShowsOneTimelineBuiltInTheNewScreen() {
		ActivityController<TwitterActivity> twitter = Robolectric.buildActivity(TwitterActivity.class).setup();
		timeline(twitter.get().findViewById(android.R.id.content), 20);
		// Recreate destroys the activity and builds a new one, as a rotation does.
		twitter.recreate();
		ViewGroup content = (ViewGroup) twitter.get().findViewById(android.R.id.content);
		ListView list = timeline(content, 20);
		// One child under content shows the recreated activity did not add a second timeline.
		assertEquals(1, content.getChildCount());
		// The row's context is the new activity, so its rows were inflated after recreation, not
		// kept from the old screen.
		assertSame(twitter.get(), list.getChildAt(0).getContext());
		// Ended here because the controller field stays null in this test.
		end(twitter);
	}
}
