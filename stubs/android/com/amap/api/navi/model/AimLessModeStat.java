// Stand-in for the AMap navigation SDK's AimLessModeStat: statistics of driving without a route (never reported).
package com.amap.api.navi.model;

public class AimLessModeStat {
}
