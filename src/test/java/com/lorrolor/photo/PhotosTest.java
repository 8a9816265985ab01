/*
 * Checks the Photos tab, tab 1, in the launch named OWNER_INSTAGRAM. The album list is built from
 * the backend albums feed plus an Instagram row, and cache and refresh-check rules decide when
 * albums are downloaded again. It also checks the photos header, and, from an album row, the
 * PhotoAlbumActivity grid and the PhotoPageActivity pager with swipe, tap, zoom, pan and share.
 * Each test works on its own copy of the served data and changes it through edit or Files.write.
 * Images are identified by the pixel colourOf gives their host and path; drag, tap and doubleTap
 * build gestures from MotionEvents, and drawUntil draws frames so scrolling can finish.
 */
package com.lorrolor.photo;

import static com.lorrolor.Steps.copyData;
import static com.lorrolor.Steps.dropData;
import static com.lorrolor.Steps.edit;
import static com.lorrolor.Steps.end;
import static com.lorrolor.Steps.launch;
import static com.lorrolor.Steps.prefs;
import static com.lorrolor.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.Harness;

/** The Photos tab of the main screen, the album grid and the photo pager, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class PhotosTest {

	/**
	 * Root of this test's copy of the data; files under it, such as
	 * localhost/backend/albums/7.xml, are what the tab shows after a download.
	 */
	private Path data;
	/**
	 * Ended by tearDown; a test that ends it early sets it to null.
	 */
	private ActivityController<MainActivity> controller;

	/** Each test gets its own copy of the stand-in's data, so it may change it. */
	@Before
	public void setUp() throws Exception {
		data = copyData();
		Harness.setUp();
	}

	/** The user leaves the main screen, as before the app is started again. */
	@After
	public void tearDown() throws Exception {
		end(controller);
		dropData();
	}

	/** Starts the main screen, lets the blogs tab read the feed, then selects the Photos tab. */
	private PhotoGalleryFragment openPhotosTab() {
		// Fifteen seconds are allowed for the blogs tab to read the owner feed before the Photos
		// tab is selected.
		controller = launch("OWNER_INSTAGRAM", 15000);
		MainActivity main = controller.get();
		main.getSupportActionBar().getTabAt(1).select();
		// FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
		// position, so position 1 finds the Photos fragment.
		return (PhotoGalleryFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	private static boolean shows(ListView list, String... titles) {
		// The adapter must be set, so a list with no adapter is never taken as showing zero
		// titles; then laid-out rows are counted and their titles compared in order.
		if (list.getAdapter() == null || list.getChildCount() != titles.length)
			return false;
		for (int i = 0; i < titles.length; i++)
			if (!titles[i].equals(text(list.getChildAt(i), R.id.titleTextView)))
				return false;
		return true;
	}

	/** The colour of the stand-in's generated image for this host and path. */
	private static int colourOf(String hostAndPath) {
		// Alpha is forced to opaque and the low 24 bits of the string's hash become the RGB value;
		// for example, a hash of 0x12345678 gives 0xFF345678.
		return 0xFF000000 | (hostAndPath.hashCode() & 0xFFFFFF);
	}

	private static Bitmap bitmap(ImageView v) {
		// Null when there is no drawable or the drawable is of another type, such as a
		// placeholder, so a non-null result means a downloaded bitmap was set.
		return (v.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	@Test
	public void galleryListsTheAlbumsAndRefreshDownloadsAgain() throws Exception {
		PhotoGalleryFragment gallery = openPhotosTab();
		ListView list = gallery.getView().findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Spring Fair", "River Walk", "Instagram"), 15000));
		assertEquals("Photos from the spring fair", text(list.getChildAt(0), R.id.descTextView));
		assertEquals("Our Sunday photo walk", text(list.getChildAt(1), R.id.descTextView));
		assertEquals("Photos from @lorrolorgram", text(list.getChildAt(2), R.id.descTextView));
		// Each row shows its album's default photo: the thumbnail for feed albums, the first photo for Instagram
		String[] thumbs = { "www.photo-host.example/images/albums/21/fair-stage-s.jpg",
				"www.photo-host.example/images/albums/20/river-bridge-s.jpg", "images.instagram-host.example/lorrolorgram/sunset.jpg" };
		for (int i = 0; i < thumbs.length; i++) {
			ImageView thumb = list.getChildAt(i).findViewById(R.id.thumbImageView);
			assertTrue(Harness.waitFor(() -> bitmap(thumb) != null, 10000));
			// The URL serves as the assertion message, naming the row whose pixel differs.
			assertEquals(thumbs[i], colourOf(thumbs[i]), bitmap(thumb).getPixel(1, 1));
		}

		// The backend gets a new album; Refresh downloads the feed again
		edit(data.resolve("localhost/backend/albums/7.xml"), feed -> feed.replace("</GALLERY>", "<ALBUM albumid=\"22\" albumname=\"Harbour Lights\" description=\"Boats at night\""
				+ " datetime=\"20140320\" defaultpictureid=\"221\"><PIC dir=\"albums/22/\" pictureid=\"221\" url=\"lights.jpg\""
				+ " datetime=\"20140320200000\">Lights</PIC></ALBUM></GALLERY>"));
		controller.get().onOptionsItemSelected(new ActionMenuItem(controller.get(), 0, R.id.action_refresh, 0, 0, "Refresh"));
		// The new album, dated 20140320, must come first, ahead of the albums already shown.
		assertTrue(Harness.waitFor(() -> shows(list, "Harbour Lights", "Spring Fair", "River Walk", "Instagram"), 15000));
	}

	@Test
	public void networkErrorWhenTheBackendIsUnreachableAndNothingIsCached() {
		Harness.offline();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The other tabs report their own failures at start
		Harness.settle(3000);
		// Counted after the other tabs' dialogs have appeared, so only a dialog raised by
		// selecting the Photos tab can end the wait.
		int shown = ShadowDialog.getShownDialogs().size();
		controller.get().getSupportActionBar().getTabAt(1).select();
		assertTrue(Harness.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 15000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Failed to connect to network. Please try again later.", shadowOf(dialog).getMessage().toString());
	}

	/** Caches one album from a download made after the backend's data last changed; returns the backend's albums file. */
	private Path cacheAlbums() throws Exception {
		Path albums = data.resolve("localhost/backend/albums/7.xml");
		// Parsed with the same pattern and US locale as the lastUpdate string, which puts the
		// backend file at noon on 3/15/2014.
		long changed = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US).parse("3/15/2014 12:00:00 PM").getTime();
		Files.setLastModifiedTime(albums, FileTime.fromMillis(changed));
		// Exactly one day later than the file time: noon on 3/16 against noon on 3/15.
		prefs().edit().putString("lastUpdate", "3/16/2014 12:00:00 PM").commit();
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("gallery.xml", Context.MODE_PRIVATE)) {
			// Cached Album matches no served album name, so a row showing it proves the list was
			// read from this file.
			out.write(("<GALLERY><ALBUM albumid=\"9\" albumname=\"Cached Album\" description=\"From before\" datetime=\"20140101\""
					+ " defaultpictureid=\"91\"><PIC dir=\"albums/9/\" pictureid=\"91\" url=\"old.jpg\" datetime=\"1\">Old</PIC></ALBUM></GALLERY>")
					.getBytes(StandardCharsets.UTF_8));
		}
		return albums;
	}

	@Test
	public void selectingTheTabDownloadsOnlyWhenTheRefreshCheckAnswersOne() throws Exception {
		Path albums = cacheAlbums();
		// An empty Instagram cache still gives an Instagram row, as the expected titles below
		// show; the next test, with no such file, expects no Instagram row.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("instagram_gallery.xml", Context.MODE_PRIVATE)) {
			out.write("<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8));
		}
		PhotoGalleryFragment gallery = openPhotosTab();
		ListView list = gallery.getView().findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Cached Album", "Instagram"), 15000));
		// "0": nothing changed since, so nothing is downloaded
		Harness.settle(2000);
		assertTrue(shows(list, "Cached Album", "Instagram"));

		// The data changes; selecting the tab again asks again, gets "1" and downloads
		Files.setLastModifiedTime(albums, FileTime.fromMillis(System.currentTimeMillis()));
		// Going to tab 0 and back makes the tab run its check again.
		controller.get().getSupportActionBar().getTabAt(0).select();
		controller.get().getSupportActionBar().getTabAt(1).select();
		assertTrue(Harness.waitFor(() -> shows(list, "Spring Fair", "River Walk", "Instagram"), 15000));
	}

	@Test
	public void cachedAlbumsShowWithoutAnInstagramCache() throws Exception {
		// No Instagram album was ever cached; the check answers "0", so only the cache can fill the list
		cacheAlbums();
		ListView list = openPhotosTab().getView().findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Cached Album"), 15000));
	}

	@Test
	public void anEmptyFeedShowsTheNoPhotosRowWhichOpensNothing() throws Exception {
		// With both sources empty, the list must hold a single row that is itself a TextView
		// carrying the no_photos string.
		Files.write(data.resolve("localhost/backend/albums/7.xml"), "<GALLERY></GALLERY>".getBytes(StandardCharsets.UTF_8));
		Files.write(data.resolve("localhost/backend/instagram/lorrolorgram.xml"), "<rss><channel></channel></rss>".getBytes(StandardCharsets.UTF_8));
		ListView list = openPhotosTab().getView().findViewById(R.id.listView);
		String none = RuntimeEnvironment.getApplication().getString(R.string.no_photos);
		assertTrue(Harness.waitFor(() -> list.getChildCount() == 1 && none.equals(((TextView) list.getChildAt(0)).getText().toString()), 15000));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Tapping that row must start no activity.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void albumsArrivingAfterTheUserLeftAreDropped() {
		ListView list = openPhotosTab().getView().findViewById(R.id.listView);
		assertTrue(Harness.waitFor(() -> shows(list, "Spring Fair", "River Walk", "Instagram"), 15000));
		// Refresh, then leave before the download ends
		List<Runnable> downloads = new ArrayList<>();
		// While this executor is set, AsyncTasks are collected instead of run, so the refresh's
		// download is held until after the screen has ended.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		controller.get().onOptionsItemSelected(new ActionMenuItem(controller.get(), 0, R.id.action_refresh, 0, 0, "Refresh"));
		// Reset at once so that later AsyncTasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		end(controller);
		// Cleared so that tearDown does not end the same controller a second time.
		controller = null;
		downloads.forEach(Runnable::run);
		// Running the held downloads and idling the main looper delivers their results to the
		// ended screen; the test passes if that raises nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewerPhotosHeaderInTheFeedIsDownloadedAndApplied() throws Exception {
		PhotoGalleryFragment gallery = openPhotosTab();
		ImageView logo = gallery.getView().findViewById(R.id.logoImageView);
		File header = RuntimeEnvironment.getApplication().getFileStreamPath("photos_header.jpg");
		String first = "www.media-host.example/images/photos-header.jpg";
		// Waits for both the shown bitmap and the saved file, because the header is written to
		// photos_header.jpg in the app's files as well as displayed.
		assertTrue(Harness.waitFor(() -> bitmap(logo) != null && header.length() > 0, 15000));
		assertEquals(colourOf(first), bitmap(logo).getPixel(1, 1));

		// The same date again, its image saved: nothing is downloaded
		byte[] kept = "kept".getBytes(StandardCharsets.UTF_8);
		// Overwriting the saved header with known bytes lets the test see whether a later pass
		// downloads it again.
		Files.write(header.toPath(), kept);
		controller.get().getSupportActionBar().getTabAt(0).select();
		controller.get().getSupportActionBar().getTabAt(1).select();
		Harness.settle(2000);
		// The bytes are unchanged after the tab is selected again and 2 seconds have passed, so
		// the same lastupdate date caused no download.
		assertArrayEquals(kept, Files.readAllBytes(header.toPath()));

		// The feed names a newer header; a pull on the list reads the feed and applies it
		edit(data.resolve("localhost/backend/blogs.xml"), xml -> xml.replace("<photosheader lastupdate=\"3/14/2014 9:26:53 PM\">http://www.media-host.example/images/photos-header.jpg",
				"<photosheader lastupdate=\"3/20/2014 8:00:00 AM\">http://www.media-host.example/images/photos-header-2.jpg"));
		View ptr = gallery.getView().findViewById(R.id.ptr_layout);
		// A downward drag from y 10 to y 300 on the pull-to-refresh layout is the pull that reads
		// the feed again.
		drag(ptr, 100, 10, 100, 300);
		String second = "www.media-host.example/images/photos-header-2.jpg";
		// The wait needs the second URL's colour, so an image that still shows the first header
		// does not pass.
		assertTrue(Harness.waitFor(() -> header.length() > 0 && bitmap(logo) != null && bitmap(logo).getPixel(1, 1) == colourOf(second), 15000));
	}

	/** From the Photos tab: taps album row, then its thumbnail at photo; returns the pager screen. */
	private PhotoPageActivity openPhoto(int row, int photo, String albumName, String... thumbs) {
		ListView photos = openPhotosTab().getView().findViewById(R.id.listView);
		MainActivity main = controller.get();
		// Three rows: two feed albums and the Instagram album.
		assertTrue(Harness.waitFor(() -> photos.getChildCount() == 3, 15000));
		photos.performItemClick(photos.getChildAt(row), row, row);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoAlbumActivity.class.getName(), intent.getComponent().getClassName());

		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, intent).setup().get();
		assertEquals(albumName, album.getSupportActionBar().getTitle().toString());
		GridView grid = (GridView) album.findViewById(R.id.gridView);
		// The grid must lay out exactly one child per expected thumbnail; each is then checked by
		// colour, in the given order.
		assertTrue(Harness.waitFor(() -> grid.getChildCount() == thumbs.length, 10000));
		for (int i = 0; i < thumbs.length; i++) {
			ImageView thumb = grid.getChildAt(i).findViewById(R.id.imageView);
			assertTrue(Harness.waitFor(() -> bitmap(thumb) != null, 10000));
			assertEquals(thumbs[i], colourOf(thumbs[i]), bitmap(thumb).getPixel(1, 1));
		}
		// The tapped position becomes the pager's starting item.
		grid.performItemClick(grid.getChildAt(photo), photo, photo);
		intent = shadowOf(album).getNextStartedActivity();
		assertEquals(PhotoPageActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoPageActivity.class, intent).setup().get();
	}

	private static String title(PhotoPageActivity page) {
		return page.getSupportActionBar().getTitle().toString();
	}

	/** The photo view on the pager's current page. */
	private static TouchImageView photoView(PhotoPageActivity page) {
		// Each caption view's id is its photo index plus 1234, and the first child of its parent
		// is the TouchImageView, so the current index from FeedAccount leads to the current page's
		// photo.
		View caption = page.findViewById(FeedAccount.getInstance().getCurrentPhotoIndex() + 1234);
		return (TouchImageView) ((ViewGroup) caption.getParent()).getChildAt(0);
	}

	@Test
	public void anAlbumOpensItsGridAndThePagerSwipesTogglesAndShares() {
		String dir = "www.photo-host.example/images/albums/21/";
		PhotoPageActivity page = openPhoto(0, 1, "Spring Fair", dir + "fair-booth-s.jpg", dir + "fair-food-s.jpg",
				dir + "fair-stage-s.jpg", dir + "fair-gate-s.jpg");
		ExtendedViewPager pager = (ExtendedViewPager) page.findViewById(R.id.pagerView);
		// Photo 1 was tapped, so the pager starts at item 1, and the title counts from one: "2 of
		// 4".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 of 4", title(page));
		assertEquals("Lunch at the food stalls", ((TextView) page.findViewById(1 + 1234)).getText().toString());

		// A swipe to the left shows the next photo
		drag(pager, 280, 160, 40, 160);
		// The drag moved 240 px to the left; Robolectric draws no frames, so drawUntil keeps
		// drawing until the pager settles on item 2 and the title follows.
		assertTrue(drawUntil(page, () -> pager.getCurrentItem() == 2 && title(page).equals("3 of 4")));
		TouchImageView photo = photoView(page);
		assertTrue(Harness.waitFor(() -> bitmap(photo) != null, 10000));
		// The pager must show the full image, fair-stage.jpg, not the -s thumbnail the grid used.
		assertEquals(colourOf(dir + "fair-stage.jpg"), bitmap(photo).getPixel(1, 1));

		// A tap hides the bars and captions, another shows them again
		tap(pager, 160, 160);
		assertFalse(page.getSupportActionBar().isShowing());
		assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Ids 1235 to 1237 are the captions of photos 1 to 3, the pages the test expects to exist
		// around item 2.
		for (int id = 1 + 1234; id <= 3 + 1234; id++)
			assertEquals(View.INVISIBLE, page.findViewById(id).getVisibility());
		tap(pager, 160, 160);
		assertTrue(page.getSupportActionBar().isShowing());
		assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		for (int id = 1 + 1234; id <= 3 + 1234; id++)
			assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());

		// Share offers the current photo: by email it goes with its caption and picture
		page.onOptionsItemSelected(new ActionMenuItem(page, 0, R.id.shareButton, 0, 0, "Share"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share via", shadowOf(dialog).getTitle().toString());
		// Item 0 of the share dialog is taken as email; the started activity is a chooser whose
		// EXTRA_INTENT carries the email intent.
		shadowOf(dialog).clickOnItem(0);
		assertTrue(Harness.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
		Intent email = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Music on the main stage", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The attachment must be the full photo of the current page, fair-stage.jpg.
		assertTrue(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/fair-stage.jpg"));
	}

	@Test
	public void aZoomedPhotoPansInsteadOfTurningThePage() {
		String dir = "www.photo-host.example/images/albums/20/";
		PhotoPageActivity page = openPhoto(1, 0, "River Walk", dir + "river-group-s.jpg", dir + "river-boats-s.jpg", dir + "river-bridge-s.jpg");
		ExtendedViewPager pager = (ExtendedViewPager) page.findViewById(R.id.pagerView);
		TouchImageView photo = photoView(page);
		assertTrue(Harness.waitFor(() -> bitmap(photo) != null, 10000));

		// A double tap zooms in; a drag to the left then pans the photo and the page stays
		float fitted = values(photo)[Matrix.MSCALE_X];
		doubleTap(pager, 160, 200);
		float[] before = values(photo);
		assertTrue(before[Matrix.MSCALE_X] > fitted);
		drag(pager, 200, 200, 120, 200);
		Harness.settle(500);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1 of 3", title(page));
		// The drag went from x 200 to x 120, that is 80 px left, so the zoomed photo's MTRANS_X
		// must drop by 80, within 1 px, while the pager stays on item 0.
		assertEquals(before[Matrix.MTRANS_X] - 80, values(photo)[Matrix.MTRANS_X], 1);

		// Back at its fitted size, the same drag turns the page
		doubleTap(pager, 160, 200);
		// The second double tap must bring the scale back to the fitted value, within 0.01; only
		// then may the wider 240 px drag turn to item 1.
		assertEquals(fitted, values(photo)[Matrix.MSCALE_X], 0.01);
		drag(pager, 280, 200, 40, 200);
		assertTrue(drawUntil(page, () -> pager.getCurrentItem() == 1 && title(page).equals("2 of 3")));
	}

	@Test
	public void aLaterAlbumScreenFillsItsGridFromItself() {
		String dir = "www.photo-host.example/images/albums/20/";
		openPhoto(1, 0, "River Walk", dir + "river-group-s.jpg", dir + "river-boats-s.jpg", dir + "river-bridge-s.jpg");
		// No intent is given; the grid must still show the three River Walk photos chosen through
		// the earlier screens, and each row must be inflated with this new activity as its
		// context.
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class).setup().get();
		GridView grid = (GridView) album.findViewById(R.id.gridView);
		assertTrue(Harness.waitFor(() -> grid.getChildCount() == 3, 10000));
		assertSame(album, grid.getChildAt(0).getContext());
	}

	@Test
	public void eachPhotoPageHidesOnlyItsOwnSpinner() {
		String dir = "www.photo-host.example/images/albums/20/";
		// Photo 1 of three, so the pager has a neighbour on each side.
		PhotoPageActivity first = openPhoto(1, 1, "River Walk", dir + "river-group-s.jpg", dir + "river-boats-s.jpg", dir + "river-bridge-s.jpg");
		// The photo is opened again; the neighbours' photos arrive before its own
		List<Runnable> downloads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		PhotoPageActivity page = Robolectric.buildActivity(PhotoPageActivity.class, first.getIntent()).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Opening at item 1 queues three downloads; the test expects the first to be the current
		// page's photo and the other two to be its neighbours'.
		assertEquals(3, downloads.size());
		downloads.subList(1, 3).forEach(Runnable::run);
		// Idling delivers the neighbours' results on the main thread; after that the current page
		// must still show no bitmap and a visible spinner.
		shadowOf(Looper.getMainLooper()).idle();
		View spinner = ((ViewGroup) photoView(page).getParent()).findViewById(R.id.progressBar);
		assertNull(bitmap(photoView(page)));
		assertEquals(View.VISIBLE, spinner.getVisibility());
		downloads.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the current page's own download may hide its spinner.
		assertEquals(View.INVISIBLE, spinner.getVisibility());
	}

	private static float[] values(ImageView v) {
		// A 3×3 matrix stored row by row, so Matrix.MSCALE_X and Matrix.MTRANS_X index into it.
		float[] values = new float[9];
		v.getImageMatrix().getValues(values);
		return values;
	}

	/** Lets the screen draw frames, as a display does, until cond holds (Robolectric draws none itself). */
	private static boolean drawUntil(Activity a, BooleanSupplier cond) {
		View root = a.getWindow().getDecorView();
		// The canvas matches the size of the decor view; drawing the whole view tree on each poll
		// runs the drawing that moves scrolling forward.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		return Harness.waitFor(() -> {
			root.draw(canvas);
			return cond.getAsBoolean();
		}, 5000);
	}

	/** A finger drag across v from (x0, y0) to (x1, y1) in ten steps. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share down time t, the moves are 10 ms apart and the up comes at t + 110, so
		// each page swipe above covers 240 px in 100 ms; the final idle runs the work the gesture
		// posted.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A single tap on v, confirmed once the double-tap time has passed. */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 500 ms is longer than the platform's default double-tap timeout of 300 ms, so the single
		// tap is confirmed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The second down comes 100 ms after the first and 50 ms after the first up, inside the
		// double-tap window.
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
