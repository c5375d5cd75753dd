// Stand-in for the AMap navigation SDK's engine: it plans a walking route as a straight line split
// into steps, and walks it as an emulation; every report reaches the listeners on the main thread.
package com.amap.api.navi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

public class AMapNavi {
	/** Walking speed in metres per second. */
	private static final double WALK_SPEED = 1.2;
	/** Longest step of a route in metres; the emulation walks one step a second. */
	private static final double STEP = 50;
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

	/** Plans the route and reports onCalculateRouteSuccess with its id. */
	public void calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
		handler.removeCallbacks(walker);
		float[] length = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), length);
		routeLength = length[0];
		int steps = Math.max(1, (int) Math.ceil(routeLength / STEP));
		route = new ArrayList<NaviLatLng>();
		for (int i = 0; i <= steps; i++) {
			double f = (double) i / steps;
			route.add(new NaviLatLng(from.getLatitude() + f * (to.getLatitude() - from.getLatitude()),
					from.getLongitude() + f * (to.getLongitude() - from.getLongitude())));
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
	}

	/**
	 * Walks the last planned route, one step a second, whatever the type (the stand-in has no
	 * satellite guidance): onStartNavi, then spoken guidance at the start, before the last step and
	 * at the end, with onArriveDestination and onEndEmulatorNavi. Without a planned route it does nothing.
	 */
	public void startNavi(final int naviType) {
		if (route == null) {
			return;
		}
		handler.removeCallbacks(walker);
		step = 0;
		for (AMapNaviListener listener : listeners()) {
			listener.onStartNavi(naviType);
		}
		handler.post(walker);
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
		String text = null;
		if (step == 0) {
			text = "开始步行导航，全程" + left + "米，约需" + Math.max(1, Math.round(left / WALK_SPEED / 60)) + "分钟";
		} else if (step == steps - 1) {
			text = "前方" + left + "米到达目的地";
		} else if (step == steps) {
			text = "已到达目的地，本次导航结束";
		}
		for (AMapNaviListener listener : listeners()) {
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
