/*
 * Speaks navigation prompts: registered as an AMapNaviListener, it forwards only the two text
 * callbacks to a system TextToSpeech and ignores every other navigation event. Callers get the
 * shared instance with getInstance, call init to create the engine, and call destroy to shut it
 * down and drop the singleton so a later getInstance builds a new one. The engine starts
 * asynchronously, and onInit sets the Chinese locale once it reports success.
 */
package com.selmeria.shmarathon.gaodeLocation;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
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

import java.util.Locale;

/**
 * 导航语音播报：作为导航的监听者，把导航给出的提示文字用系统的TextToSpeech读出来。单例。
 */
public class TTSController implements AMapNaviListener, TextToSpeech.OnInitListener {
	/**
	 * Shared instance; null until the first getInstance and again after destroy.
	 */
	private static TTSController ttsManager;
	private Context mContext;
	private TextToSpeech mTts;

	private TTSController(Context context) {
		// The application context is kept so the singleton holds no Activity alive.
		mContext = context.getApplicationContext();
	}

	public static TTSController getInstance(Context context) {
		// Not synchronized; the first caller's context is used and contexts passed later are
		// ignored.
		if (ttsManager == null) {
			ttsManager = new TTSController(context);
		}
		return ttsManager;
	}

	public void init() {
		if (mTts == null) {
			// Repeated init calls reuse the existing engine; the engine reports readiness later
			// through onInit.
			mTts = new TextToSpeech(mContext, this);
		}
	}

	@Override
	public void onInit(int status) {
		// The mTts check covers destroy having run before initialization finished.
		if (status == TextToSpeech.SUCCESS && mTts != null) {
			mTts.setLanguage(Locale.CHINA);
		}
	}

	private void speak(String text) {
		if (mTts != null && text != null && text.length() > 0) {
			// QUEUE_ADD plays prompts in arrival order instead of cutting off the one being
			// spoken; the text doubles as the utterance id. Null or empty text is dropped before
			// reaching the engine.
			mTts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
		}
	}

	public void stopSpeaking() {
		if (mTts != null) {
			mTts.stop();
		}
	}

	public void destroy() {
		// Shutting down releases the engine; mTts is nulled so speak and stopSpeaking become
		// no-ops until init runs again.
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
		ttsManager = null;
	}

	@Override
	public void onGetNavigationText(int type, String text) {
		// Both text callbacks speak the text as given; the type argument is ignored.
		speak(text);
	}

	@Override
	public void onGetNavigationText(String text) {
		speak(text);
	}

	/**
	 * The remaining callbacks are required by AMapNaviListener and do nothing here.
	 */
	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}

	@Override
	public void onLocationChange(AMapNaviLocation location) {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onCalculateRouteSuccess(int[] routeIds) {
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
	}

	@Override
	public void onReCalculateRouteForYaw() {
	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
	}

	@Override
	public void onArrivedWayPoint(int wayPointIndex) {
	}

	@Override
	public void onGpsOpenStatus(boolean enabled) {
	}

	@Override
	public void onNaviInfoUpdate(NaviInfo naviInfo) {
	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
	}

	@Override
	public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
	}

	@Override
	public void showCross(AMapNaviCross cross) {
	}

	@Override
	public void hideCross() {
	}

	@Override
	public void showModeCross(AMapModelCross cross) {
	}

	@Override
	public void hideModeCross() {
	}

	@Override
	public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
	}

	@Override
	public void showLaneInfo(AMapLaneInfo laneInfo) {
	}

	@Override
	public void hideLaneInfo() {
	}

	@Override
	public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
	}

	@Override
	public void onCalculateRouteFailure(AMapCalcRouteResult result) {
	}

	@Override
	public void notifyParallelRoad(int parallelRoadType) {
	}

	@Override
	public void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos) {
	}

	@Override
	public void updateIntervalCameraInfo(AMapNaviCameraInfo startCamera,
			AMapNaviCameraInfo endCamera, int status) {
	}

	@Override
	public void updateAimlessModeStatistics(AimLessModeStat stat) {
	}

	@Override
	public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
	}

	@Override
	public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
	}

	@Override
	public void onPlayRing(int type) {
	}

	@Override
	public void onNaviRouteNotify(AMapNaviRouteNotifyData data) {
	}
}
