// Stand-in for the AMap map SDK's CameraUpdateFactory: builds the camera moves the app asks for.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/**
 * Both methods ignore their arguments and return an empty update, unlike the SDK, whose updates
 * carry the zoom level or the bounds and padding.
 */
public class CameraUpdateFactory {
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate();
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate();
	}
}
