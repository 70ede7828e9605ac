/*
 * End-to-end test of opening a history entry. It inserts two rows, clicks one in the main list and
 * checks that the VIEW intent resolves to MapActivity. It then starts MapActivity with that intent
 * and checks its single marker and the share text.
 */
package ru.ralnerel.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralnerel.speedtest.model.MeasurementsProvider;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aHistoryEntryOpensItsMeasurementOnTheMapAndSharesIt() throws Exception {
		History.insert(app, 1000000000000L, false, 1234567, 512000, 55.75, 37.61, "Moscow");
		History.insert(app, 1300000000000L, true, 123456789, 10000000, 59.93, 30.31, "Saint Petersburg");
		QipSpeedTestActivity main = Robolectric.buildActivity(QipSpeedTestActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		QipSpeedTestActivityTest.waitForRows(list, 2);
		// Position 1 is the older row because the list shows the newest first; that row was
		// inserted first, so its id is 1.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));

		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(History.MEASUREMENTS + "/1", view.getDataString());
		// as Android does: the type comes from the provider, the activity from the manifest's filters
		view.setDataAndType(view.getData(), view.resolveType(app));
		assertEquals(MeasurementsProvider.MIME_MEASUREMENT, view.getType());
		// The package manager matches the intent's action and the provider's type against
		// MapActivity's intent filter.
		assertEquals(MapActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		MapActivity activity = Robolectric.buildActivity(MapActivity.class, view).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.mapview);
		MarkersOverlay markers = (MarkersOverlay) map.getOverlays().get(0);
		assertEquals(1, markers.size());
		// MapActivity's overlay holds only its own row, so the other row's point is not a hit and
		// only the point 55750000, 37610000 answers.
		assertFalse(markers.onTap(new GeoPoint(59930000, 30310000), map));
		assertTrue(markers.onTap(new GeoPoint(55750000, 37610000), map));

		activity.findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share the result", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// 1234567 bps shows as 1.23 Mbps and 512000 as 0.51. Connection 0 gives the mobile wording
		// with the operator name, and because the inserted row has no result link, nothing follows
		// the final period and space.
		assertEquals("My mobile internet (Beeline): download 1.23 Mbps, upload 0.51 Mbps. ", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
