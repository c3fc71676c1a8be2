/*
 * Wraps one Google Analytics Tracker for an Android activity. getInstance builds a single shared
 * manager from the first activity and tracker ID it receives. Later calls return that same object
 * and ignore their arguments. logEvent and logPageView get the tracker through getDefaultTracker,
 * which creates it on first use, so no separate setup call is needed. paused, resumed and dispatch
 * do nothing.
 */
package com.sytera.unityplugins.googleanalytics;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsManager {

	private Tracker mTracker;
	private String mTrackerID;

	private Activity mActivity;

	private static GoogleAnalyticsManager instance;
	private final String mCallbackName = "AdMobManager";

	// constructor
	private GoogleAnalyticsManager(Activity activity, String trackerID) {
		super();
		this.mActivity = activity;
		this.mTrackerID = trackerID;
	}

	// lazily creates the tracker on first use
	synchronized public Tracker getDefaultTracker() {
		// Because the method is synchronized, two threads logging at the same moment still create
		// only one tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
			mTracker = analytics.newTracker(mTrackerID);
		}

		return mTracker;
	}

	// activity lifecycle methods

	public void paused() {
	}

	public void resumed() {
	}

	// -----------------------------------------------------------

	public static GoogleAnalyticsManager getInstance(Activity activity, String trackerID) {

		Log.v("AVPLUGIN", "AV getInstance");

		// Only the first call's activity and trackerID are stored.
		if (instance == null) {
			instance = new GoogleAnalyticsManager(activity, trackerID);
		}

		return instance;
	}

	public void dispatch() {
	}

	public void logEvent(String category, String action, String label,
			long value){

		getDefaultTracker().send(
				new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(value).build());
	}

	public void logPageView(String pageView) {
		// The screen name stays set on the tracker, so this screen view and any later hits carry
		// pageView until it is changed.
		getDefaultTracker().setScreenName(pageView);
		getDefaultTracker().send(
				new HitBuilders.ScreenViewBuilder().build());
	}

}
