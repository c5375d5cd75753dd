/*
 * Shows an AMap MapView with the route AMapNavi already holds drawn as a blue polyline, then
 * starts GPS navigation on that shared navigator. The activity forwards MapView lifecycle calls,
 * and onDestroy stops both navigation and TTSController speech, so leaving the screen ends
 * guidance.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.selmeria.shmarathon.gaodeLocation.TTSController;

/**
 * 步行导航：画出AMapNavi已规划好的线路并开始导航，导航提示由TTSController播报。
 */
public class GaoDeNaviActivity extends Activity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gaodenavi);
		mapView = (MapView) findViewById(R.id.simplenavimap);
		// The MapView must get its own onCreate with the saved state before use; the other
		// lifecycle methods mirror this pattern.
		mapView.onCreate(savedInstanceState);
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		AMapNavi aMapNavi = AMapNavi.getInstance(this);
		// With no calculated route, the path is null and no line is drawn, but navigation is still
		// started.
		AMapNaviPath path = aMapNavi.getNaviPath();
		if (path != null) {
			PolylineOptions line = new PolylineOptions();
			for (NaviLatLng point : path.getCoordList()) {
				line.add(new LatLng(point.getLatitude(), point.getLongitude()));
			}
			mapView.getMap().addPolyline(line.color(Color.BLUE));
		}
		aMapNavi.startNavi(NaviType.GPS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Stops the same singleton navigator that onCreate started.
		AMapNavi.getInstance(this).stopNavi();
		TTSController.getInstance(this).stopSpeaking();
	}
}
