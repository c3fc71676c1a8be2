/*
 * Schedules local notifications through AlarmManager and opens the Play Store, running as a
 * headless Fragment attached to the host activity. getInstance must be called first. It stores the
 * activity in a static field and adds the single instance to that activity's fragment manager,
 * which the store methods need for startActivity. The scheduling methods take times in seconds as
 * strings, convert them to wall-clock milliseconds, and register AlarmReceiver broadcasts under
 * request code 192834 plus notifID.
 */
package com.sytera.unityplugins.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class NotificationManager extends Fragment  {

	private static Activity mActivity;
	private static NotificationManager instance;

	public NotificationManager() {
		super();
	}

	public static NotificationManager getInstance(Activity activity) {

		Log.v("NotificationManager", "NotificationManager getInstance");

		// Later calls skip this block, so a new activity passed after the first call is never
		// stored. commit is asynchronous, so the fragment attaches shortly after this returns.
		if (instance == null) {
			mActivity = activity;
			FragmentManager fm = mActivity.getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			instance = new NotificationManager();
			ft.add(instance, "NotificationManager");
			instance.setup();
			ft.commit();

		}
		return instance;
	}

	private void setup() {

	}


	public void StartRepeatingNotification(int notifID,String firstTime,String frequency,String title,String message)
	{
		System.out.println("notification start");

		// Both strings must be plain integers, or parseLong throws NumberFormatException.
		// firstTime is compared with wall-clock time because the alarm type is RTC_WAKEUP;
		// frequency "60" becomes 60000 ms between repeats.
		long firstTimeL = Long.parseLong(firstTime);
		long frequencyL = Long.parseLong(frequency);

		// seconds to milliseconds
		firstTimeL = firstTimeL*1000;
		frequencyL = frequencyL*1000;

		Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
		alarmIntent.putExtra("title",title);
		alarmIntent.putExtra("message",message);
		alarmIntent.putExtra("notifID",notifID);



		// For notifID 2 the request code is 192836. Scheduling again with the same ID matches this
		// PendingIntent and replaces the earlier alarm, with the new extras.
		PendingIntent pending = PendingIntent.getBroadcast(mActivity, 192834+notifID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeL, frequencyL, pending);

	}

	public void clearNotifications(){



		// Only request codes 192834 to 192837, that is notifID 0 to 3, are cancelled. The intent
		// needs no extras because PendingIntent matching ignores them.
		for(int i=0;i<4;i++)
		{
			System.out.println("notification cancel");

			AlarmManager alarmManager = (AlarmManager) mActivity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mActivity, AlarmReceiver.class);
			PendingIntent pending = PendingIntent.getBroadcast(mActivity, 192834+i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			try{
				alarmManager.cancel(pending);
			}
			catch(Exception e){

			}

		}
	}

	/**
	 * appName is used as the package id. The market: link is tried first and the web URL second; a
	 * toast appears if neither can be opened.
	 */
	public void openStoreToApp(String appName){

		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ appName)));
			} catch (android.content.ActivityNotFoundException anfee) {
				Toast.makeText(
						mActivity,
						"You don't have any app that can open this link",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Same fallback chain as openStoreToApp, pointed at this app's own package.
	 */
	public void openStoreToRate(){

		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + mActivity.getPackageName())));
		} catch (android.content.ActivityNotFoundException anfe) {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ mActivity.getPackageName())));
			} catch (android.content.ActivityNotFoundException anfee) {
				Toast.makeText(
						mActivity,
						"You don't have any app that can open this link",
						Toast.LENGTH_SHORT).show();
			}
		}

	}




	public void startNotification(int notifID,String time,String title,String message)
	{
		System.out.println("notification start");

		long timeL = Long.parseLong(time);


		Intent alarmIntent = new Intent(mActivity, AlarmReceiver.class);
		alarmIntent.putExtra("title",title);
		alarmIntent.putExtra("message",message);
		alarmIntent.putExtra("notifID",notifID);



		PendingIntent pending = PendingIntent.getBroadcast(mActivity, 192834+notifID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);

		// This is a one-shot alarm. Seconds are converted to milliseconds here, so time "1000"
		// fires at 1000000 ms of wall-clock time.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeL*1000, pending);


	}






}
