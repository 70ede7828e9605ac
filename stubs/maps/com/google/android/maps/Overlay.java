// Stand-in for the Google Maps API v1 add-on (no registry serves it): a layer over the map; it draws nothing.
package com.google.android.maps;

public abstract class Overlay {
}
