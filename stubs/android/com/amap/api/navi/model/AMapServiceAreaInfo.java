// Stand-in for the AMap navigation SDK's AMapServiceAreaInfo: a motorway service area (walking routes pass none).
package com.amap.api.navi.model;

public class AMapServiceAreaInfo {
}
