// Stand-in for the AMap navigation SDK's listener: every callback the app's navigation listeners
// implement. The stand-in engine calls onCalculateRouteSuccess(int[]), onStartNavi,
// onGetNavigationText(int, String), onArriveDestination and onEndEmulatorNavi; the others stay silent.
package com.amap.api.navi;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/**
 * Receives the navigation engine's reports: in the shown engine, onCalculateRouteSuccess is posted
 * to the main thread after planning, onStartNavi comes straight from startNavi, and on the final
 * step each listener gets the closing text, then onArriveDestination, then onEndEmulatorNavi.
 */
public interface AMapNaviListener {
	void onInitNaviFailure();

	void onInitNaviSuccess();

	void onStartNavi(int type);

	void onTrafficStatusUpdate();

	void onLocationChange(AMapNaviLocation location);

	void onGetNavigationText(int type, String text);

	void onGetNavigationText(String text);

	void onEndEmulatorNavi();

	void onArriveDestination();

	void onCalculateRouteFailure(int errorCode);

	void onReCalculateRouteForYaw();

	void onReCalculateRouteForTrafficJam();

	void onArrivedWayPoint(int wayPointIndex);

	void onGpsOpenStatus(boolean enabled);

	void onNaviInfoUpdate(NaviInfo naviInfo);

	void onNaviInfoUpdated(AMapNaviInfo naviInfo);

	void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info);

	void OnUpdateTrafficFacility(TrafficFacilityInfo info);

	void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos);

	void onCalculateRouteSuccess(int[] routeIds);

	void showCross(AMapNaviCross cross);

	void hideCross();

	void showModeCross(AMapModelCross cross);

	void hideModeCross();

	void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo);

	void showLaneInfo(AMapLaneInfo laneInfo);

	void hideLaneInfo();

	void onCalculateRouteSuccess(AMapCalcRouteResult result);

	void onCalculateRouteFailure(AMapCalcRouteResult result);

	void notifyParallelRoad(int parallelRoadType);

	void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos);

	void updateIntervalCameraInfo(AMapNaviCameraInfo startCamera, AMapNaviCameraInfo endCamera, int status);

	void updateAimlessModeStatistics(AimLessModeStat stat);

	void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);

	void onServiceAreaUpdate(AMapServiceAreaInfo[] infos);

	void onPlayRing(int type);

	void onNaviRouteNotify(AMapNaviRouteNotifyData data);
}
