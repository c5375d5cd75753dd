// Stand-in for the AMap location SDK's LocationManagerProxy: a device stand-in that hands requests on
// to Android's LocationManager and delivers its fixes, as AMapLocation, on the main thread.
package com.amap.api.location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	/** Error code of the AMapLocation that answers a one-fix request when no asked provider is on. */
	private static final int ERROR_NO_PROVIDER = 1;
	private static LocationManagerProxy instance;
	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, List<LocationListener>> requests = new HashMap<AMapLocationListener, List<LocationListener>>();
	private boolean gpsEnabled;

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** One proxy per application. */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new LocationManagerProxy(application);
		}
		return instance;
	}

	/** Whether later "lbs" requests also ask the GPS provider (off at first). */
	public void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		requestLocationData(provider, minTime, minDistance, listener);
	}

	/**
	 * "lbs" asks the network provider (and GPS when enabled), any other name that provider. A negative
	 * minTime asks for one fix; if none of the providers is on, that request is answered at once with
	 * an AMapLocation carrying an error code. Updates wait for a provider to be switched on.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		List<String> asked = new ArrayList<String>();
		if ("lbs".equals(provider)) {
			asked.add(LocationManager.NETWORK_PROVIDER);
			if (gpsEnabled) {
				asked.add(LocationManager.GPS_PROVIDER);
			}
		} else {
			asked.add(provider);
		}
		final boolean once = minTime < 0;
		boolean on = false;
		for (String name : new ArrayList<String>(asked)) {
			if (manager.getAllProviders().contains(name)) {
				on |= manager.isProviderEnabled(name);
			} else {
				asked.remove(name);
			}
		}
		if (once && !on) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onLocationChanged(new AMapLocation(new Location(provider), ERROR_NO_PROVIDER));
				}
			});
			return;
		}
		for (String name : asked) {
			LocationListener forward = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (once) {
						removeUpdates(listener);
					}
					listener.onLocationChanged(new AMapLocation(location, 0));
				}
			};
			if (!requests.containsKey(listener)) {
				requests.put(listener, new ArrayList<LocationListener>());
			}
			requests.get(listener).add(forward);
			manager.requestLocationUpdates(name, Math.max(minTime, 0), minDistance, forward, Looper.getMainLooper());
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		List<LocationListener> forwards = requests.remove(listener);
		if (forwards != null) {
			for (LocationListener forward : forwards) {
				manager.removeUpdates(forward);
			}
		}
	}

	/** Stops every request; the next getInstance makes a new proxy. */
	public void destory() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(requests.keySet())) {
			removeUpdates(listener);
		}
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
