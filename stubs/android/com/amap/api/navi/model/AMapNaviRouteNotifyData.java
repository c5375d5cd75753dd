// Stand-in for the AMap navigation SDK's AMapNaviRouteNotifyData: a route notice (the stand-in issues none).
package com.amap.api.navi.model;

public class AMapNaviRouteNotifyData {
}
