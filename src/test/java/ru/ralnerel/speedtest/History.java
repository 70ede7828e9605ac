/*
 * Test helper that inserts one measurement row through the content resolver, so the app's provider
 * stores it just as a real insert would.
 */
package ru.ralnerel.speedtest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/** Puts history rows in through the app's provider, as the service does. */
public class History {
	public static final Uri MEASUREMENTS = Uri.parse("content://ru.ralnerel.speedtest.history/measurements");

	public static Uri insert(Context context, long time, boolean wifi, long download, long upload, double latitude, double longitude, String title) {
		ContentValues values = new ContentValues();
		// Wi-Fi is stored as connection 1 and mobile as 0, and the operator column follows the
		// same flag: a network name for Wi-Fi and a SIM operator name for mobile.
		values.put("connection", wifi ? 1 : 0);
		values.put("download_bps", download);
		values.put("upload_bps", upload);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("operator", wifi ? "home" : "Beeline");
		values.put("time", time);
		values.put("title", title);
		// 0 marks the row as not yet uploaded.
		values.put("uploaded", 0);
		// Returns the provider's URI for the new row, such as MEASUREMENTS + "/1" for the first
		// row of a fresh database.
		return context.getContentResolver().insert(MEASUREMENTS, values);
	}
}
