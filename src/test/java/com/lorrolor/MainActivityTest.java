/*
 * Checks MainActivity under Robolectric with the default tab set: the tab names and icons, the bar
 * colour, the blog URLs stored in preferences, tab tinting and scroll to top, the menu intents,
 * and push registration only on first start. Each test starts through start(), which waits for
 * OWNER_HOME_MENU_URL to be stored and records the controller. tearDown then waits for background
 * work to finish before ending each screen. Menus are built directly with a MenuBuilder and
 * searched by title, submenus included.
 */
package com.lorrolor;

import static com.lorrolor.Steps.backOut;
import static com.lorrolor.Steps.launch;
import static com.lorrolor.Steps.page;
import static com.lorrolor.Steps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import stubs.Harness;

/** The main screen: start, tabs, menus and push registration (default tab set). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Every MainActivity this class started; a test that ends one itself removes it first, so
	 * tearDown does not end it again.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<>();

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		// backOut waits up to 30 seconds for the serial AsyncTask executor and the main looper to
		// go idle, failing the test if they never do, and only then ends the screen.
		for (ActivityController<MainActivity> c : started)
			backOut(c);
	}

	/** Starts MainActivity and waits until the blogs feed has stored the owner's settings. */
	private MainActivity start() {
		// Waits up to 15 seconds for OWNER_HOME_MENU_URL; if it never appears, launch ends the
		// screen before the assertion fails.
		ActivityController<MainActivity> c = launch("OWNER_HOME_MENU_URL", 15000);
		started.add(c);
		return c.get();
	}

	@Test
	public void startShowsTheTabsColoursTheBarAndStoresTheBlogUrls() {
		// Set before the start so the model name goes into the stored blogs URL, where its space
		// is expected as %20.
		ShadowBuild.setModel("Galaxy Nexus");
		MainActivity main = start();
		ActionBar bar = main.getSupportActionBar();
		String[] names = { "blogs", "photos", "videos", "music", "more" };
		int[] icons = { R.drawable.tab_icon_home, R.drawable.tab_icon_pictures, R.drawable.tab_icon_videos,
				R.drawable.tab_icon_music, R.drawable.tab_icon_more };
		assertEquals(names.length, bar.getTabCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
			// Compares the resource id the icon drawable was made from, not its pixels.
			assertEquals(icons[i], shadowOf(icon(bar, i).getDrawable()).getCreatedFromResId());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		// Polled rather than read once, since the expected colour may be applied after start
		// returns.
		assertTrue(Harness.waitFor(() -> barColour(main) == 0xFF336699, 5000));
		// Only the prefix is fixed, since the pin and later parameters can vary; the next check
		// finds the model in the middle.
		assertTrue(prefs().getString("URL_GETBLOGS", "").startsWith(
				"http://localhost:8089/backend/blogs.php?v=1&id=42&username=lorrolor&device=2&pin="));
		assertTrue(prefs().getString("URL_GETBLOGS", "").contains("&model=Galaxy%20Nexus&"));
		assertEquals("http://localhost:8089/backend/latestid.php?id=42&username=lorrolor",
				prefs().getString("URL_GETLATESTBLOGID", ""));
	}

	private static ImageView icon(ActionBar bar, int tab) {
		// Each tab has a custom view whose first child is the icon image.
		return (ImageView) ((ViewGroup) bar.getTabAt(tab).getCustomView()).getChildAt(0);
	}

	private static int barColour(MainActivity main) {
		// Finds the platform's action bar container by name and reads its private mBackground
		// field by reflection; any background that is not a ColorDrawable counts as 0, which never
		// equals the expected colour.
		int id = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
		Object background = ReflectionHelpers.getField(main.getWindow().getDecorView().findViewById(id), "mBackground");
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}

	@Test
	public void swipingSelectsAndTintsTheTabAndTappingItAgainScrollsToTop() {
		MainActivity main = start();
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Moving the pager to page 4 should select tab 4, set the title and tint its icon, while
		// tab 0's icon turns black.
		pager.setCurrentItem(4);
		Harness.settle(200);
		assertEquals(4, bar.getSelectedNavigationIndex());
		assertEquals("More", bar.getTitle());
		assertEquals(new PorterDuffColorFilter(0xFFFF9900, PorterDuff.Mode.SRC_ATOP), icon(bar, 4).getColorFilter());
		assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP), icon(bar, 0).getColorFilter());

		// Selecting tab 0 while page 4 is shown moves the pager back to page 0.
		bar.getTabAt(0).select();
		Harness.settle(200);
		assertEquals(0, pager.getCurrentItem());
		ListView list = (ListView) page(main, 0).findViewById(R.id.listView);
		// Starts a smooth scroll so that selecting the already selected tab again can be seen
		// resetting it.
		list.smoothScrollToPosition(3);
		bar.getTabAt(0).select();
		// The shadow keeps the last smooth scroll target; 0 means the reselection scrolled to the
		// top.
		assertEquals(0, shadowOf(list).getSmoothScrolledPosition());
	}

	private static MenuItem item(Menu menu, CharSequence title) {
		// Depth first: a match at this level wins, and otherwise each submenu is searched in turn.
		// A submenu holding the title is searched twice, once to test and once to return.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle()))
				return item;
			if (item.hasSubMenu() && item(item.getSubMenu(), title) != null)
				return item(item.getSubMenu(), title);
		}
		// Null when no item at any depth has that title.
		return null;
	}

	@Test
	public void menusOpenTheStoreTheEmailChooserAndTheHomeLink() {
		MainActivity main = start();
		// A fresh menu filled by the activity's own creation code, so items can be looked up and
		// passed to onOptionsItemSelected without showing a menu.
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);

		main.onOptionsItemSelected(item(menu, "Rate App"));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor", store.getDataString());

		main.onOptionsItemSelected(item(menu, "Recommend App"));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("Cool App by Lorrolor", email.getStringExtra(Intent.EXTRA_SUBJECT));

		MenuItem home = item(menu, "Home Page");
		// The home link item has the action_donate id, and its title matches the
		// OWNER_HOME_MENU_TEXT value the feed stores.
		assertEquals(R.id.action_donate, home.getItemId());
		main.onOptionsItemSelected(home);
		assertEquals("http://www.lorrolor.example/home", shadowOf(main).getNextStartedActivity().getDataString());
	}

	private static List<String> registrations(Application app) {
		List<String> senders = new ArrayList<>();
		// Drains each service start recorded so far, so a later call sees only newer ones; only
		// the C2DM REGISTER action counts, and its sender extra is collected.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if ("com.google.android.c2dm.intent.REGISTER".equals(i.getAction()))
				senders.add(i.getStringExtra("sender"));
		return senders;
	}

	@Test
	public void firstStartRegistersForPushLaterStartsDoNot() {
		Application app = RuntimeEnvironment.getApplication();
		start();
		// The first start is expected to set PREF_REFRESH_CONTENT to -1.
		assertEquals("-1", prefs().getString("PREF_REFRESH_CONTENT", null));
		List<String> senders = registrations(app);
		assertEquals(1, senders.size());
		assertEquals(app.getString(R.string.GCM_SenderID), senders.get(0));

		// Ends the first screen and removes its controller so tearDown does not end it twice.
		backOut(started.remove(0));
		// Marks push as registered and sets a refresh value, so the second start can be seen
		// leaving both alone.
		prefs().edit().putString("PUSH_REGISTERED", "1").putString("PREF_REFRESH_CONTENT", "24").commit();
		start();
		assertEquals("24", prefs().getString("PREF_REFRESH_CONTENT", null));
		// The first call drained the first start's services, so this one sees only the second
		// start's.
		assertTrue(registrations(app).isEmpty());
	}
}
