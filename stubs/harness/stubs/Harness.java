package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpHost;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.soundcloud.api.Env;
import com.sun.net.httpserver.HttpServer;

/**
 * The host's part of every test and of the start class: the stand-in server, the proxy settings
 * that carry the app's outside requests to it, SoundCloud's hosts pointed at it, media the
 * MediaPlayer can prepare and play, mounted external storage and the manifest's permissions
 * granted as a device's user would.
 */
public class Harness {

	/**
	 * The running server is kept in the system properties, which every Robolectric sandbox shares,
	 * so there is one per JVM.
	 */
	private static final String SERVER = "stubs.server";
	private static final long STEP = 25;

	/**
	 * Call in each test's @Before, after Robolectric made the application.
	 */
	public static void setUp() {
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void start() throws Exception {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(SERVER) == null)
				System.getProperties().put(SERVER, StubServer.start());
		}
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.PORT));
		HttpHost local = new HttpHost("localhost", StubServer.PORT, "http");
		for (String name : new String[] { "resourceHost", "sslResourceHost", "authResourceHost", "sslAuthResourceHost" }) {
			Field field = Env.class.getField(name);
			field.setAccessible(true);
			field.set(Env.LIVE, local);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null)
			shadowOf(app).grantPermissions(permissions);
	}

	/**
	 * Lets background threads run and the main looper keep up, its clock moving with real time,
	 * until cond holds or timeoutMs passed; returns cond's last answer.
	 */
	public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		for (long waited = 0; ; waited += STEP) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (waited >= timeoutMs)
				return false;
			step();
		}
	}

	/**
	 * Lets background threads and the main looper run for ms.
	 */
	public static void settle(long ms) {
		for (long waited = 0; waited < ms; waited += STEP)
			step();
	}

	/**
	 * Stops the server: connections are refused until the next setUp().
	 */
	public static void offline() {
		synchronized (System.getProperties()) {
			HttpServer server = (HttpServer) System.getProperties().remove(SERVER);
			if (server != null)
				server.stop(0);
		}
	}

	private static void step() {
		try {
			Thread.sleep(STEP);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
	}
}
