// Stand-in for the AMap map SDK's PolylineOptions: the points and colour of a line to add.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = Color.BLACK;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}
}
