// Stand-in for the AMap navigation SDK's AMapNaviTrafficFacilityInfo: a traffic facility (walking routes pass none).
package com.amap.api.navi.model;

public class AMapNaviTrafficFacilityInfo {
}
