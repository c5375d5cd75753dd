// Stand-in for the AMap map SDK's map controller: it keeps the camera, the lines and markers the
// app adds, its listeners and the my-location layer; MapView draws them plainly (no tiles).
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public class AMap {
	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	/** The lines added, in order; the view draws them and tests read them back. */
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	final List<Marker> markers = new ArrayList<Marker>();
	/** The last fix the location source handed to the my-location layer. */
	LatLng myLocation;
	InfoWindowAdapter infoWindowAdapter;
	OnInfoWindowClickListener infoWindowClickListener;
	OnMapClickListener mapClickListener;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10);
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType;

	AMap(MapView view) {
		this.view = view;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null) {
			camera = new CameraPosition(camera.target, update.zoom);
		} else if (update.bounds.southwest != null) {
			LatLng sw = update.bounds.southwest, ne = update.bounds.northeast;
			camera = new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2,
					(sw.longitude + ne.longitude) / 2), fitZoom(sw, ne, update.padding));
		}
		view.invalidate();
	}

	/** The zoom at which the box fits the view (a 256-pixel world at zoom 0), between 3 and 19. */
	private float fitZoom(LatLng sw, LatLng ne, int padding) {
		int w = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		double dx = (ne.longitude - sw.longitude) / 360;
		double dy = (mercator(ne.latitude) - mercator(sw.latitude)) / (2 * Math.PI);
		double scale = Math.min(dx > 0 ? Math.max(w - 2 * padding, 1) / (256 * dx) : Double.MAX_VALUE,
				dy > 0 ? Math.max(h - 2 * padding, 1) / (256 * dy) : Double.MAX_VALUE);
		return (float) Math.max(3, Math.min(19, Math.log(scale) / Math.log(2)));
	}

	private static double mercator(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** The stand-in draws no map labels, so there is no text layer to order. */
	public void setMapTextZIndex(int zIndex) {
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		view.invalidate();
		return polyline;
	}

	/** With moveToCenter the camera fits the new markers. */
	public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
		ArrayList<Marker> added = new ArrayList<Marker>();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (MarkerOptions option : options) {
			added.add(new Marker(option, view));
			bounds.include(option.getPosition());
		}
		markers.addAll(added);
		if (moveToCenter) {
			moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
		}
		view.invalidate();
		return added;
	}

	/** Every marker added; the stand-in view always fits them all on screen. */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** There is nothing to load: the listener runs once the view is attached and laid out. */
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		view.post(new Runnable() {
			@Override
			public void run() {
				listener.onMapLoaded();
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/** Switching the layer on activates the location source (on the calling thread); off deactivates it. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && !myLocationEnabled && locationSource != null) {
			myLocationEnabled = true;
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = new LatLng(location.getLatitude(), location.getLongitude());
					// type 1: every fix moves the camera to it
					if (myLocationType == 1) {
						camera = new CameraPosition(myLocation, camera.zoom);
					}
					view.invalidate();
				}
			});
		} else if (!enabled && myLocationEnabled) {
			myLocationEnabled = false;
			locationSource.deactivate();
		}
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}
}
