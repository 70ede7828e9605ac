/*
 * Turns measurement rows into map markers and shows an info balloon for the tapped one. The
 * constructor copies every cursor row into items and then calls populate, which reads size and
 * createItem. A marker tap records its index and shows a single balloon, created on first use and
 * moved after that. A tap elsewhere hides the balloon.
 */
package ru.ralnerel.speedtest;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import ru.ralnerel.speedtest.controls.MapBalloon;

public class MarkersOverlay extends ItemizedOverlay<SpeedtestOverlayItem> {

	private Cursor cursor = null;
	private ArrayList<SpeedtestOverlayItem> items = new ArrayList<SpeedtestOverlayItem>();
	private int selectedMarker = -1;
	private MapBalloon balloon = null;
	private MapView myMap = null;
	
	public MarkersOverlay(Drawable defaultMarker, Cursor data, MapView mapView) {
		super(defaultMarker);
		// Anchors the marker image at its bottom centre, so the tip of the pin sits on the point.
		boundCenterBottom(defaultMarker);
		cursor = data;
		myMap = mapView;
		fillItems();
	}

	@Override
	protected SpeedtestOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	private void fillItems() {
		items.clear();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			// Degrees are scaled to the microdegrees that GeoPoint takes, and the cast truncates:
			// 55.5 gives 55500000.
			int longitudeE6 = (int) (cursor.getDouble(cursor.getColumnIndex("longitude")) * 1E6);
			int latitudeE6 = (int) (cursor.getDouble(cursor.getColumnIndex("latitude")) * 1E6);
			GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
			
			SpeedtestOverlayItem item = new SpeedtestOverlayItem(point, "", "");
			item.setDownloadBitrate(cursor.getLong(cursor.getColumnIndex("download_bps")));
			item.setUploadBitrate(cursor.getLong(cursor.getColumnIndex("upload_bps")));
			item.setWifi(cursor.getInt(cursor.getColumnIndex("connection")) != 0);
			
			items.add(item);
		}
		// Must come after the items are filled, because populate reads size and createItem to
		// build the markers.
		populate();
	}
	
	protected boolean onTap(int index) {
		selectedMarker = index;
		createOrShowBalloon();
		return true;
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		hideBalloon();
		// Hides the balloon first, then lets the base class find a hit marker and call onTap(int),
		// which shows the balloon again for that marker.
		return super.onTap(p, mapView);
	}
	
	private void createOrShowBalloon() {
		if (selectedMarker >= 0) {
			boolean reusing = true;
			if (balloon == null) {
				balloon = new MapBalloon(myMap.getContext());
				reusing = false;
			}
			
			SpeedtestOverlayItem item = items.get(selectedMarker);
			balloon.setData(item);
			GeoPoint point = item.getPoint();
			MapView.LayoutParams layout = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			balloon.setVisibility(View.VISIBLE);
			
			if (reusing) {
				balloon.setLayoutParams(layout);
			} else {
				// The balloon is added to the map only the first time; later taps move it by
				// giving it new layout params.
				myMap.addView(balloon, layout);
			}		
			myMap.getController().animateTo(point);
		}
	}
	
	private void hideBalloon() {
		if (balloon != null) {
			balloon.setVisibility(View.GONE);
		}
	}

}
