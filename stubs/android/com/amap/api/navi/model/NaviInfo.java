// Stand-in for the AMap navigation SDK's NaviInfo: guidance progress (the app reads none; the stand-in reports none).
package com.amap.api.navi.model;

public class NaviInfo {
}
