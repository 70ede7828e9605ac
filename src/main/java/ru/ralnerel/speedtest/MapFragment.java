/*
 * Places a marker for every saved measurement on a MapView that the activity hosts; the fragment
 * creates no view of its own. onActivityCreated builds the first MarkersOverlay, and refreshMap
 * replaces it with one built from a fresh query.
 */
package ru.ralnerel.speedtest;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

public class MapFragment extends Fragment {
	
	private MapView map;
	private MarkersOverlay dataOverlay = null;
	private List<Overlay> overlays = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The MapView is taken as the first child of the tab_3 container in the activity's layout.
		map = (MapView)((ViewGroup)getActivity().findViewById(R.id.tab_3)).getChildAt(0);
		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		
		Uri fillUri = Uri.parse("content://ru.ralnerel.speedtest.history/measurements");
		Cursor result = getActivity().getContentResolver().query(fillUri, null, null, null, null);

		if (result != null) {
			overlays = map.getOverlays();
			dataOverlay = new MarkersOverlay(getResources().getDrawable(R.drawable.marker), result, map);
			overlays.add(dataOverlay);
			// The cursor can be closed right after construction because MarkersOverlay copies
			// every row into its items inside its constructor.
			result.close();
			map.postInvalidate();
		}
	}

	public void refreshMap() {
		// Runs only after onActivityCreated has created an overlay, which also leaves overlays
		// set.
		if (dataOverlay != null) {
			overlays.remove(dataOverlay);
			Uri fillUri = Uri.parse("content://ru.ralnerel.speedtest.history/measurements");
			Cursor result = getActivity().getContentResolver().query(fillUri, null, null, null, null);
			dataOverlay = new MarkersOverlay(getResources().getDrawable(R.drawable.marker), result, map);
			overlays.add(dataOverlay);
			result.close();
		}
	}
}
