/*
 * Shows one saved measurement on a map and lets the user share it. onCreate reads the row named by
 * the launching intent's data URI through the content resolver and turns it into a Measurement. It
 * hands the same cursor to a MarkersOverlay before closing it, then centres the map on the
 * measurement. Finally it wires the share button to a chooser over ShareHelper's intent.
 */
package ru.ralnerel.speedtest;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import ru.ralnerel.speedtest.model.Measurement;
import ru.ralnerel.speedtest.util.ShareHelper;

public class MapActivity extends Activity {
	private MapView map = null;
	private Measurement measurement = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

		Cursor result = getContentResolver().query(getIntent().getData(), null, null, null, null);
		// The data URI names a single row, so the first position is that row, and
		// Measurement.fromCursor reads from the cursor's current position.
		result.moveToFirst();
		measurement = Measurement.fromCursor(result);

		map = (MapView) findViewById(R.id.mapview);
		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		map.getOverlays().add(new MarkersOverlay(getResources().getDrawable(R.drawable.marker), result, map));
		// The cursor is closed only after the overlay is built, so the overlay can read rows in
		// its constructor but not later.
		result.close();
		// Degrees become microdegrees by scaling by 1E6 and truncating toward zero, so 55.75 gives
		// 55750000.
		map.getController().animateTo(new GeoPoint((int) (measurement.getLatitude() * 1E6), (int) (measurement.getLongitude() * 1E6)));

		findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The measurement was read once in onCreate, so sharing uses the row as it stood
				// when the activity was created.
				Intent intent = ShareHelper.createShareIntent(MapActivity.this, measurement);
				MapActivity.this.startActivity(Intent.createChooser(intent, getString(R.string.dialog_share)));
			}
		});
	}
}
