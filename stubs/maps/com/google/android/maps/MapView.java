// Stand-in for the Google Maps API v1 add-on (no registry serves it): holds overlays and child views; it draws no map.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Drops point and alignment, which the real class keeps.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
		}
	}

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
