// Stand-in for the AMap navigation SDK's navigation types: the stand-in walks a route as an emulation.
package com.amap.api.navi.enums;

public class NaviType {
	public static final int EMULATOR = 2;
}
