// Stand-in for the AMap map SDK's CameraUpdate: a zoom level, or bounds to fit with padding.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(float zoom, LatLngBounds bounds, int padding) {
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
