/*
 * Checks the new-post flow end to end: launching MainActivity starts AlarmService, one check posts
 * one notification for a newer post and schedules the next check one refresh interval later, and
 * running that scheduled check again posts nothing. The check helper runs the service and waits
 * for it to stop itself, since it polls on its own thread.
 */
package com.lorrolor;

import static com.lorrolor.Steps.backOut;
import static com.lorrolor.Steps.launch;
import static com.lorrolor.Steps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Harness;

/** The new-post check: started by the app, one poll of the latest id per start, a notification for a newer post. */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@Test
	public void theAppStartsTheCheckWhichNotifiesEachNewPostOnceAndSchedulesTheNext() {
		Context app = RuntimeEnvironment.getApplication();
		// The refresh value 24 is what the alarm assertion below expects (24 hours); vibrate off
		// with visual notify on matches the asserted DEFAULT_LIGHTS alone.
		prefs().edit().putString("PUSH_REGISTERED", "1").putString("PREF_REFRESH_CONTENT", "24")
				.putString("LATEST_BLOGID", "103").putString("PREF_VIBRATE", "0").putString("PREF_VISUAL_NOTIFY", "1").commit();
		// backOut waits for the background tasks and an idle main looper, so the check's start
		// request is queued before it is read.
		backOut(launch("OWNER_SITE", 30000));
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), check.getComponent().getClassName());

		// Taken before the check so the next trigger can be compared against it: 24 × 3600 × 1000
		// = 86,400,000 ms ahead, give or take one minute.
		long before = System.currentTimeMillis();
		check(check);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(nm);
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(105);
		assertEquals("Spring Fair Opens Saturday", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(
				"<p>The spring fair opens on Saturday"));
		assertEquals(Notification.DEFAULT_LIGHTS, n.defaults);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertTrue(Math.abs(next.getTriggerAtMs() - before - 24 * 3600 * 1000L) < 60000);

		// Clearing the first notification makes the zero count below show that the second check
		// posted nothing new.
		nm.cancelAll();
		// The saved intent of the alarm's PendingIntent reruns the check as the alarm would.
		Intent again = shadowOf(next.operation).getSavedIntent();
		check(again);
		assertEquals(0, notifications.size());
	}

	/** Runs one check, which polls on a thread of its own and stops the service when done. */
	private static void check(Intent intent) {
		// Delivers the intent with flags 0 and start id 1, then polls up to 10 seconds for
		// stopSelf.
		AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
		assertTrue(Harness.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
	}
}
