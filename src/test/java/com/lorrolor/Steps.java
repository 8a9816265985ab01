package com.lorrolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.lorrolor.music.MediaPlayerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Harness;

/** The steps several test classes take: start the main screen, pick a tab, read views, serve edited data, back out. */
public class Steps {

	/** The copy of the stand-in's data being served, if any. */
	private static Path copy;

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Starts MainActivity and waits until the blogs feed has stored the owner's setting key (it stores
	 * them all at once); if it never does, the screen is ended before the failure.
	 */
	public static ActivityController<MainActivity> launch(String key, long ms) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		boolean stored = Harness.waitFor(() -> !prefs().getString(key, "").isEmpty(), ms);
		if (!stored)
			c.pause().stop().destroy();
		assertTrue(stored);
		return c;
	}

	/** Launches MainActivity, waits for the owner's feed and selects the tab at index. */
	public static ActivityController<MainActivity> openTab(int index) {
		ActivityController<MainActivity> c = launch("OWNER_SITE", 30000);
		ActionBar bar = c.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		return c;
	}

	/** The view of the pager's page i. */
	public static View page(FragmentActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	/** Taps the tab and returns its fragment's view. */
	public static View tab(MainActivity main, String type) {
		ActionBar bar = main.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (type.equals(bar.getTabAt(i).getText())) {
				bar.selectTab(bar.getTabAt(i));
				shadowOf(Looper.getMainLooper()).idle();
				return page(main, i);
			}
		}
		throw new AssertionError("no tab " + type);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static boolean playing() {
		return MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
	}

	public static Bitmap download(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static boolean shows(ImageView v, Bitmap image) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(image);
	}

	/** Starts cls from intent and notes it in started, for leave(). */
	public static <T extends Activity> T start(List<ActivityController<? extends Activity>> started, Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Lets the last answers arrive, then backs out as a user does, last started first, so the static fragments are free for the next start. */
	public static void leave(List<? extends ActivityController<?>> started) {
		Harness.settle(300);
		for (int i = started.size() - 1; i >= 0; i--)
			end(started.get(i));
	}

	/** Ends the screens in this order (null: never started) as the system would, so the tabs' static fragments are free for the next one. */
	public static void end(ActivityController<?>... screens) {
		for (ActivityController<?> c : screens)
			if (c != null)
				c.pause().stop().destroy();
	}

	/**
	 * Waits until the app's background tasks are done, then leaves as a user who backs out does, so
	 * the static fragments are free for the next start.
	 */
	public static void backOut(ActivityController<?> c) {
		Object tasks = AsyncTask.SERIAL_EXECUTOR;
		assertTrue(Harness.waitFor(() -> {
			synchronized (tasks) {
				return ReflectionHelpers.getField(tasks, "mActive") == null && shadowOf(Looper.getMainLooper()).isIdle();
			}
		}, 30000));
		c.pause().stop().destroy();
	}

	/**
	 * Refreshes the first started screen while the stand-in is out of reach and ends it before the
	 * failed download's answer reaches the main thread, which then shows no dialog.
	 */
	public static void refreshOfflineThenLeave(List<? extends ActivityController<?>> started) throws InterruptedException {
		MainActivity main = (MainActivity) started.get(0).get();
		Harness.offline();
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, R.id.action_refresh, 0, 0, "Refresh"));
		Thread.sleep(1500); // the download fails; its answer waits for the main looper
		started.remove(0).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	/** Waits until the background tasks queued so far are done and their results delivered. */
	public static void awaitTasks() {
		FutureTask<Void> mark = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(mark);
		assertTrue(Harness.waitFor(mark::isDone, 30000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves a copy of the stand-in's data (files with their times), which the test may change, until dropData(); returns its folder. */
	public static Path copyData() throws IOException {
		Path from = Paths.get("stubs/data");
		copy = Files.createTempDirectory("stubs-data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		System.setProperty("stubs.data", copy.toString());
		return copy;
	}

	/** Serves a copy of the stand-in's data with one file edited; returns that file. */
	public static Path dataWith(String file, UnaryOperator<String> edit) throws IOException {
		Path f = copyData().resolve(file);
		edit(f, edit);
		return f;
	}

	public static void edit(Path file, UnaryOperator<String> edit) throws IOException {
		Files.write(file, edit.apply(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
	}

	/** Serves the stand-in's own data again and deletes the copy. */
	public static void dropData() throws IOException {
		System.clearProperty("stubs.data");
		if (copy == null)
			return;
		try (Stream<Path> files = Files.walk(copy)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		copy = null;
	}
}
