/*
 * Handles the alarm broadcasts that NotificationManager schedules and turns each one into a
 * status-bar notification. It reads the title, message and notifID extras. It builds a tap action
 * that relaunches the app's launch activity with the message under "NotificationId" and a
 * "fromNotification" flag. It then posts the notification under notifID, so a later alarm with the
 * same ID replaces the one already shown.
 */
package com.sytera.unityplugins.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		showNotification(context, intent);
	}

	private void showNotification(Context context, Intent intent) {


		int icon;
		System.out.println("starting notification in alarmreceiver");

		String packageName = context.getPackageName();
		PackageManager manager = context.getPackageManager();
		Intent launchIntent = null;
		// Both extras must be present: a missing notifID makes the Integer cast yield null, and
		// unboxing it into int throws NullPointerException.
		String message = (String)intent.getExtras().get("message");
		int notifID= (Integer)intent.getExtras().get("notifID");

		launchIntent = manager.getLaunchIntentForPackage(packageName);
		launchIntent.putExtra("NotificationId",message);
		launchIntent.putExtra("fromNotification",true);
		// Together these flags bring an already running launch activity to the front and hand it
		// this intent, rather than stacking a second copy.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);



		// Using notifID as the request code keeps each notification's tap action separate.
		// FLAG_CANCEL_CURRENT replaces an older one for the same ID, so the extras it carries are
		// always this alarm's.
		PendingIntent contentIntent = PendingIntent.getActivity(context , notifID, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		//
		// Notifications
		//
		String title = (String)intent.getExtras().get("title");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setContentTitle(title)
		.setContentText(message)
		.setSmallIcon(R.drawable.ic_notif)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(contentIntent);


		// If the app icon cannot be loaded, the stack trace is printed and the notification is
		// still posted with only the small icon.
		try
		{
			icon = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).icon;

			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifID, builder.build());
	}
}
