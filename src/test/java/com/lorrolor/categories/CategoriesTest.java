/*
 * Drives the categories configuration through Robolectric: the first page of MainActivity shows a
 * grid of categories, and a tap on one must request BlogsActivity. That screen is then started
 * from the recorded intent and must list the category's posts. Every activity a test starts goes
 * through start with the shared started list, and tearDown hands that same list to leave. So every
 * activity a test started reaches leave, even when the test failed midway. The second tab holds a
 * posts list for one category and is checked for the same titles.
 */
package com.lorrolor.categories;

import static com.lorrolor.Steps.download;
import static com.lorrolor.Steps.leave;
import static com.lorrolor.Steps.page;
import static com.lorrolor.Steps.start;
import static com.lorrolor.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Steps;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Harness;

/** The second owner's configuration: the categories tab, a category's posts and the blogs2 tab (category 8, "Events"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesTest {
	/**
	 * Controllers in the order they were started; the recreate test reads index 1 as the
	 * BlogsActivity controller because it starts MainActivity first.
	 */
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		leave(started);
	}

	/** The list or grid shows, laid out, exactly these titles. */
	private static boolean shows(AbsListView list, String... titles) {
		// Both the adapter count and the laid-out child count must match, so the check fails while
		// rows exist in the adapter but are not yet laid out, and also when extra rows exist; with
		// no titles it needs an adapter that is set and empty.
		if (list.getAdapter() == null || list.getAdapter().getCount() != titles.length || list.getChildCount() != titles.length)
			return false;
		// Titles are compared in row order, so the right set in the wrong order fails.
		for (int i = 0; i < titles.length; i++)
			if (!titles[i].equals(text(list.getChildAt(i), R.id.titleTextView)))
				return false;
		return true;
	}

	@Test
	public void categoriesTabShowsTheGridAndATapListsTheCategorysPosts() {
		MainActivity main = start(started, MainActivity.class, null);
		AbsListView grid = (AbsListView) page(main, 0).findViewById(R.id.gridView);
		assertTrue(Harness.waitFor(() -> shows(grid, "News", "Events"), 15000));
		// Each category's picture is its first post's
		Bitmap fair = download("http://www.photo-host.example/images/spring-fair-s.jpg");
		// Row 0 is News and row 1 is Events, so the spring fair picture belongs to News and the
		// open mic picture to Events; each gets its own wait because the images arrive after the
		// titles.
		assertTrue(Harness.waitFor(() -> Steps.shows((ImageView) grid.getChildAt(0).findViewById(R.id.thumbImageView), fair), 15000));
		Bitmap mic = download("http://www.photo-host.example/images/open-mic-s.jpg");
		assertTrue(Harness.waitFor(() -> Steps.shows((ImageView) grid.getChildAt(1).findViewById(R.id.thumbImageView), mic), 15000));

		// Position 1 and id 1 pick the Events row; Robolectric only records the started intent, so
		// the test reads it and starts BlogsActivity itself.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogsActivity.class.getName(), intent.getComponent().getClassName());
		BlogsActivity blogs = start(started, BlogsActivity.class, intent);
		AbsListView list = (AbsListView) blogs.findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Open Mic Night at the Studio", "Photo Walk Along the River"), 15000));
		// The category name must appear both as the action bar title and in the first row's
		// blogTitle view.
		assertEquals("Events", blogs.getSupportActionBar().getTitle());
		assertEquals("Events", text(list.getChildAt(0), R.id.blogTitle));
	}

	@Test
	public void aRecreatedCategoryScreenStillListsItsPosts() {
		MainActivity main = start(started, MainActivity.class, null);
		AbsListView grid = (AbsListView) page(main, 0).findViewById(R.id.gridView);
		assertTrue(Harness.waitFor(() -> shows(grid, "News", "Events"), 15000));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		start(started, BlogsActivity.class, shadowOf(main).getNextStartedActivity());
		// recreate rebuilds the activity as a configuration change would, so the list must come
		// back on the new instance and not only on the first one.
		BlogsActivity blogs = (BlogsActivity) started.get(1).recreate().get();
		AbsListView list = (AbsListView) blogs.findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Open Mic Night at the Studio", "Photo Walk Along the River"), 15000));
		assertEquals("Events", text(list.getChildAt(0), R.id.blogTitle));
	}

	@Test
	public void aRefreshFailingAfterTheUserLeftIsDropped() throws Exception {
		MainActivity main = start(started, MainActivity.class, null);
		AbsListView grid = (AbsListView) page(main, 0).findViewById(R.id.gridView);
		assertTrue(Harness.waitFor(() -> shows(grid, "News", "Events"), 15000));
		// Refreshing with the network off and then leaving is done by Steps; this test has no
		// assertion of its own after it.
		Steps.refreshOfflineThenLeave(started);
	}

	@Test
	public void blogs2TabListsItsCategorysPostsTitledTabBlogs2() {
		MainActivity main = start(started, MainActivity.class, null);
		// Tab 1 is the blogs2 page; its list must show the same two Events posts and set the
		// action bar title to the category name.
		main.getSupportActionBar().getTabAt(1).select();
		AbsListView list = (AbsListView) page(main, 1).findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Open Mic Night at the Studio", "Photo Walk Along the River"), 15000));
		assertEquals("Events", main.getSupportActionBar().getTitle());
	}
}
