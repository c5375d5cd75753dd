// Stand-in for the AMap navigation SDK's AMapNaviCameraInfo: a road camera (walking routes pass none).
package com.amap.api.navi.model;

public class AMapNaviCameraInfo {
}
