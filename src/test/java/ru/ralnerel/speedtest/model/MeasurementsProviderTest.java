/*
 * Tests the measurements content provider through the ContentResolver. It covers insert, query,
 * update and delete on the collection URI and on single-row URIs, the MIME types the provider
 * reports, and the errors for URIs and rows it refuses. Every row is inserted through History as a
 * Wi-Fi row with fixed speeds and place, varying only the time and title.
 */
package ru.ralnerel.speedtest.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralnerel.speedtest.History;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsProviderTest {
	private static final Uri MEASUREMENTS = History.MEASUREMENTS;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	private Uri insert(long time, String title) {
		return History.insert(app, time, true, 2000000, 1000000, 55.75, 37.61, title);
	}

	@Test
	public void insertsQueriesUpdatesAndDeletesRows() {
		Uri older = insert(1000, "older");
		Uri newer = insert(2000, "newer");
		// Each test starts with a fresh database, so the first row gets id 1.
		assertEquals(MEASUREMENTS + "/1", older.toString());

		Cursor all = resolver.query(MEASUREMENTS, null, null, null, null);
		assertEquals(2, all.getCount());
		all.moveToFirst();
		// With no sort order given, the row with the newer time comes first.
		assertEquals("newer", all.getString(all.getColumnIndex("title")));
		all.close();

		Cursor one = resolver.query(older, null, null, null, null);
		one.moveToFirst();
		Measurement m = Measurement.fromCursor(one);
		// The title is read back as the location, and a Wi-Fi row gives connection 1 and the home
		// operator.
		assertEquals("older", m.getLocation());
		assertEquals(1, m.getConnectionType());
		assertEquals("home", m.getOperator());
		assertEquals(2000000, m.getDownloadBPS());
		one.close();

		ContentValues uploaded = new ContentValues();
		uploaded.put("uploaded", 1);
		uploaded.put("speedtest_uri", "http://result/1");
		// Updating through the item URI changes exactly that row.
		assertEquals(1, resolver.update(older, uploaded, null, null));
		Cursor pending = resolver.query(MEASUREMENTS, null, "uploaded = 0", null, null);
		// Only the row not marked as uploaded matches the selection.
		assertEquals(1, pending.getCount());
		pending.close();

		assertEquals(1, resolver.delete(newer, null, null));
		Cursor left = resolver.query(MEASUREMENTS, null, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("http://result/1", Measurement.fromCursor(left).getSpeedtestURI());
		left.close();
		// Deleting through the collection URI removes the one row that is left.
		assertEquals(1, resolver.delete(MEASUREMENTS, null, null));
	}

	@Test
	public void itemSelectionNarrowsUpdateAndDelete() {
		Uri row = insert(1000, "row");
		ContentValues values = new ContentValues();
		values.put("uploaded", 1);
		// On an item URI the selection is combined with the id, so a title that does not match
		// changes nothing, while the matching title deletes the row.
		assertEquals(0, resolver.update(row, values, "title = ?", new String[]{"other"}));
		assertEquals(0, resolver.delete(row, "title = ?", new String[]{"other"}));
		assertEquals(1, resolver.delete(row, "title = ?", new String[]{"row"}));
	}

	@Test
	public void givesTypesAndRefusesUrisItDoesNotServe() {
		assertEquals("vnd.android.cursor.dir/vnd.qip.measurements", resolver.getType(MEASUREMENTS));
		// The collection URI reports the dir type and the single-row URI reports the item type.
		assertEquals("vnd.android.cursor.item/vnd.qip.measurement", resolver.getType(Uri.withAppendedPath(MEASUREMENTS, "3")));
		Uri other = Uri.parse("content://ru.ralnerel.speedtest.history/other");
		assertRefused(() -> resolver.query(other, null, null, null, null));
		assertRefused(() -> resolver.getType(other));
		// insert only takes the collection URI, so an item URI is refused just like an unknown
		// path.
		assertRefused(() -> resolver.insert(Uri.withAppendedPath(MEASUREMENTS, "3"), new ContentValues()));
		assertRefused(() -> resolver.update(other, new ContentValues(), null, null));
		assertRefused(() -> resolver.delete(other, null, null));
	}

	private static void assertRefused(Runnable call) {
		try {
			call.run();
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
			// The refusal must carry a message, and a call that returns normally fails the test.
			assertFalse(expected.getMessage().isEmpty());
		}
	}

	@Test
	public void refusesARowWithoutItsRequiredValues() {
		ContentValues incomplete = new ContentValues();
		incomplete.put("time", 1000);
		try {
			// Only the time is given, so the row lacks values the table requires and the insert
			// fails with a write error.
			resolver.insert(MEASUREMENTS, incomplete);
			fail("expected the row to be refused");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("Unable to write"));
		}
	}
}
