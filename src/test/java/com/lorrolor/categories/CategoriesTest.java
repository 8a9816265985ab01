package com.lorrolor.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;

import java.io.InputStream;
import java.net.URL;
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
import org.robolectric.annotation.GraphicsMode;

import stubs.Harness;

/** The second owner's configuration: the categories tab, a category's posts and the blogs2 tab (category 8, "Events"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoriesTest {
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@Before
	public void setUp() {
		Harness.setUp();
	}

	/** Lets the last answers arrive, then backs out as a user does, so the static fragments are free for the next start. */
	@After
	public void tearDown() {
		Harness.settle(300);
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).pause().stop().destroy();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** The view of the pager's page i. */
	private static View page(FragmentActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list or grid shows, laid out, exactly these titles. */
	private static boolean shows(AbsListView list, String... titles) {
		if (list.getAdapter() == null || list.getAdapter().getCount() != titles.length || list.getChildCount() != titles.length)
			return false;
		for (int i = 0; i < titles.length; i++)
			if (!titles[i].equals(text(list.getChildAt(i), R.id.titleTextView)))
				return false;
		return true;
	}

	private static boolean shows(ImageView v, String url) {
		Drawable d = v.getDrawable();
		if (!(d instanceof BitmapDrawable))
			return false;
		try (InputStream in = new URL(url).openStream()) {
			return ((BitmapDrawable) d).getBitmap().sameAs(BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void categoriesTabShowsTheGridAndATapListsTheCategorysPosts() {
		MainActivity main = start(MainActivity.class, null);
		AbsListView grid = (AbsListView) page(main, 0).findViewById(R.id.gridView);
		assertTrue(Harness.waitFor(() -> shows(grid, "News", "Events"), 15000));
		// Each category's picture is its first post's
		assertTrue(Harness.waitFor(() -> shows((ImageView) grid.getChildAt(0).findViewById(R.id.thumbImageView),
				"http://www.photo-host.example/images/spring-fair-s.jpg"), 15000));
		assertTrue(Harness.waitFor(() -> shows((ImageView) grid.getChildAt(1).findViewById(R.id.thumbImageView),
				"http://www.photo-host.example/images/open-mic-s.jpg"), 15000));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BlogsActivity.class.getName(), intent.getComponent().getClassName());
		BlogsActivity blogs = start(BlogsActivity.class, intent);
		AbsListView list = (AbsListView) blogs.findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Open Mic Night at the Studio", "Photo Walk Along the River"), 15000));
		assertEquals("Events", blogs.getSupportActionBar().getTitle());
		assertEquals("Events", text(list.getChildAt(0), R.id.blogTitle));
	}

	@Test
	public void blogs2TabListsItsCategorysPostsTitledTabBlogs2() {
		MainActivity main = start(MainActivity.class, null);
		main.getSupportActionBar().getTabAt(1).select();
		AbsListView list = (AbsListView) page(main, 1).findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Open Mic Night at the Studio", "Photo Walk Along the River"), 15000));
		assertEquals("Events", main.getSupportActionBar().getTitle());
	}
}
