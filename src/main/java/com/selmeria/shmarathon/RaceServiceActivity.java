/*
 * Builds and drives a race-services menu. AsynLoadItem fetches the race's navigation data and
 * fills listInfo with map rows, then chains AsynLoadStorageCar, which may append one storage-car
 * row and set mNaviEnd. Tapping a row either opens a web view with its url or, for rows whose url
 * is "native", opens the package screen or asks for a network location and a walking route.
 * mLocationListener fills mNaviStart; the shared AMapNavi instance reports the route back through
 * onCalculateRouteSuccess or onCalculateRouteFailure. Only those two callbacks and onDestroy do
 * any work among the navigation listener methods.
 */
package com.selmeria.shmarathon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.navi.AMapNavi;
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
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.selmeria.shmarathon.adapter.RaceServiceAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceServiceActivity extends SwipeBackActivity implements
		AMapNaviListener {
	private ListView listview;

	private RaceServiceAdapter adapter;

	/**
	 * Each row is a map with the keys itemName, title, url and type; the adapter shows the same
	 * list and the click handler reads it by position, so a row's index on screen is its index
	 * here. Rows are only appended, never removed.
	 */
	private List<Map<String, Object>> listInfo = new ArrayList<Map<String, Object>>();

	private TextView title_race_tv;

	private SwipeBackLayout mSwipeBackLayout;

	private ProgressDialog mProgressDialog;

	/**
	 * Set only by mLocationListener after a successful fix; it stays null until a location request
	 * from a storage-car click has answered.
	 */
	private NaviLatLng mNaviStart = null;

	/**
	 * Filled from the storage-car response. It stays null when the race has no storage car or the
	 * response has no longitude or latitude.
	 */
	private NaviLatLng mNaviEnd;

	/**
	 * Created on the first storage-car click and null before that, which is why onDestroy checks
	 * it before removing the listener.
	 */
	private LocationManagerProxy mLocationManger;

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
	public void onGetNavigationText(int type, String text) {
	}

	@Override
	public void onGetNavigationText(String text) {
	}

	@Override
	public void onEndEmulatorNavi() {
	}

	@Override
	public void onArriveDestination() {
	}

	@Override
	public void onCalculateRouteFailure(int errorCode) {
		// Closes the "route planning" spinner that was shown right after calculateWalkRoute.
		dissmissProgressDialog();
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
	public void onCalculateRouteSuccess(int[] routeIds) {
		dissmissProgressDialog();
		// No route data is put in the intent; GaoDeNaviActivity gets nothing from this screen but
		// the start.
		Intent intent = new Intent(this, GaoDeNaviActivity.class);

		// Brings an existing GaoDeNaviActivity forward instead of stacking a second copy on top of
		// this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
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

	/**
	 * Route results reach this screen only through the int-based overloads above; these
	 * result-object variants do nothing.
	 */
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
	public void updateAimlessModeCongestionInfo(
			AimLessModeCongestionInfo info) {
	}

	@Override
	public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
	}

	@Override
	public void onPlayRing(int type) {
	}

	@Override
	public void onInitNaviFailure() {
	}

	@Override
	public void onInitNaviSuccess() {
	}

	@Override
	public void onNaviRouteNotify(AMapNaviRouteNotifyData data) {
	}

	/**
	 * AMapNavi.getInstance hands out a shared object registered with this activity in onCreate.
	 * Unregistering keeps route and location callbacks from reaching a destroyed screen.
	 */
	protected void onDestroy() {
		super.onDestroy();
		AMapNavi.getInstance(this).removeAMapNaviListener(this);
		if (mLocationManger != null) {
			mLocationManger.removeUpdates(mLocationListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the login screen opened by AsynLoadItem when no token is stored; the
		// reload takes the competition code again from the launching intent.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			AsynLoadItem(getIntent().getStringExtra("competitionCode"));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.race_service_layout);
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new RaceServiceAdapter(RaceServiceActivity.this, listInfo);
		title_race_tv = (TextView) findViewById(R.id.title_race_tv);

		Intent intent1 = getIntent();
		// Final because the row-click listener captures it and hands it on to
		// PackagePointActivity.
		final String competitionCode = intent1
				.getStringExtra("competitionCode");
		String title = intent1.getStringExtra("Title");
		// Only an empty string keeps the layout's default title; any other value, including a
		// missing extra (null), is passed to setText.
		if (!"".equals(title)) {
			title_race_tv.setText(title);
		}

		listview.setAdapter(adapter);

		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		AsynLoadItem(competitionCode);

		// Registers this activity for the route callbacks; onDestroy removes it again.
		AMapNavi.getInstance(this).setAMapNaviListener(this);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// A url of "native" marks rows handled inside the app, and then type decides:
				// "package" opens the package screen, "storageCard" starts location and routing. A
				// native row of any other type does nothing. Rows with a real url open in the web
				// view.
				if (listInfo.get(position).get("url").toString().equals("native")) {
					if (listInfo.get(position).get("type").toString()
							.equals("package")) {
						Intent intent = new Intent(RaceServiceActivity.this,
								PackagePointActivity.class);
						intent.putExtra("competitionCode", competitionCode);
						startActivity(intent);
					}

					if (listInfo.get(position).get("type").toString()
							.equals("storageCard")) {
						// Location comes from the "lbs" provider with GPS turned off just after,
						// so the fix is network-based; the answer arrives later in
						// mLocationListener.
						mLocationManger = LocationManagerProxy.getInstance(RaceServiceActivity.this);
						mLocationManger.requestLocationData("lbs", -1, 15, mLocationListener);
						mLocationManger.setGpsEnable(false);

						// Both points must already be known when the row is tapped: mNaviStart
						// comes only from an earlier location answer, and mNaviEnd only from a
						// storage-car response that had coordinates. If either is missing, the tap
						// only starts the location request.
						if (mNaviStart != null && mNaviEnd != null) {
							AMapNavi.getInstance(RaceServiceActivity.this).calculateWalkRoute(mNaviStart, mNaviEnd);
							showProgressDialog();
						}
					}
				} else {
					// 参数说明：第一个为调用者的context，第二个为目标类
					Intent intent = new Intent(RaceServiceActivity.this, WebViewActivity.class);
					// 跳转传参说明：第一个为key，第二个为value
					intent.putExtra("Url", listInfo.get(position).get("url").toString());
					// The row title serves as the title bar text, the page title and the share
					// content alike.
					intent.putExtra("Titlebar", listInfo.get(position).get("title").toString());
					intent.putExtra("Title", listInfo.get(position).get("title").toString());
					intent.putExtra("Content", listInfo.get(position).get("title").toString());
					intent.putExtra("Share", true);
					startActivity(intent);
				}
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes with the swipe-back slide-out, the same as the hardware back key.
				scrollToFinishActivity();
			}
		});
	}

	/**
	 * Loads the fixed rows, start points and end points, then chains AsynLoadStorageCar, so the
	 * storage-car row always comes after all of these. Without a stored token the login screen is
	 * opened with request code 1 and nothing is sent; onActivityResult loads the rows once the login
	 * succeeds.
	 */
	private void AsynLoadItem(final String code) {
		if ("".equals(Tools.getToken(RaceServiceActivity.this))) {
			Toast.makeText(RaceServiceActivity.this, "请先登录",
					Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(RaceServiceActivity.this,
					LoginActivity.class), 1);
			return;
		}
		// This progress is cancelled in either callback below, before any parsing, so a parsing
		// error cannot leave it on screen.
		Tools.showProgress(RaceServiceActivity.this, "正在获取数据，请稍候...");

		// All parameters go in the query string; the competition code is joined in as given.
		String url = Constants.SERVER_URL
				+ "?method=shm.competition.navigation&"
				+ "competitionCode=" + code + "&os_type=android&os_version="
				+ Tools.getOSVersion() + "&app_version="
				+ Tools.getVersion(RaceServiceActivity.this) + "&app_language="
				+ getResources().getConfiguration().locale.getLanguage()
				+ "&channel=android&token="
				+ Tools.getToken(RaceServiceActivity.this);

		// the token is left out of the log
		Log.d("send", url.substring(0, url.indexOf("&token=")));

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		client.addHeader("Authorization",
				Tools.CreateSign(url.substring(url.indexOf("?") + 1)));

		// params is empty, since every parameter is already in the url.
		client.get(RaceServiceActivity.this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.cancelProgress();
						Toast.makeText(RaceServiceActivity.this, "获取赛事信息失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						Tools.cancelProgress();
						try {
							// 返回数据response
							String result = new String(response, "UTF-8");
							Log.d("response", result);

							JSONObject jsonObject = new JSONObject(result);
							// getBoolean throws JSONException when "successful" is missing; the
							// catch below only prints it, and no rows are added.
							boolean successful = jsonObject
									.getBoolean("successful");
							if (!successful) {
								// The whole response is handed to Tools.TokenIsValid; no rows are
								// added in this branch.
								Tools.TokenIsValid(RaceServiceActivity.this,
										jsonObject);
							} else { // 成功
								JSONObject data = jsonObject
										.getJSONObject("data");
								if (data != null) {

									// optString gives "" when routeMapHref is missing, so the
									// route-map row then carries an empty url.
									String competitionMap = data
											.optString("routeMapHref");

									// 领取装备
									Map<String, Object> packageItem = new HashMap<String, Object>();
									// Fixed row order: package first, route map second, then all
									// start points, then all end points; the storage-car row can
									// only come after these.
									packageItem.put("itemName", "领取装备");
									packageItem.put("title", "领取装备");
									packageItem.put("url", "native");
									packageItem.put("type", "package");
									listInfo.add(packageItem);

									// 赛道示意图
									Map<String, Object> routeMapItem = new HashMap<String, Object>();
									routeMapItem.put("itemName", "赛道示意图");
									routeMapItem.put("title", "赛道示意图");
									routeMapItem.put("url", competitionMap);
									routeMapItem.put("type", "map");
									listInfo.add(routeMapItem);

									// 导航
									JSONArray startPointArray = data
											.optJSONArray("startPoint");
									// optJSONArray returns null when the key is missing or not an
									// array, and then no start rows are added.
									if (startPointArray != null) {
										for (int i = 0; i < startPointArray
												.length(); i++) {
											// getJSONObject throws when an element is not an
											// object; rows added so far stay in the list, but the
											// storage-car request and the refresh below are then
											// skipped.
											JSONObject _object = startPointArray
													.getJSONObject(i);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("itemName",
													_object.optString("itemName"));
											map.put("title", _object
													.optString("startPoint_title"));
											map.put("url", _object
													.optString("startPoint_amapHref"));
											// Start rows get type "start" and end rows "stop";
											// neither type is handled natively, so they open their
											// amap url in the web view.
											map.put("type", "start");
											listInfo.add(map);
										}
									}

									JSONArray endPointsArray = data
											.optJSONArray("endPoints");
									if (endPointsArray != null) {
										for (int i = 0; i < endPointsArray
												.length(); i++) {
											JSONObject _object = endPointsArray
													.getJSONObject(i);
											Map<String, Object> map = new HashMap<String, Object>();
											map.put("itemName",
													_object.optString("itemName"));
											map.put("title", _object
													.optString("endPoint_title"));
											map.put("url", _object
													.optString("endPoint_amapHref"));
											map.put("type", "stop");
											listInfo.add(map);
										}
									}

									// The storage-car request starts only now, so its row always
									// lands after the start and end rows.
									AsynLoadStorageCar(code);

									adapter.notifyDataSetChanged();
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/*
	 * 接口名称：存衣车信息
	 */
	private void AsynLoadStorageCar(String competitionCode) {

		// Same query layout and signing as AsynLoadItem, with method shm.competition.storageCar.
		String url = Constants.SERVER_URL
				+ "?method=shm.competition.storageCar&"
				+ "competitionCode=" + competitionCode
				+ "&os_type=android&os_version=" + Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(RaceServiceActivity.this)
				+ "&app_language=" + getResources().getConfiguration().locale.getLanguage()
				+ "&channel=android&token="
				+ Tools.getToken(RaceServiceActivity.this);

		// the token is left out of the log
		Log.d("send", url.substring(0, url.indexOf("&token=")));

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		client.addHeader("Authorization",
				Tools.CreateSign(url.substring(url.indexOf("?") + 1)));

		client.get(RaceServiceActivity.this, url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// This request shows no progress of its own; AsynLoadItem already
						// cancelled its progress before sending this one.
						Tools.cancelProgress();
						Toast.makeText(RaceServiceActivity.this, "获取存衣车信息失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						Tools.cancelProgress();
						try {
							// 返回数据response
							String result = new String(response, "UTF-8");
							Log.d("response", result);
							JSONObject jsonObject = new JSONObject(result);
							boolean successful = jsonObject
									.getBoolean("successful");
							if (!successful) {
								Tools.TokenIsValid(RaceServiceActivity.this,
										jsonObject);
							} else { // 成功

								JSONObject data = jsonObject
										.getJSONObject("data");
								if (data != null) {

									Map<String, Object> map = new HashMap<String, Object>();

									// optBoolean is false when the flag is missing, and then no
									// row is added; the list is still refreshed.
									if (data.optBoolean("storageCardExists")) {
										map.put("type", "storageCard");
										map.put("url", "native");
										map.put("itemName", "存衣车导航");

										String car_name = data
												.optString("storageCarName");
										String long_itu = data
												.optString("storageCarLongitude");
										String lati_tu = data
												.optString("storageCarLatitude");
										double longitudeValue = 0;
										double latitudeValue = 0;
										// Coordinates are used only when both strings are
										// non-empty; otherwise mNaviEnd stays as it was and
										// routing cannot start.
										if (car_name != null && long_itu.length() > 0 && lati_tu.length() > 0) {
											longitudeValue = Double
													.parseDouble(long_itu);
											latitudeValue = Double
													.parseDouble(lati_tu);
											// NaviLatLng takes latitude first: longitude "121.47"
											// and latitude "31.23" become NaviLatLng(31.23,
											// 121.47).
											mNaviEnd = new NaviLatLng(
													latitudeValue,
													longitudeValue);
										}

										// Replaces the itemName set above, with the car name in
										// brackets: a name "A" gives "存衣车导航(A)", and an empty name
										// gives "存衣车导航()".
										map.put("itemName", "存衣车导航"
												+ "(" + car_name + ")");
										map.put("title", "赛事存衣车");

										listInfo.add(map);
									}
									adapter.notifyDataSetChanged();
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void showProgressDialog() {// 显示进度框
		// One dialog is created and reused by every later call; being cancelable, the user can
		// close it before any route callback arrives.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage("线路规划中");
		mProgressDialog.show();
	}

	private void dissmissProgressDialog() {// 隐藏进度框
		// Does nothing when no dialog was ever created, as when location answers before any route
		// was asked for.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}

	/**
	 * Only the AMapLocation overload of onLocationChanged acts; the other callbacks are empty.
	 */
	private AMapLocationListener mLocationListener = new AMapLocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			// A fix counts only when the location is present and its error code is 0; otherwise
			// mNaviStart keeps its earlier value.
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				mNaviStart = new NaviLatLng(amapLocation.getLatitude(),
						amapLocation.getLongitude());
				// Closes the route dialog if one is open, even though that dialog belongs to route
				// planning, not to location.
				dissmissProgressDialog();
			} else {
				Toast.makeText(getApplicationContext(),
						"定位出现异常，请检查网络", Toast.LENGTH_LONG).show();
				dissmissProgressDialog();
			}
		}
	};

}
