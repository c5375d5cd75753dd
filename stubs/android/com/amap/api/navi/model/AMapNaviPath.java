// Stand-in for the AMap navigation SDK's AMapNaviPath: the points of a planned route, start to end.
package com.amap.api.navi.model;

import java.util.List;

public class AMapNaviPath {
	private final List<NaviLatLng> coords;

	public AMapNaviPath(List<NaviLatLng> coords) {
		this.coords = coords;
	}

	public List<NaviLatLng> getCoordList() {
		return coords;
	}
}
