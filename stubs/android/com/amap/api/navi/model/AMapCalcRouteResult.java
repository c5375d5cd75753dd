// Stand-in for the AMap navigation SDK's AMapCalcRouteResult: a route calculation result (the stand-in reports routes through the int[] form).
package com.amap.api.navi.model;

public class AMapCalcRouteResult {
}
