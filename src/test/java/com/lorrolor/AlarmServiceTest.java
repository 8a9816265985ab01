package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Harness;

/** The new-post check: one poll of the latest id per start, a notification for a newer post. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	private static ShadowNotificationManager startWithLatest(String latestBlogId) {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LATEST_BLOGID", latestBlogId).commit();
		Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aNewerPostIsNotifiedAndOpensTheApp() {
		ShadowNotificationManager notifications = startWithLatest("103");
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(105);
		assertEquals("Spring Fair Opens Saturday", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(
				"<p>The spring fair opens on Saturday"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void noNewerPostNotifiesNothing() {
		assertEquals(0, startWithLatest("105").size());
	}
}
