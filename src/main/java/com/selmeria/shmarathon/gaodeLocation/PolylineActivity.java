/*
 * Shows a race route and its facility markers on an AMap map. While voice mode is on, it plays an
 * audio alert when the runner comes within 0.5 km of a facility that has not yet been announced.
 * Route points and POIs are read at start-up from JSON cached in shared preferences. AsynGetRoute
 * can refresh that cache and rebuild the GPS_TABLE rows that the location callback reads and marks
 * as played. Voice mode is the shared flag flagVoice: the countdown broadcast or the continue
 * button sets it, the stop button clears it, and while it is set the back key and back icon refuse
 * to leave. The map calls activate and deactivate to start and stop location updates, and each fix
 * feeds both the my-location layer and the alert check.
 */
package com.selmeria.shmarathon.gaodeLocation;

import com.selmeria.shmarathon.Constants;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.CustomToast;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赛道路线图及补给点语音播报
 */
public class PolylineActivity extends Activity implements AMap.OnMapLoadedListener,
		AMap.OnMapClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		LocationSource,AMapLocationListener{
	private static final int ALPHA_MAX = 255;
	private static final int WIDTH_MAX = 50;
	private static final int HUE_MAX = 255;
	private AMap aMap;
	private MapView mapView;
	private LatLng latlng = new LatLng(36.061, 103.834);
	private TextView textView;
	private Marker currentMarker;
	private Polyline polyline;
	private Animation animation;
	private Animation animation2;
	private ImageView image_Back;
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	private LatLng myLocation = null;
	/**
	 * Holds whichever clip is playing, either the start cue or a facility announcement, so each
	 * new clip and the stop button can stop and release the previous one first.
	 */
	private MediaPlayer mediaPlayer = null;
	private ContentResolver resolver;
	ArrayList<HashMap<String, String>> gpsArray;
	LinearLayout layout_button;
	Button button_start = null;
	Button button_stop = null;
	Button button_continue = null;
	Button button_longpress = null;
	/**
	 * True while voice mode is on; facility alerts play only then, and leaving the screen is
	 * blocked until it is cleared.
	 */
	boolean flagVoice=false;
	MediaPlayer mp;
	private MyListener listener=null;
	/**
	 * Keeps onResume from registering the receiver again on each resume, and tells onDestroy
	 * whether there is anything to unregister.
	 */
	private Boolean MyListenerIsRegistered=false;
	private int count=3;

    /**
     * Read from the launching intent, which must carry extras, and compared with the current time
     * when the start button is pressed.
     */
    private String competitionDate="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
        initButton();
        // getExtras() is dereferenced directly, so an intent without extras fails here.
        competitionDate=getIntent().getExtras().getString("competitionDate");
		image_Back=(ImageView) findViewById(R.id.btn_back);
		image_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flagVoice) {
					CustomToast.showToast(getBaseContext(), "请先停止语音播报", 3000);
				} else {
					PolylineActivity.this.finish();
				}
			}
		});
		// The receiver is only created here; onResume registers it.
		listener=new MyListener();
		try {
			// Draws from the cached JSON strings; if either cannot be parsed, the map is set up
			// with no route and no markers.
			init(new JSONArray(Util.getSharedPreferences(this, "routeMap")), new JSONArray(Util.getSharedPreferences(this, "pois")));
		} catch (JSONException e) {
			e.printStackTrace();
			init(new JSONArray(), new JSONArray());
		}
	}

	/**
	 * Each button gets a numeric tag that btnOnClickListener switches on: 1 start, 2 long-press
	 * button, 3 continue, 4 stop.
	 */
	private void initButton() {
		button_start = (Button) findViewById(R.id.button_start);
		button_start.setTag(1);
		button_longpress = (Button) findViewById(R.id.button_longpress);
		button_longpress.setTag(2);
		layout_button = (LinearLayout) findViewById(R.id.layout_button);
		// A long press swaps the start and long-press buttons for the continue/stop row. Returning
		// false leaves the press unconsumed, so the ordinary click (case 2, a no-op) can still
		// follow.
		button_longpress.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				button_longpress.setVisibility(View.GONE);
				button_start.setVisibility(View.GONE);
				layout_button.setVisibility(View.VISIBLE);
				return false;
			}});
		button_continue = (Button) findViewById(R.id.button_continue);
		button_continue.setTag(3);
		button_stop = (Button) findViewById(R.id.button_stop);
		button_stop.setTag(4);
		button_start.setOnClickListener(btnOnClickListener);
		button_longpress.setOnClickListener(btnOnClickListener);
		button_continue.setOnClickListener(btnOnClickListener);
		button_stop.setOnClickListener(btnOnClickListener);
	}
	
	private View.OnClickListener btnOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag set in initButton selects the action; a view without a tag would throw here.
			int sid=Integer.valueOf(v.getTag().toString());
			switch(sid){
			case 1://点击
				String currentTime=Tools.getCurrentTime();
				// Only the results "before" and "true" lead anywhere; any other result from the
				// date check does nothing.
				if(Tools.isDateValid(currentTime, competitionDate).equals("before")){
					Toast.makeText(PolylineActivity.this, "比赛尚未开始，该功能暂不开放", 3000).show();
				}else if(Tools.isDateValid(currentTime, competitionDate).equals("true")){
					// Plays the start cue and shows a countdown dialog that cannot be dismissed.
					// Voice mode itself is turned on later, by the countdown broadcast handled in
					// MyListener.
					mediaPlayer= MediaPlayer.create(PolylineActivity.this, R.raw.start);//起跑提示
					mediaPlayer.setLooping(false);
					mediaPlayer.start();
					CountdownDialog dialog=new CountdownDialog(PolylineActivity.this, R.style.activity_translucent,R.layout.activity_countdown);
					dialog.setCancelable(false);
					dialog.show();
				}
				break;
			case 2://长按
				break;
			case 3://继跑
				
				// Resumes announcements without touching GPS_TABLE, so facilities already marked
				// as played stay silent.
				flagVoice=true;
				layout_button.setVisibility(View.GONE);
				break;
			case 4://停跑
				flagVoice=false;
				// Releases the current clip so no alert keeps playing after voice mode is turned
				// off.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				layout_button.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	// 请求路线图
	private void AsynGetRoute(final String competitionCode) {
		String ostype = "android";
		String appVersion = Tools.getVersion(this);
		String osVersion = Build.VERSION.RELEASE;
		// Builds a GET query with the competition code, client details, locale language and token.
		// No extra request parameters are passed.
		String url = Constants.SERVER_URL + "?method=shm.competition.routeMap&competitionCode="
				+ competitionCode
				+ "&os_type="
				+ ostype
				+ "&os_version="
				+ osVersion
				+ "&app_version="
				+ appVersion
				+ "&app_language="
				+ getResources().getConfiguration().locale.getLanguage()
				+ "&channel=android&token=" + Tools.getToken(this);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(this, url, new RequestParams(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A failed request still sets up the map, with no route or markers, so the
						// screen is never left without a map.
						init(new JSONArray(), new JSONArray());
						Toast.makeText(PolylineActivity.this, "获取赛道导航图失败", 3000)
								.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							String strResult = new String(responseBody, "UTF-8");

							if (strResult.length() > 0) {
								JSONObject jsonObj = new JSONObject(strResult);
								// On success, the route and POIs are cached for later launches and
								// for onMapLoaded. GPS_TABLE is then emptied and refilled so that
								// every facility starts again as not yet announced.
								if (jsonObj.getBoolean("successful")) {
									JSONObject data = jsonObj
											.getJSONObject("data");
									JSONArray routeMap = data
											.getJSONArray("routeMap");
									Util.setSharedPreferences(
											PolylineActivity.this, "routeMap",
											routeMap.toString());
									JSONArray pois = data.getJSONArray("pois");
									Util.setSharedPreferences(
											PolylineActivity.this, "pois",
											pois.toString());
									Util.database.deleteData("GPS_TABLE", null, null);//先清除，再插入，每次都更新
									for(int i=0;i<pois.length();i++){
										ContentValues cv=new ContentValues();
										cv.put("longitude", pois.getJSONObject(i).getString("poi_long"));
										cv.put("latitude", pois.getJSONObject(i).getString("poi_lat"));
										cv.put("type", pois.getJSONObject(i).getString("poi_type"));
										cv.put("runned", "false");
										Util.database.insertData("GPS_TABLE", cv);
									}
									// init does nothing once aMap is set, so this call draws the
									// new data only if the map has not been set up yet.
									init(routeMap, pois);
								} else {
									// When the server reports failure, the map is set up empty
									// only if the token check returns true.
									if(Tools.TokenIsValid(PolylineActivity.this,jsonObj)){
										init(new JSONArray(), new JSONArray());
									}
								}
							} else {
								init(new JSONArray(), new JSONArray());
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							init(new JSONArray(), new JSONArray());
						} catch (JSONException e) {
							e.printStackTrace();
							init(new JSONArray(), new JSONArray());
						}
					}
				});
	}

	/**
	 * Great-circle distance in kilometres by the spherical law of cosines. The central angle is
	 * converted to degrees, times 60 gives nautical miles, times 1.1515 gives statute miles, and
	 * times 1.609344 gives km. Example: two points one degree of latitude apart give 1° → 69.09 mi
	 * → about 111.2 km.
	 */
	double distance(double a_lat, double a_long, double b_lat, double b_long) {
		double distance = Math.acos(Math.sin(deg2rad(a_lat))
				* Math.sin(deg2rad(b_lat)) + Math.cos(deg2rad(a_lat))
				* Math.cos(deg2rad(b_lat))
				* Math.cos(deg2rad(a_long - b_long)));
		distance = rad2deg(distance);
		distance = distance * 60 * 1.1515;
		distance = distance * 1.609344;
		return distance;
	}

	static double deg2rad(double degree) {
		return degree / 180 * Math.PI;
	}

	static double rad2deg(double radian) {
		return radian * 180 / Math.PI;
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init(JSONArray routeArray, JSONArray poiArray) {
		
		// Setting aMap on first use makes setup happen at most once per activity, however many
		// times init is called.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap(routeArray, poiArray);
			
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap(JSONArray routeArray, JSONArray poiArray) {
		aMap.moveCamera(CameraUpdateFactory.zoomTo(10f));// 调节城市显示范围的大小
		aMap.setMapTextZIndex(4);// 调节字体zIndex
		// 划线
		try {

			// Each route entry must have route_lat and route_long strings that parse as doubles;
			// the points are joined in array order into one red line.
			if (routeArray.length() > 0) {
				PolylineOptions plineOptions = new PolylineOptions();
				for (int i = 0; i < routeArray.length(); i++) {

					String longitude = routeArray.getJSONObject(i).getString(
							"route_long");
					String latitude = routeArray.getJSONObject(i).getString(
							"route_lat");

					plineOptions.add(new LatLng(Double.valueOf(latitude),
							Double.valueOf(longitude)));
				}
				plineOptions.color(Color.RED);

				aMap.addPolyline(plineOptions);// 在地图上绘制一条折线
			}
			// Each POI becomes a marker titled with its poi_type string. The icon is chosen by
			// exact match on that string, and any unlisted type gets the default icon.
			ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
			if (poiArray.length() > 0) {

				for (int i = 0; i < poiArray.length(); i++) {

					String longitude = poiArray.getJSONObject(i).getString(
							"poi_long");
					String latitude = poiArray.getJSONObject(i).getString(
							"poi_lat");
					String type = poiArray.getJSONObject(i).getString("poi_type");

					MarkerOptions marker = new MarkerOptions();
					marker.position(new LatLng(Double.valueOf(latitude), Double
							.valueOf(longitude)));
					marker.title(type);
					if (type.equals("用水站")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_shuizhan));
					} else if (type.equals("饮水饮料站")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_yinliao));
					} else if (type.equals("补给站")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_buji));
					} else if (type.equals("照相区")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_camera));
					} else if (type.equals("医疗站")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_yiliao));
					} else if (type.equals("厕所")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_wc));
					} else if (type.equals("医疗站 饮水饮料站 厕所")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_cesuoyiliaoyinliao));
					} else if (type.equals("用水站 厕所")) {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_yongshuicesuo));
					}  else {
						marker.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.map_default));
					}

					markers.add(marker);
				}
				// The info-window, click and map-loaded listeners are registered only when there
				// is at least one POI, so onMapLoaded's camera fit does not run for an empty POI
				// list.
				aMap.addMarkers(markers, false);
				aMap.setInfoWindowAdapter(this);
				aMap.setOnInfoWindowClickListener(this);
				aMap.setOnMapLoadedListener(this);
				aMap.setOnMapClickListener(this);
			}
			
		} catch (JSONException e) {

			e.printStackTrace();
		}
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationEnabled(true);
		// 定位模式：每次定位都会移动到地图中心
		aMap.setMyLocationType(1);
	}

	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = getLayoutInflater().inflate(
				R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return infoContent;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = getLayoutInflater().inflate(
				R.layout.custom_info_window, null);
		render(marker, infoWindow);
		// Remembers the marker whose window is open so that a tap on the map can close it.
		currentMarker = marker;
		return infoWindow;
	}

	/**
	 * 自定义infowindow窗口
	 */
	public void render(Marker marker, View view) {

		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(Color.RED), 0,
					titleText.length(), 0);
			titleUi.setTextSize(15);
			titleUi.setText(titleText);

		} else {
			titleUi.setText("");
		}
		// Markers built in setUpMap set no snippet, so for them this takes the empty-text branch.
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetText.setSpan(new ForegroundColorSpan(Color.GREEN), 0,
					snippetText.length(), 0);
			snippetUi.setTextSize(20);
			snippetUi.setText(snippetText);
		} else {
			snippetUi.setText("");
		}
	}
	
	
	/**
	 * 点击infowindow窗口事件回调方法
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {

	}
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Registers the countdown receiver once. onPause does not unregister it, so the broadcast
		// can still arrive while the activity is paused.
		if(MyListenerIsRegistered==false){
			registerReceiver(listener, new IntentFilter("com.selmeria.shmarathon.countdown"));
			MyListenerIsRegistered=true;
		}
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
		if(MyListenerIsRegistered==true){
			unregisterReceiver(listener);
			MyListenerIsRegistered=false;
		}
		// Stops location updates and drops the map's listener so no fix arrives after destruction.
		deactivate();
	}

	@Override
	public void onMapLoaded() {
		//Best Zoom
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		// Fits the camera to the cached POIs with 150 px padding. With no cached route or no POIs,
		// it centres instead on the last fix stored in myLocation.
		if(Util.getSharedPreferences(this, "routeMap").length()>0){
			JSONArray poiArray=null;
			try {
				String longitude;
				String latitude;
				String type;
				poiArray=new JSONArray(Util.getSharedPreferences(this, "pois"));
				if(poiArray.length()>0){
					for(int i=0;i<poiArray.length();i++) {
						longitude = poiArray.getJSONObject(i).getString(
								"poi_long");

						latitude = poiArray.getJSONObject(i).getString(
								"poi_lat");

						type = poiArray.getJSONObject(i).getString(
								"poi_type");
						boundsBuilder.include(new LatLng(Double.valueOf(latitude), Double
								.valueOf(longitude)));
					}
					LatLngBounds bounds = boundsBuilder.build();
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));// 第二个参数为四周留空宽度
				}else{
					LatLngBounds bounds = new LatLngBounds.Builder().include(myLocation).build();
					aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));// 第二个参数为四周留空宽度
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}else{
			LatLngBounds bounds = new LatLngBounds.Builder().include(myLocation).build();
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));// 第二个参数为四周留空宽度
		}
	}

	/**
	 * 监听定位信息
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		
		// Fixes are handled only between activate and deactivate, while the map's listener is set.
		if (mListener != null&&location!=null) {
			// Passing the fix on first keeps the my-location layer current whether or not voice
			// mode is on.
			mListener.onLocationChanged(location);


			/**
			 * 当前用户在500米以内时，需语音提醒
			 * 跑过了不再提醒
			 * 需要语音提醒的时候提醒，且只提醒一次
			 */
			Cursor cursor=Util.database.queryData("GPS_TABLE",null,null,null, null, null, null);


			// Stored for onMapLoaded as well as for the distance checks below.
			myLocation = new LatLng(location.getLatitude(), location.getLongitude());

			if(flagVoice==true && cursor.moveToFirst()){
				Double juli=0.0;
				do{
					String  runned=cursor.getString(cursor.getColumnIndex("runned"));
					String longitude=cursor.getString(cursor.getColumnIndex("longitude"));
					String latitude=cursor.getString(cursor.getColumnIndex("latitude"));
					String type=cursor.getString(cursor.getColumnIndex("type"));
					juli=distance(Double.valueOf(latitude), Double.valueOf(longitude), myLocation.latitude, myLocation.longitude);
					// 0.5 is in km, i.e. 500 m. Example: a fix 0.3 km from a row still marked
					// "false" plays that facility's clip. A row at 0.6 km is skipped until the
					// runner comes closer.
					if(juli<=0.5){
						if(runned.equals("false")){
							if (mediaPlayer != null) {
								mediaPlayer.stop();
								mediaPlayer.release();
								mediaPlayer = null;
							}
							// A type with no matching clip leaves mediaPlayer null, so nothing
							// plays, but the row below is still marked as announced.
							if(type.equals("用水站")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_yongshui);
							}else if(type.equals("饮水饮料站")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_yinliao);
							}else if(type.equals("补给站")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_buji);
							}else if(type.equals("厕所")) {
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_cesuo);
							}else if(type.equals("照相区")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_camera);
							}  else if(type.equals("医疗站")){
									mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_yiliao);
								}
							else if(type.equals("医疗站 饮水饮料站 厕所")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_yiliaoyinshuiyinliaocesuo);
							}else if(type.equals("用水站 厕所")){
								mediaPlayer = MediaPlayer.create(PolylineActivity.this, R.raw.map_yongshuicesuo);
							}
							if (mediaPlayer != null) {
								mediaPlayer.setLooping(false);
								mediaPlayer.start();
							}
							//更新对应的点为true，以后不播报
							ContentValues cv=new ContentValues();
							cv.put("longitude", longitude);
							cv.put("latitude", latitude);
							cv.put("runned", "true");
							// Rows are matched by their exact coordinate strings, so every row
							// with the same longitude and latitude is marked as played together.
							Util.database.updateData("GPS_TABLE", cv, "longitude=? and latitude=?",new String[]{longitude,latitude});
							// Stops after the first announcement, so at most one facility is
							// announced per fix; others in range wait for later fixes.
							break;
						}
					}
				}while(cursor.moveToNext());
			}
			// The cursor is opened for every fix, so it is closed whether or not the loop ran.
			cursor.close();
		}
	}

	/**
	 * 激活定位
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// Location updates are requested 3000 ms later, posted so that the main thread goes on
		// meanwhile. A deactivate in between clears mListener, and then nothing is requested.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The null check on the manager keeps repeated activations from creating a second
				// manager; updates are requested every 10000 ms or 100 m.
				if (mListener != null && mAMapLocationManager == null) {
					mAMapLocationManager = LocationManagerProxy.getInstance(PolylineActivity.this);
					// 混合定位中包含gps定位
					mAMapLocationManager.setGpsEnable(true);
					mAMapLocationManager.requestLocationUpdates(
							"lbs", 10000, 100, PolylineActivity.this);
				}
			}
		}, 3000);
	}
	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		mListener = null;
		// Removing updates and destroying the manager before nulling it lets a later activate
		// build a fresh one.
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning false while voice mode is on keeps the back key from closing the screen
			// during announcements.
			if (flagVoice) {
				CustomToast.showToast(this.getBaseContext(), "请先结束语音播报", 3000);
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns "" if the asset cannot be opened or read. The whole file is read in one call sized
	 * by available(), and the stream is closed either way.
	 */
	public String getFromAssets(String fileName) {
		String result = "";
		try (InputStream in = getAssets().open(fileName)) {
			// 获取文件的字节数
			int lenght = in.available();
			// 创建byte数组
			byte[] buffer = new byte[lenght];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Closes the window opened through getInfoWindow and forgets its marker, so a second tap
		// does nothing.
		if (currentMarker != null) {
			currentMarker.hideInfoWindow();
			currentMarker = null;
		}
	}

	/**
	 * The platform location callbacks are left empty; only the AMapLocation overload drives the
	 * map and the announcements.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	  
	  protected class MyListener extends BroadcastReceiver{
	
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action string matches the filter used in onResume.
				if (intent.getAction().equals("com.selmeria.shmarathon.countdown")) {
					
				// Turns voice mode on and hides the start button so the run cannot be started
				// twice.
				flagVoice=true;//开始播报
				button_start.setVisibility(View.GONE);
						
				}
			}
		}


}
