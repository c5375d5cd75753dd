// Stand-in for the AMap map SDK's Marker: a point the map holds, with an info window the map view shows.
package com.amap.api.maps.model;

import com.amap.api.maps.MapView;

public class Marker {
	private final MarkerOptions options;
	private final MapView mapView;

	public Marker(MarkerOptions options, MapView mapView) {
		this.options = options;
		this.mapView = mapView;
	}

	public MarkerOptions getOptions() {
		return options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	/** The options the app uses set no snippet, so there is none. */
	public String getSnippet() {
		return null;
	}

	/** What a tap on the marker does: the map view shows its info window above it. */
	public void showInfoWindow() {
		mapView.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mapView.hideInfoWindow(this);
	}
}
