// Stand-in for the AMap navigation SDK's AMapNaviCross: a junction picture (never shown by the stand-in).
package com.amap.api.navi.model;

public class AMapNaviCross {
}
