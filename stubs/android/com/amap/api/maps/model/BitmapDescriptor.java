// Stand-in for the AMap map SDK's BitmapDescriptor: names the drawable a marker shows.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable id; MapView decodes it with its own resources. */
	public int getResourceId() {
		return resourceId;
	}
}
