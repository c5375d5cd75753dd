// Stand-in for the AMap navigation SDK's engine: it plans a walking route as a straight great-circle
// line split into steps, and walks it as an emulation; every report reaches the listeners on the
// main thread.
package com.amap.api.navi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

public class AMapNavi {
	private static final double EARTH_RADIUS = 6371000;
	/** Walking speed in metres per second. */
	private static final double WALK_SPEED = 1.2;
	/** Longest step of a route in metres; the emulation walks one step a second. */
	private static final double STEP = 50;
	/** Error code reported when a route lacks its start or its end. */
	private static final int ERROR_NO_POINT = 1;
	private static AMapNavi instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
	private List<NaviLatLng> route;
	private double routeLength;
	private int routeId;
	private int step;
	private final Runnable walker = new Runnable() {
		@Override
		public void run() {
			walk();
		}
	};

	private AMapNavi(Context context) {
		this.context = context;
	}

	/** One engine per application. */
	public static synchronized AMapNavi getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new AMapNavi(application);
		}
		return instance;
	}

	public void setAMapNaviListener(AMapNaviListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeAMapNaviListener(AMapNaviListener listener) {
		listeners.remove(listener);
	}

	private List<AMapNaviListener> listeners() {
		return new ArrayList<AMapNaviListener>(listeners);
	}

	/**
	 * Plans the route and reports onCalculateRouteSuccess with its id, or onCalculateRouteFailure
	 * when a point is missing. Returns whether planning started.
	 */
	public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		handler.removeCallbacks(walker);
		if (from == null || to == null) {
			route = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (AMapNaviListener listener : listeners()) {
						listener.onCalculateRouteFailure(ERROR_NO_POINT);
					}
				}
			});
			return false;
		}
		double lat1 = Math.toRadians(from.getLatitude()), lng1 = Math.toRadians(from.getLongitude());
		double lat2 = Math.toRadians(to.getLatitude()), lng2 = Math.toRadians(to.getLongitude());
		// haversine: the central angle between the two points
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
		double angle = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
		routeLength = angle * EARTH_RADIUS;
		int steps = Math.max(1, (int) Math.ceil(routeLength / STEP));
		route = new ArrayList<NaviLatLng>();
		for (int i = 0; i <= steps; i++) {
			double f = (double) i / steps;
			if (angle == 0) {
				route.add(to);
				continue;
			}
			// the point a fraction f along the great circle
			double a = Math.sin((1 - f) * angle) / Math.sin(angle), b = Math.sin(f * angle) / Math.sin(angle);
			double x = a * Math.cos(lat1) * Math.cos(lng1) + b * Math.cos(lat2) * Math.cos(lng2);
			double y = a * Math.cos(lat1) * Math.sin(lng1) + b * Math.cos(lat2) * Math.sin(lng2);
			double z = a * Math.sin(lat1) + b * Math.sin(lat2);
			route.add(new NaviLatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
					Math.toDegrees(Math.atan2(y, x))));
		}
		final int[] ids = { ++routeId };
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AMapNaviListener listener : listeners()) {
					listener.onCalculateRouteSuccess(ids);
				}
			}
		});
		return true;
	}

	/**
	 * Walks the last planned route, one step a second, whatever the type (the stand-in has no
	 * satellite guidance): onStartNavi, then onNaviInfoUpdate at each point, spoken guidance at the
	 * start and before the last step, onArriveDestination and onEndEmulatorNavi at the end.
	 * Returns false when no route is planned.
	 */
	public boolean startNavi(final int naviType) {
		if (route == null) {
			return false;
		}
		handler.removeCallbacks(walker);
		step = 0;
		for (AMapNaviListener listener : listeners()) {
			listener.onStartNavi(naviType);
		}
		handler.post(walker);
		return true;
	}

	/** The last planned route, or null when none is planned. */
	public AMapNaviPath getNaviPath() {
		return route == null ? null : new AMapNaviPath(route);
	}

	/** Stops walking the route; the route stays planned. */
	public void stopNavi() {
		handler.removeCallbacks(walker);
	}

	private void walk() {
		int steps = route.size() - 1;
		int left = (int) Math.round(routeLength * (steps - step) / steps);
		NaviInfo info = new NaviInfo(route.get(step), left, (int) Math.round(left / WALK_SPEED));
		String text = null;
		if (step == 0) {
			text = "开始步行导航，全程" + left + "米，约需" + Math.max(1, Math.round(left / WALK_SPEED / 60)) + "分钟";
		} else if (step == steps - 1) {
			text = "前方" + left + "米到达目的地";
		} else if (step == steps) {
			text = "已到达目的地，本次导航结束";
		}
		for (AMapNaviListener listener : listeners()) {
			listener.onNaviInfoUpdate(info);
			if (text != null) {
				listener.onGetNavigationText(1, text);
			}
			if (step == steps) {
				listener.onArriveDestination();
				listener.onEndEmulatorNavi();
			}
		}
		if (step++ < steps) {
			handler.postDelayed(walker, 1000);
		}
	}

	/** Stops walking, forgets the route and the listeners; the next getInstance makes a new engine. */
	public void destroy() {
		handler.removeCallbacks(walker);
		listeners.clear();
		route = null;
		synchronized (AMapNavi.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
