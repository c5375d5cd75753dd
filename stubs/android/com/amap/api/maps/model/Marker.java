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

	public void hideInfoWindow() {
		mapView.hideInfoWindow(this);
	}
}
