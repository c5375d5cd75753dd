// Stand-in for the AMap navigation SDK's AMapLaneInfo: lane information (walking routes have no lanes).
package com.amap.api.navi.model;

public class AMapLaneInfo {
}
