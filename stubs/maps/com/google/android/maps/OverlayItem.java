// Stand-in for the Google Maps API v1 add-on (no registry serves it): an item placed on the map.
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;

	/**
	 * Title and snippet are dropped, while the real item returns them.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
