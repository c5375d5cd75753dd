// Stand-in for the AMap map SDK's UiSettings: the stand-in map draws no controls.
package com.amap.api.maps;

public class UiSettings {
	/** Accepted; there is no button to show or hide. */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
