// Stand-in for the AMap navigation SDK's AMapModelCross: a 3D junction model (never shown by the stand-in).
package com.amap.api.navi.model;

public class AMapModelCross {
}
