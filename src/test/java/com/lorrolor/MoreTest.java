/*
 * Checks the rows of the More tab, pager page 4, under the mcc001 qualifier. It covers their order
 * and titles, the app screens they open, and the dial, SMS, email and web intents they start, also
 * after the activity is recreated. setUp launches MainActivity, waits for OWNER_PHONE to be
 * stored, moves to page 4 and keeps its list. titles reads every row through the adapter, and tap
 * finds a row by title and returns the intent it started.
 */
package com.lorrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.YoutubeListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.Harness;

/** The More tab's rows, on the owner configuration where neither Twitter nor videos is a tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MoreTest {
	/**
	 * The one MainActivity of each test; recreate swaps in a new instance, so code fetches it
	 * again through get().
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The More list of the current activity, looked up again after recreation, since the old view
	 * belongs to the ended instance.
	 */
	private ListView list;

	/** Starts the app, lets the feed store the owner's settings, then swipes to the More tab. */
	@Before
	public void setUp() {
		Harness.setUp();
		controller = Steps.launch("OWNER_PHONE", 15000);
		MainActivity main = controller.get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
		// Lets the pager settle so page 4's fragment view exists before it is looked up.
		Harness.settle(200);
		list = (ListView) Steps.page(main, 4).findViewById(R.id.moreListView);
	}

	@After
	public void tearDown() {
		Steps.backOut(controller);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.rowTextView)).getText().toString());
		return titles;
	}

	/** Taps the row with this title and returns the intent it started. */
	private Intent tap(String title) {
		// A missing title gives -1, and the assertion then fails with the title as its message.
		int position = titles().indexOf(title);
		assertTrue(title, position >= 0);
		// No row view is passed, and the position doubles as the id.
		list.performItemClick(null, position, position);
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	private static void opens(Class<? extends Activity> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Builds the target with the same intent and checks that it is not already finishing once
		// set up.
		assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
	}

	@Test
	public void rowsOpenTheAppsOwnScreens() {
		// A fixed order; the call and text rows carry numbers stored from the feed, and Twitter
		// and Videos appear as rows here.
		assertArrayEquals(new String[] { "About", "Call 5550100", "@lorrolorapp", "Buy Music", "Home Page", "Email Us",
				"Website", "Text 5550101", "Videos" }, titles().toArray());
		opens(AboutActivity.class, tap("About"));
		opens(TwitterActivity.class, tap("@lorrolorapp"));
		opens(YoutubeListActivity.class, tap("Videos"));
	}

	@Test
	public void rowsReachTheOwnerOutsideTheApp() {
		Intent call = tap("Call 5550100");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
		Intent text = tap("Text 5550101");
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("sms:5550101", text.getDataString());
		Intent chooser = tap("Email Us");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "owner@lorrolor.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("message/rfc822", email.getType());
		assertEquals("http://www.lorrolor.example", tap("Website").getDataString());
		assertEquals("http://www.lorrolor.example/home", tap("Home Page").getDataString());
		assertEquals("http://www.lorrolor.example/buy", tap("Buy Music").getDataString());
	}

	@Test
	public void aRecreatedScreenKeepsItsTabsWorking() {
		// Recreation yields a new activity with new fragments, so the pager is moved again and the
		// list found anew.
		controller.recreate();
		MainActivity main = controller.get();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
		Harness.settle(200);
		assertEquals("More", main.getSupportActionBar().getTitle());
		list = (ListView) Steps.page(main, 4).findViewById(R.id.moreListView);
		assertEquals("tel:5550100", tap("Call 5550100").getDataString());
	}
}
