/*
 * Tests the notification manager by reading Robolectric's alarm, notification, activity and toast
 * shadows to see what it asked Android to do. Scheduling an alarm and firing it must post a
 * notification that relaunches the Unity activity. Rescheduling an id must replace its alarm, and
 * clearing must cancel ids 0 to 3. Store links must fall back from the market app to the web page
 * to a toast. Before each test, the singleton is reset by reflection and a fresh activity is
 * built, so getInstance binds to that test's activity. Times are passed as strings of seconds and
 * checked as milliseconds.
 */
package com.sytera.unityplugins.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

	private Activity activity;
	private NotificationManager manager;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		// The singleton keeps the first activity in a static field, which outlives a test.
		Field instance = NotificationManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The null target is for a static field. Setting it to null makes the next getInstance
		// build a new manager.
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = NotificationManager.getInstance(activity);
		// Runs any main-looper work queued by getInstance before a test starts.
		shadowOf(Looper.getMainLooper()).idle();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startNotificationPostsTheNotificationWhenItsAlarmFires() throws Exception {
		// "90" is an absolute epoch time in seconds, not a delay: 90 × 1000 gives the 90000 ms
		// trigger checked below.
		manager.startNotification(5, "90", "Lives full", "Come back and play");

		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(90000L, alarm.getTriggerAtMs());
		// Sending delivers the alarm's broadcast, and idling lets its receiver run and post the
		// notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		android.app.NotificationManager posted = (android.app.NotificationManager)
				activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id 5, the id passed to startNotification.
		Notification notification = shadowOf(posted).getNotification(5);
		assertEquals("Lives full", shadowOf(notification).getContentTitle());
		assertEquals("Come back and play", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
		// Tapping the notification must launch UnityPlayerActivity with fromNotification set to
		// true.
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.unity3d.player.UnityPlayerActivity", launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void repeatingNotificationReplacesTheEarlierAlarmOfItsId() {
		manager.StartRepeatingNotification(2, "100", "60", "Old", "old");
		// The same id 2 replaces the first alarm rather than adding a second one. 200 seconds
		// gives 200000 ms, and 3600 seconds gives an interval of 3600000 ms.
		manager.StartRepeatingNotification(2, "200", "3600", "Daily gift", "Open it");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).getType());
		assertEquals(200000L, scheduled.get(0).getTriggerAtMs());
		assertEquals(3600000L, scheduled.get(0).getIntervalMs());
	}

	@Test
	public void clearNotificationsCancelsTheAlarmsOfIdsZeroToThree() {
		// Scheduling ids 0 to 4 shows that clearNotifications cancels a fixed range: only id 4
		// should be left.
		for (int id = 0; id <= 4; id++) {
			manager.startNotification(id, "90", "t", "m");
		}
		manager.clearNotifications();

		List<ScheduledAlarm> left = alarms.getScheduledAlarms();
		assertEquals(1, left.size());
		// The notifID extra shows which alarm remains. The -1 default fails the check if the extra
		// is missing.
		assertEquals(4, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra("notifID", -1));
	}

	@Test
	public void storeLinksOpenTheStoreApp() {
		manager.openStoreToRate();
		// Without checkActivities, Robolectric records any started activity, so the market URI is
		// the first choice and gets started.
		assertEquals("market://details?id=" + activity.getPackageName(), startedUri());
		manager.openStoreToApp("com.other.game");
		assertEquals("market://details?id=com.other.game", startedUri());
	}

	@Test
	public void storeLinksFallBackToTheWebPageWithoutAStoreApp() throws Exception {
		// With checkActivities on, starting an intent that no activity resolves fails. Only this
		// fake browser is registered, so the market link fails and the http link opens.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		// An implicit startActivity intent matches only filters that carry CATEGORY_DEFAULT.
		web.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

		manager.openStoreToRate();
		assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), startedUri());
		manager.openStoreToApp("com.other.game");
		assertEquals("http://play.google.com/store/apps/details?id=com.other.game", startedUri());
	}

	@Test
	public void storeLinksToastWhenNothingOpensThem() {
		// Nothing resolves either URI here, so both attempts fail and each call shows a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		manager.openStoreToRate();
		manager.openStoreToApp("com.other.game");

		assertNull(shadowOf(activity).getNextStartedActivity());
		// Two toasts, one for each failed store call.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
	}

	private String startedUri() {
		// getNextStartedActivity removes the intent it returns, so each call reads the start made
		// by the call just before. It returns null if nothing was started, which would throw here.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}
}
