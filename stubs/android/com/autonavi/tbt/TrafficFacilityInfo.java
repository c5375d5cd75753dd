// Stand-in for the AMap navigation engine's TrafficFacilityInfo: a traffic facility (walking routes pass none).
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
