/*
 * Plays a Unity game's part against the notification and analytics plugins on a Robolectric
 * activity, then plays Android's part by firing every scheduled alarm, and prints what was posted,
 * opened or stored. Times go to the plugins as strings of epoch seconds. Analytics hits are read
 * back through GoogleAnalyticsManagerTest.storedHits, which waits for the SDK's worker thread. The
 * run ends by clearing notifications and printing how many alarms are still scheduled.
 */
package com.sytera.unityplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import com.sytera.unityplugins.googleanalytics.GoogleAnalyticsManager;
import com.sytera.unityplugins.googleanalytics.GoogleAnalyticsManagerTest;
import com.sytera.unityplugins.notifications.NotificationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Does a Unity game's part on a Robolectric activity, and Android's part of firing the alarms.
 * Not a test: run it with {@code mvn -q test -Dtest=UnityExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationManager notifications = NotificationManager.getInstance(activity);
		// Runs any main-looper work queued during setup before any alarm is scheduled.
		shadowOf(Looper.getMainLooper()).idle();

		// Epoch seconds one minute ahead, sent as a string: at 1700000000 seconds this gives
		// "1700000060". The plugin turns seconds into milliseconds, as the notification tests
		// check.
		String inAMinute = Long.toString(System.currentTimeMillis() / 1000 + 60);
		notifications.startNotification(1, inAMinute, "Lives full", "Come back and play");
		// "86400" is the repeat interval in seconds.
		notifications.StartRepeatingNotification(2, inAMinute, "86400", "Daily gift", "Open it");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Sending each alarm's PendingIntent delivers its broadcast as Android would at the
		// trigger time. The clock is never advanced.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			alarm.operation.send();
		}
		// Lets the delivered broadcasts be handled, so the notifications are posted before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification posted : shadowOf((android.app.NotificationManager)
				activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(posted).getContentTitle() + " - "
					+ shadowOf(posted).getContentText());
		}

		notifications.openStoreToRate();
		// getNextStartedActivity removes the intent it returns, so each print shows the activity
		// started by the call just before it.
		System.out.println("store: " + shadowOf(activity).getNextStartedActivity().getDataString());
		notifications.openStoreToApp("com.other.game");
		System.out.println("store: " + shadowOf(activity).getNextStartedActivity().getDataString());

		GoogleAnalyticsManager analytics = GoogleAnalyticsManager.getInstance(activity, "UA-12345-6");
		analytics.logEvent("level", "complete", "world 1", 3);
		analytics.logPageView("Main Menu");
		// Waits up to about ten seconds for two hits and prints whatever it found.
		for (Uri hit : GoogleAnalyticsManagerTest.storedHits(activity, 2)) {
			System.out.println("hit: " + hit.getEncodedQuery());
		}

		notifications.clearNotifications();
		// Ids 1 and 2 fall in the 0 to 3 range that clearNotifications cancels in the tests, so no
		// alarm is expected to remain.
		System.out.println("alarms left: " + alarms.getScheduledAlarms().size());
	}
}
