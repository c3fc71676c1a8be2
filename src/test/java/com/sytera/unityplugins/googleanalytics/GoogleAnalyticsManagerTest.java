/*
 * Checks that the analytics manager turns an event and a screen view into Google Analytics hits
 * with the expected Measurement Protocol parameters. The hits are read back from the SDK's SQLite
 * file rather than from the network. storedHits polls that file from outside the SDK and is also
 * used by UnityExample.
 */
package com.sytera.unityplugins.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsManagerTest {

	// One test method: the manager and the SDK keep their first context in static fields. Robolectric
	// grants no permission, so the SDK keeps its hits in its local store and sends nothing.
	@Test
	public void eventsAndScreenViewsReachTheTrackerAsHits() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GoogleAnalyticsManager manager = GoogleAnalyticsManager.getInstance(activity, "UA-12345-6");
		manager.logEvent("level", "complete", "world 1", 3);
		manager.logPageView("Main Menu");

		// Rows come back in hit_id order, so index 0 is the event, which was logged first.
		List<Uri> hits = storedHits(activity, 2);
		Uri event = hits.get(0);
		// These are the Measurement Protocol parameters for hit type, tracking id, and the event's
		// category, action, label and value. The value 3 comes back as the string "3".
		assertEquals("event", event.getQueryParameter("t"));
		assertEquals("UA-12345-6", event.getQueryParameter("tid"));
		assertEquals("level", event.getQueryParameter("ec"));
		assertEquals("complete", event.getQueryParameter("ea"));
		assertEquals("world 1", event.getQueryParameter("el"));
		assertEquals("3", event.getQueryParameter("ev"));
		Uri screen = hits.get(1);
		assertEquals("screenview", screen.getQueryParameter("t"));
		// cd carries the screen name of a screenview hit.
		assertEquals("Main Menu", screen.getQueryParameter("cd"));
	}

	/** Waits for the SDK's worker thread to store the given number of hits, and returns them. */
	public static List<Uri> storedHits(Activity activity, int count) throws InterruptedException {
		// The SDK creates this file itself, under this fixed name, in the app's database
		// directory.
		File file = activity.getDatabasePath("google_analytics_v4.db");
		List<Uri> hits = new ArrayList<>();
		// At most 100 rounds of 100 ms, about ten seconds. The loop stops early once count hits
		// are read. It can return fewer, and the test's hits.get(1) would then throw.
		for (int tries = 0; hits.size() < count && tries < 100; tries++) {
			// Idling runs whatever the SDK posted to the main looper, and the sleep gives its
			// worker thread time to write.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			// The whole table is re-read each round, so the list is emptied first to avoid
			// duplicates.
			hits.clear();
			// The file does not exist until the SDK's first write.
			if (!file.exists()) continue;
			SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			// hit_string holds a bare query, so prefixing "?" lets Uri.parse expose each pair to
			// getQueryParameter. A RuntimeException, such as a missing table, is swallowed and the
			// next round tries again.
			try (Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null)) {
				while (cursor.moveToNext()) hits.add(Uri.parse("?" + cursor.getString(0)));
			} catch (RuntimeException tableNotYetMade) {
			} finally {
				// The database is closed each round, so the next round opens it again and sees the
				// worker's latest writes.
				db.close();
			}
		}
		return hits;
	}
}
