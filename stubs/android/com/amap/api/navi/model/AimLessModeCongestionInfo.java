// Stand-in for the AMap navigation SDK's AimLessModeCongestionInfo: congestion while driving without a route (never reported).
package com.amap.api.navi.model;

public class AimLessModeCongestionInfo {
}
