// Stand-in for the Google Maps API v1 add-on (no registry serves it): a layer of items that answers taps; it draws nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final ArrayList<Item> populated = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		populated.clear();
		for (int i = 0; i < size(); i++) {
			populated.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	// As the map does on a tap: the item at the tapped point gets onTap(index)
	public boolean onTap(GeoPoint p, MapView mapView) {
		for (int i = 0; i < populated.size(); i++) {
			// Only an exact point match counts here; the add-on hit-tests the marker's drawn
			// bounds.
			if (populated.get(i).getPoint().equals(p)) {
				return onTap(i);
			}
		}
		return false;
	}
}
