/*
 * Drives the blogs list on page 0 of MainActivity's pager, and the post and photo screens it
 * opens, under Robolectric. The tests check rows, stored owner settings, pull and menu refresh,
 * the cached feed, the offline error, sharing, recreation and the large photo. Each test starts
 * activities through Steps.start, which records their controllers in started, and tearDown ends
 * them newest first before dropping any edited data copy. publish edits a copy of the feed so a
 * later download sees one more post, and lists is the condition most waits poll. Expected images
 * are fetched with Steps.download and compared by pixels with what the ImageView holds.
 */
package com.lorrolor;

import static com.lorrolor.Steps.dataWith;
import static com.lorrolor.Steps.download;
import static com.lorrolor.Steps.dropData;
import static com.lorrolor.Steps.edit;
import static com.lorrolor.Steps.leave;
import static com.lorrolor.Steps.page;
import static com.lorrolor.Steps.prefs;
import static com.lorrolor.Steps.shows;
import static com.lorrolor.Steps.start;
import static com.lorrolor.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Harness;

/** The blogs tab of the default configuration, a post's pages and its photo. Images are compared by pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogsTest {
	/**
	 * Feed file read from the working directory; the cache test builds its cached copy from it.
	 */
	private static final String FEED = "stubs/data/localhost/backend/blogs.xml";
	/**
	 * Base URL the expected images are downloaded from, so they can be compared with what the
	 * views display.
	 */
	private static final String IMAGES = "http://www.media-host.example/images/";

	/**
	 * Controllers of every activity a test started, in start order: index 0 is MainActivity and,
	 * once a post is opened, index 1 is BlogActivity, which recreatePost relies on.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	/**
	 * Null until the first publish, which copies all data and keeps the edited feed here; later
	 * publishes edit this same file.
	 */
	private Path feed;

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// The screens end first, after a short settle; dropData then clears the stubs.data
		// property and deletes the copy only if one was made.
		leave(started);
		dropData();
	}

	/** The list holds count posts, is laid out and shows firstTitle in its first row. */
	private static boolean lists(ListView list, int count, String firstTitle) {
		// All four conditions must hold at once: an adapter exists, it has count items, more than
		// two rows are laid out so getChildAt(2) is valid, and row 0's title matches. Used as a
		// polling condition, so a half-loaded list just reads false.
		return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 2
				&& firstTitle.equals(text(list.getChildAt(0), R.id.titleTextView));
	}

	private ListView startBlogs() {
		// The default feed has five posts with this title first, which every other test builds on.
		ListView list = (ListView) page(start(started, MainActivity.class, null), 0).findViewById(R.id.listView);
		// Fails the test if the list never reaches five laid-out posts within 15 seconds.
		assertTrue(Harness.waitFor(() -> lists(list, 5, "Spring Fair Opens Saturday"), 15000));
		return list;
	}

	/** Points the stand-in at a copy of its data whose blogs feed gets a new post on top. */
	private void publish(int blogId, String title) throws Exception {
		// One feed item for blogId, with its description as entity-escaped HTML; the trailing
		// newline and tab keep the next item's indentation. For 106 the link ends in /blog/106 and
		// the image is new-106-s.jpg.
		String post = "<item><blogid>" + blogId + "</blogid><title>" + title + "</title><link>http://www.lorrolor.example/blog/"
				+ blogId + "</link><pubDate>Sat, 15 Mar 2014 12:00 GMT</pubDate><description>&lt;p&gt;" + title
				+ "&lt;/p&gt;</description><image>new-" + blogId + "-s.jpg</image><categoryid>7</categoryid></item>\n\t";
		// Splices the post in before the first <item>, so it becomes the newest entry and the
		// list's first row; the feed must hold at least one item.
		UnaryOperator<String> onTop = xml -> {
			int first = xml.indexOf("<item>");
			return xml.substring(0, first) + post + xml.substring(first);
		};
		// Each call stacks one more post on top of the same copy, so the refresh test sees six
		// posts and then seven.
		if (feed == null)
			feed = dataWith("localhost/backend/blogs.xml", onTop);
		else
			edit(feed, onTop);
	}

	@Test
	public void blogsTabListsThePostsAndStoresTheOwner() {
		ListView list = startBlogs();
		// Row 0 is the feature view with the blog title and large thumbnail; row 2 is an ordinary
		// post row with a date and a title.
		View feature = list.getChildAt(0), row = list.getChildAt(2);
		assertEquals("Lorrolor Daily", text(feature, R.id.blogTitle));
		assertEquals("Mar 10, 2014", text(row, R.id.dateTextView));
		assertEquals("New Episodes on the Podcast", text(row, R.id.titleTextView));
		// Downloaded from the URL the app is expected to load, then compared pixel by pixel once
		// the view has it.
		Bitmap large = download(IMAGES + "spring-fair.jpg");
		assertTrue(Harness.waitFor(() -> shows((ImageView) feature.findViewById(R.id.thumbImageView), large), 15000));
		// Loading the feed also stores these owner settings in the default preferences; the values
		// are the ones the default data is expected to yield.
		assertEquals("lorrolor-talk", prefs().getString("OWNER_BLOGTALK", null));
		assertEquals("http://www.music-host.example/podcast.rss", prefs().getString("OWNER_MUSICFEED", null));
		assertEquals("5550101", prefs().getString("OWNER_TEXT", null));
		assertEquals("Home Page", prefs().getString("OWNER_HOME_MENU_TEXT", null));
		assertEquals("0", prefs().getString("AdPublisherID", null));
	}

	/** A finger dragging down from the top of the layout. */
	private static void pull(View layout) {
		// All events share this down time, and their event times run from t to t + 300 ms.
		long t = SystemClock.uptimeMillis();
		// Drags down the horizontal middle from y 10 through twelve moves, 30, 50 and on to 250.
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 30; y <= 250; y += 20)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		// The finger lifts where the last move ended, 240 pixels below the start.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 250, 0));
	}

	@Test
	public void pullAndMenuRefreshDownloadAgain() throws Exception {
		ListView list = startBlogs();
		// Only MainActivity is started here, so index 0 is it.
		MainActivity main = (MainActivity) started.get(0).get();
		// The feed copy now holds six posts; the open list keeps showing five until something
		// downloads again.
		publish(106, "Summer Concert Announced");
		pull(page(main, 0).findViewById(R.id.ptr_layout));
		assertTrue(Harness.waitFor(() -> lists(list, 6, "Summer Concert Announced"), 15000));
		// A second edit of the same copy makes seven posts, so the menu refresh can be told apart
		// from the pull.
		publish(107, "Autumn Market Dates");
		// Calls the handler directly with an item carrying the refresh id, with no real menu
		// involved.
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		assertTrue(Harness.waitFor(() -> lists(list, 7, "Autumn Market Dates"), 15000));
	}

	@Test
	public void onlyANewerIdAtTheLatestIdUrlDownloadsTheFeed() throws Exception {
		// This version already ran and cached the feed, with the newest post's title since edited on the server
		Context app = RuntimeEnvironment.getApplication();
		// The cached feed differs from the served one by a single title, so the list shows which
		// source it came from.
		String cached = new String(Files.readAllBytes(Paths.get(FEED)), StandardCharsets.UTF_8).replace("Spring Fair Opens Saturday", "Spring Fair (cached)");
		// Written to the app's private files under the fragment's cache name, where the fragment
		// is expected to find it.
		try (OutputStream out = app.openFileOutput(BlogsFragment.cacheFilename, Context.MODE_PRIVATE)) {
			out.write(cached.getBytes(StandardCharsets.UTF_8));
		}
		// The installed versionCode is stored as a string under PREF_CURRENT_VERSION.
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		prefs().edit().putString("PREF_CURRENT_VERSION", String.valueOf(version)).commit();
		ListView list = (ListView) page(start(started, MainActivity.class, null), 0).findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> lists(list, 5, "Spring Fair (cached)"), 15000));
		// After a second of settling, the cached title must still be shown: with the served feed
		// unchanged, no download replaced it.
		Harness.settle(1000);
		assertTrue(lists(list, 5, "Spring Fair (cached)"));

		// The served feed gains a post, which the next start is expected to download in place of
		// the cache.
		publish(106, "Summer Concert Announced");
		// Ends the first MainActivity and removes its controller so leave() does not end it twice;
		// the new screen becomes index 0.
		started.remove(0).pause().stop().destroy();
		ListView again = (ListView) page(start(started, MainActivity.class, null), 0).findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> lists(again, 6, "Summer Concert Announced"), 15000));
	}

	@Test
	public void withTheStandInUnreachableAndNoCacheNetworkErrorShows() {
		// Offline before the first start, and a fresh run has no cache file, so the first load has
		// nothing to fall back on.
		Harness.offline();
		View page = page(start(started, MainActivity.class, null), 0);
		// The progress bar turning invisible marks the load as over, whether it failed or not.
		assertTrue(Harness.waitFor(() -> page.findViewById(R.id.listProgressBar).getVisibility() == View.INVISIBLE, 15000));
		boolean shown = false;
		// Scans every dialog shown so far; each one is cast to AlertDialog.
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown |= "Network Error".equals(shadowOf((AlertDialog) d).getTitle().toString());
		assertTrue(shown);
		assertTrue(page.findViewById(R.id.listView).isEnabled());
	}

	/** Opens the post at position of the blogs list: BlogActivity from the intent the list sends. */
	private BlogActivity openPost(int position) {
		ListView list = startBlogs();
		// Clicking position 2, with 2 as its id, reaches the list's click listener as a tap would;
		// Robolectric records the started intent without launching it.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(started.get(0).get()).getNextStartedActivity();
		assertEquals(BlogActivity.class.getName(), intent.getComponent().getClassName());
		// Starts BlogActivity with that intent and records it at index 1 of started.
		BlogActivity blog = start(started, BlogActivity.class, intent);
		// A pager width above zero means layout has run, so its pages exist before page() reads
		// them.
		assertTrue(Harness.waitFor(() -> blog.findViewById(R.id.pager).getWidth() > 0, 5000));
		return blog;
	}

	@Test
	public void tappingAPostOpensItsPage() {
		BlogActivity blog = openPost(2);
		View post = page(blog, 0);
		assertEquals("Lorrolor Daily", blog.getSupportActionBar().getTitle());
		assertEquals("New Episodes on the Podcast", text(post, R.id.titleTextView));
		assertEquals("Mon, March 10, 2014", text(post, R.id.dateTextView));
		// The post body is loaded as HTML data into the WebView, and the shadow keeps the last
		// such call.
		String html = shadowOf((WebView) post.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Two new episodes are out: listen on the <b>Music</b> tab.</p>"));
		// A dialog titled Tips is expected to appear when a post opens.
		assertEquals("Tips", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Bitmap large = download(IMAGES + "podcast.jpg");
		assertTrue(Harness.waitFor(() -> shows((ImageView) post.findViewById(R.id.logoImageView), large), 15000));
	}

	@Test
	public void swipingShowsTheNextPostWhichShareShares() {
		BlogActivity blog = openPost(2);
		swipeToTheNextPost(blog);
		View post = page(blog, 1);
		assertEquals("Photo Walk Along the River", text(post, R.id.titleTextView));
		// This post has no image: its frame is hidden
		assertEquals(View.GONE, ((View) post.findViewById(R.id.logoImageView).getParent()).getVisibility());
		// The shared link is that of post 102, the page swiped to, not the one first opened.
		assertEquals("http://www.lorrolor.example/blog/102", sharedBySms(blog));
	}

	/** A finger swiping the pager from right to left. */
	private static void swipeToTheNextPost(BlogActivity blog) {
		ViewPager pager = (ViewPager) blog.findViewById(R.id.pager);
		long t = SystemClock.uptimeMillis();
		// The finger starts at 90% of the width and moves left 10% every 20 ms for eight steps,
		// reaching 10%, then lifts there at 180 ms.
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Fails if the pager has not settled on the second page within five seconds.
		assertTrue(Harness.waitFor(() -> pager.getCurrentItem() == 1, 5000));
	}

	/** Share, then the SMS choice: the text the message would carry. */
	private static String sharedBySms(BlogActivity blog) {
		blog.onOptionsItemSelected(new ActionMenuItem(blog, 0, R.id.action_share, 0, 0, "Share"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle().toString());
		// Row 1 of the Share via list is the SMS choice, and the intent it starts carries the text
		// in the sms_body extra.
		shadowOf(dialog).clickOnItem(1);
		return shadowOf(blog).getNextStartedActivity().getStringExtra("sms_body");
	}

	/** Recreates the post screen, as a rotation does. */
	private BlogActivity recreatePost() {
		// Index 1 is the BlogActivity that openPost started; recreate rebuilds it from its saved
		// state, and get() then returns the new instance.
		BlogActivity blog = (BlogActivity) started.get(1).recreate().get();
		assertTrue(Harness.waitFor(() -> blog.findViewById(R.id.pager).getWidth() > 0, 5000));
		return blog;
	}

	@Test
	public void aRecreatedPostScreenShowsTheSamePost() {
		openPost(2);
		assertEquals("New Episodes on the Podcast", text(page(recreatePost(), 0), R.id.titleTextView));
	}

	@Test
	public void swipingAfterRecreationSharesTheShownPost() {
		openPost(2);
		BlogActivity blog = recreatePost();
		swipeToTheNextPost(blog);
		// After recreation the swipe must still change which post Share uses.
		assertEquals("http://www.lorrolor.example/blog/102", sharedBySms(blog));
	}

	@Test
	@Config(qualifiers = "de")
	public void rowsKeepTheirDateAndTitleOnAGermanDevice() {
		// Runs with the de qualifier; the title is fixed, but the date only has to be non-empty,
		// since its form can follow the locale.
		View row = startBlogs().getChildAt(2);
		assertEquals("New Episodes on the Podcast", text(row, R.id.titleTextView));
		assertFalse(text(row, R.id.dateTextView).isEmpty());
	}

	@Test
	public void aRefreshFailingAfterTheUserLeftIsDropped() throws Exception {
		startBlogs();
		// A loaded list comes first; the helper then refreshes offline, ends MainActivity before
		// the failure reaches the main thread, and asserts no dialog was shown.
		Steps.refreshOfflineThenLeave(started);
	}

	@Test
	public void tappingTheImageOpensTheLargePhoto() {
		BlogActivity blog = openPost(2);
		page(blog, 0).findViewById(R.id.logoImageView).performClick();
		Intent intent = shadowOf(blog).getNextStartedActivity();
		assertEquals(BlogPhotoActivity.class.getName(), intent.getComponent().getClassName());
		BlogPhotoActivity photo = start(started, BlogPhotoActivity.class, intent);
		// The photo screen's first content view is a group whose first child is the image.
		ViewGroup screen = (ViewGroup) ((ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
		ImageView image = (ImageView) screen.getChildAt(0);
		Bitmap large = download(IMAGES + "podcast.jpg");
		assertTrue(Harness.waitFor(() -> shows(image, large), 15000));
		// The large and small images must differ, or showing the small one would pass the check
		// above as well.
		assertFalse(large.sameAs(download(IMAGES + "podcast-s.jpg")));
	}
}
