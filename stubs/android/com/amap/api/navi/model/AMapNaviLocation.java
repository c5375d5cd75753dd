// Stand-in for the AMap navigation SDK's AMapNaviLocation: a navigation position (the stand-in reports positions in NaviInfo).
package com.amap.api.navi.model;

public class AMapNaviLocation {
}
