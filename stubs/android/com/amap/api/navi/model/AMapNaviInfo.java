// Stand-in for the AMap navigation SDK's AMapNaviInfo: extended guidance information (the stand-in reports NaviInfo).
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
