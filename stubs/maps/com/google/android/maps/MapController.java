// Stand-in for the Google Maps API v1 add-on (no registry serves it): there is no map to move.
package com.google.android.maps;

public class MapController {
	/**
	 * Does nothing, while the real controller animates the map to the point.
	 */
	public void animateTo(GeoPoint point) {
	}
}
