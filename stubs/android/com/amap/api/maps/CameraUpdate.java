// Stand-in for the AMap map SDK's CameraUpdate: a camera move, which the stand-in map, always fitting
// everything it holds, does not need to keep.
package com.amap.api.maps;

public class CameraUpdate {
}
