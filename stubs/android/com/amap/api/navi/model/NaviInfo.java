// Stand-in for the AMap navigation SDK's NaviInfo: where the walk is and what remains of the route.
package com.amap.api.navi.model;

public class NaviInfo {
	private final NaviLatLng coord;
	private final int pathRetainDistance;
	private final int pathRetainTime;

	public NaviInfo(NaviLatLng coord, int pathRetainDistance, int pathRetainTime) {
		this.coord = coord;
		this.pathRetainDistance = pathRetainDistance;
		this.pathRetainTime = pathRetainTime;
	}

	public NaviLatLng getCoord() {
		return coord;
	}

	/** Metres left to the destination. */
	public int getPathRetainDistance() {
		return pathRetainDistance;
	}

	/** Seconds of walking left. */
	public int getPathRetainTime() {
		return pathRetainTime;
	}
}
