// Stand-in for the AMap map SDK's MapView: no tiles or GL; it draws what its AMap holds plainly
// (lines, marker icons, the my-location dot), projected to fit all of it, and shows info windows.
package com.amap.api.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

public class MapView extends FrameLayout {
	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	private final float density = getResources().getDisplayMetrics().density;
	private View infoWindow;
	private Marker infoMarker;
	// projection: the centre of everything held, and pixels per degree of latitude
	private double centreLat, centreLng, scale, lngFactor;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4));
	}

	public AMap getMap() {
		return map;
	}

	// There is no surface or tile cache, so the lifecycle calls have nothing to do.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	/** Fits the box around every line point, marker and the last fix into the view; false when there is none. */
	private boolean project() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Polyline line : map.polylines) {
			for (LatLng point : line.getPoints()) {
				builder.include(point);
			}
		}
		for (Marker marker : map.markers) {
			builder.include(marker.getPosition());
		}
		builder.include(map.myLocation);
		LatLngBounds bounds = builder.build();
		if (bounds.southwest == null) {
			return false;
		}
		centreLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
		centreLng = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
		lngFactor = Math.cos(Math.toRadians(centreLat));
		double dx = (bounds.northeast.longitude - bounds.southwest.longitude) * lngFactor;
		double dy = bounds.northeast.latitude - bounds.southwest.latitude;
		float margin = 48 * density;
		scale = Math.min(dx > 0 ? (getWidth() - 2 * margin) / dx : Double.MAX_VALUE,
				dy > 0 ? (getHeight() - 2 * margin) / dy : Double.MAX_VALUE);
		if (scale == Double.MAX_VALUE || scale <= 0) {
			scale = 1;
		}
		return true;
	}

	private PointF toScreen(LatLng point) {
		return new PointF((float) (getWidth() / 2 + (point.longitude - centreLng) * lngFactor * scale),
				(float) (getHeight() / 2 - (point.latitude - centreLat) * scale));
	}

	private Bitmap icon(Marker marker) {
		int id = marker.getOptions().getIcon().getResourceId();
		if (icons.indexOfKey(id) < 0) {
			icons.put(id, BitmapFactory.decodeResource(getResources(), id));
		}
		return icons.get(id);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!project()) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * density);
		for (Polyline line : map.polylines) {
			paint.setColor(line.getColor());
			List<LatLng> points = line.getPoints();
			for (int i = 1; i < points.size(); i++) {
				PointF a = toScreen(points.get(i - 1)), b = toScreen(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : map.markers) {
			PointF p = toScreen(marker.getPosition());
			Bitmap bitmap = icon(marker);
			canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2, p.y - bitmap.getHeight(), null);
		}
		if (map.myLocation != null) {
			PointF p = toScreen(map.myLocation);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(p.x, p.y, 9 * density, paint);
			paint.setColor(Color.rgb(0x1E, 0x6F, 0xD9));
			canvas.drawCircle(p.x, p.y, 6 * density, paint);
		}
	}

	/** A tap within reach of a marker shows its info window; elsewhere it goes to the map-click listener. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		if (!project()) {
			return true;
		}
		float reach = 24 * density;
		for (Marker marker : new ArrayList<Marker>(map.markers)) {
			PointF p = toScreen(marker.getPosition());
			float top = p.y - icon(marker).getHeight();
			if (Math.abs(event.getX() - p.x) <= reach && event.getY() >= top - reach && event.getY() <= p.y + reach) {
				showInfoWindow(marker);
				return true;
			}
		}
		if (map.mapClickListener != null) {
			map.mapClickListener.onMapClick(new LatLng(centreLat - (event.getY() - getHeight() / 2) / scale,
					centreLng + (event.getX() - getWidth() / 2) / (lngFactor * scale)));
		}
		return true;
	}

	/** Shows the adapter's window above the marker (the app sets an adapter with its markers). */
	private void showInfoWindow(final Marker marker) {
		hideInfoWindow(infoMarker);
		View window = map.infoWindowAdapter.getInfoWindow(marker);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.infoWindowClickListener != null) {
					map.infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindow = window;
		infoMarker = marker;
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Called by Marker.hideInfoWindow: removes the window if it belongs to that marker. */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoMarker) {
			removeView(infoWindow);
			infoWindow = null;
			infoMarker = null;
		}
	}

	/** Places the info window above its marker's icon. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoWindow != null && project()) {
			PointF p = toScreen(infoMarker.getPosition());
			infoWindow.setX(p.x - infoWindow.getWidth() / 2);
			infoWindow.setY(p.y - icon(infoMarker).getHeight() - infoWindow.getHeight());
		}
	}
}
