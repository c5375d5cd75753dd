// Stand-in for the AMap navigation SDK's navigation types: the stand-in walks a route as an emulation
// whatever the type.
package com.amap.api.navi.enums;

public class NaviType {
	public static final int GPS = 1;
}
