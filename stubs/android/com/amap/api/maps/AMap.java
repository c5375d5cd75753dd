// Stand-in for the AMap map SDK's map controller: it keeps the lines and markers the app adds, its
// listeners and the my-location layer; MapView draws them plainly (no tiles), scaled to fit them all.
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.LatLng;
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
	private LocationSource locationSource;

	AMap(MapView view) {
		this.view = view;
	}

	/** The view always fits everything the map holds, so there is no camera to move. */
	public void moveCamera(CameraUpdate update) {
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

	/** The view always fits every marker, so moveToCenter changes nothing. */
	public ArrayList<Marker> addMarkers(ArrayList<MarkerOptions> options, boolean moveToCenter) {
		ArrayList<Marker> added = new ArrayList<Marker>();
		for (MarkerOptions option : options) {
			added.add(new Marker(option, view));
		}
		markers.addAll(added);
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

	/** Switching the layer on activates the location source (on the calling thread); its fixes show as a dot. */
	public void setMyLocationEnabled(boolean enabled) {
		// Only switching on is handled: false does nothing here, unlike the SDK, which calls the
		// source's deactivate when the layer is switched off.
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = new LatLng(location.getLatitude(), location.getLongitude());
					view.invalidate();
				}
			});
		}
	}

	/** The view always fits the last fix, whatever the type. */
	public void setMyLocationType(int type) {
	}
}
