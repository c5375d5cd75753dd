// Stand-in for the AMap location SDK's AMapLocation: an Android location fix with an error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException exception;

	AMapLocation(Location fix, int errorCode) {
		super(fix);
		exception = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
