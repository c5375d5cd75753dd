/*
 * Drives the race screens under Robolectric against the test server's world data: the race
 * services and package point lists, the walk to the storage car with spoken guidance, the race
 * live rows, and the course map's countdown and point announcements. Each test gets its own sounds
 * list, and setUp points the media player create listener at it, so a sound is checked by its
 * position in creation order. Location reaches the screens only through fix, which feeds the
 * shadow LocationManager. Tests that edit the shared world JSON put the removed values back in a
 * finally block.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.selmeria.shmarathon.gaodeLocation.CountdownDialog;
import com.selmeria.shmarathon.gaodeLocation.PolylineActivity;
import com.selmeria.shmarathon.gaodeLocation.TTSController;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Race services, package point, storage-car navigation, race live and the course map. */
public class RaceTest extends AppTest {
	/** Every sound the screens create, in order. */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Wall-clock time for the next simulated fix; fix adds 60000 ms before each use, so the first
	 * fix carries 1060000 and each later one is a minute newer.
	 */
	private long fixTime = 1000000;

	@Before
	public void setUp() {
		// Gives every data source a default MediaInfo, so the shadow players accept the screens'
		// sounds without a real file behind them.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The listener is static and reinstalled before each test, so it always feeds the current
		// instance's list and indices start at 0 in every test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	private static String row(ListView list, int position) {
		// Builds the row afresh from the adapter with no convertView, so it reflects the adapter's
		// data rather than what the ListView has laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_item)).getText().toString();
	}

	private static int icon(ListView list, int position) {
		ImageView image = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.image);
		// Compares as an R.drawable id because it is the resource the image's drawable was created
		// from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** The race services of SHM as HomepageFragment opens them, once their rows are in. */
	private RaceServiceActivity services() throws Exception {
		// member() must come first: a logged-out user is sent to login instead of getting rows, as
		// raceScreensSendALoggedOutUserToLoginAndLoadOnceLoggedIn shows.
		member();
		Intent intent = new Intent(app, RaceServiceActivity.class).putExtra("competitionCode", "SHM").putExtra("Title", "赛事服务");
		RaceServiceActivity a = start(RaceServiceActivity.class, intent);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// Rows arrive asynchronously; five is the count for the world's SHM race, and the
		// storage-car test clicks the fifth.
		waitFor(() -> list.getAdapter().getCount() == 5);
		return a;
	}

	@Test
	public void raceServicesListTheRowsAndOpenTheirPages() throws Exception {
		RaceServiceActivity a = services();
		ListView list = (ListView) a.findViewById(R.id.listview);
		String[] rows = { "领取装备", "赛道示意图", "起点：金牛广场", "终点：体育场", "存衣车导航(1号存衣车)" };
		int[] icons = { R.drawable.package_point, R.drawable.route, R.drawable.start_point, R.drawable.end_point, R.drawable.storgecard };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], row(list, i));
			assertEquals(icons[i], icon(list, i));
		}
		// Only rows 1 to 3 open web pages, hence the offset in click(list, i + 1); row 0 opens the
		// package point screen and row 4 the navigation, both covered below.
		String[] pages = { "/pages/route.html", "/pages/start.html", "/pages/finish.html" };
		for (int i = 0; i < pages.length; i++) {
			click(list, i + 1);
			Intent web = started(a);
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(server.baseUrl() + pages[i], web.getStringExtra("Url"));
			// The title passed on must appear in the served page, which ties it to the page
			// content rather than to a fixed string.
			assertTrue(page(web.getStringExtra("Url")).contains(web.getStringExtra("Titlebar")));
		}
	}

	@Test
	public void packagePointRowsOpenTheOutdoorAndIndoorGuides() throws Exception {
		RaceServiceActivity services = services();
		click((ListView) services.findViewById(R.id.listview), 0);
		PackagePointActivity a = next(services);
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("室外导航", row(list, 0));
		assertEquals(R.drawable.outdoor, icon(list, 0));
		assertEquals("室内导航", row(list, 1));
		assertEquals(R.drawable.indoor, icon(list, 1));
		// Only the indoor row is clicked; its link from the world becomes the Url extra.
		click(list, 1);
		Intent web = started(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/pages/package-indoor.html", web.getStringExtra("Url"));
		assertEquals("室内导航", web.getStringExtra("Titlebar"));
		assertTrue(page(web.getStringExtra("Url")).contains("室内导航"));
	}

	@Test
	public void rowsStayWhenTheStorageCarHasNoLongitudeOrAGuideNoLink() throws Exception {
		// The world is shared across tests, so the removed values are kept and put back in finally
		// even when an assertion fails.
		JSONObject race = server.world().getJSONObject("races").getJSONObject("SHM");
		Object longitude = race.getJSONObject("storageCar").remove("storageCarLongitude");
		Object indoor = race.getJSONObject("packagePoint").remove("packagePoint_IndoorHref");
		try {
			RaceServiceActivity services = services();
			// Without a longitude the storage-car row still shows its label.
			assertEquals("存衣车导航(1号存衣车)", row((ListView) services.findViewById(R.id.listview), 4));
			click((ListView) services.findViewById(R.id.listview), 0);
			PackagePointActivity a = next(services);
			ListView list = (ListView) a.findViewById(R.id.listview);
			waitFor(() -> list.getAdapter().getCount() == 2);
			click(list, 1);
			// A guide without a link still starts the page, with an empty Url rather than a
			// missing extra.
			assertEquals("", started(a).getStringExtra("Url"));
		} finally {
			race.getJSONObject("storageCar").put("storageCarLongitude", longitude);
			race.getJSONObject("packagePoint").put("packagePoint_IndoorHref", indoor);
		}
	}

	@Test
	public void storageCarRowGuidesAWalkToTheCarAndSpeaksTheGuidance() throws Exception {
		// as HomepageFragment sets up the speech of the navigation (after dropping one an earlier test left)
		TTSController.getInstance(app).destroy();
		TTSController tts = TTSController.getInstance(app);
		tts.init();
		// The speech controller is the navigation listener, which is how guidance reaches
		// TextToSpeech and the spoken list checked at the end.
		AMapNavi.getInstance(app).setAMapNaviListener(tts);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		RaceServiceActivity a = services();
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The row is clicked once before any fix and again after one, so the started navigation is
		// read after the screen has a current position.
		click(list, 4);
		fix(LocationManager.NETWORK_PROVIDER, 31.2380, 121.4890);
		click(list, 4);
		Intent intent = started(a);
		assertEquals(GaoDeNaviActivity.class.getName(), intent.getComponent().getClassName());
		GaoDeNaviActivity navi = start(GaoDeNaviActivity.class, intent);
		// The walk's first point is the fix and its last point carries the car's longitude.
		List<LatLng> route = ((MapView) navi.findViewById(R.id.simplenavimap)).getMap().polylines.get(0).getPoints();
		assertEquals(31.2380, route.get(0).latitude, 1e-6);
		assertEquals(121.4910, route.get(route.size() - 1).longitude, 1e-6);
		// One second is idled per route point, plus one, so the walk can finish and arrival be
		// spoken.
		idle((route.size() + 1) * 1000);
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertTrue(spoken.get(0), spoken.get(0).startsWith("开始步行导航"));
		assertEquals("已到达目的地，本次导航结束", spoken.get(spoken.size() - 1));
	}

	@Test
	public void raceScreensSendALoggedOutUserToLoginAndLoadOnceLoggedIn() throws Exception {
		// An empty token counts as logged out for these screens.
		Tools.setToken(app, "");
		Intent intent = new Intent(app, RaceServiceActivity.class).putExtra("competitionCode", "SHM").putExtra("Title", "");
		RaceServiceActivity services = start(RaceServiceActivity.class, intent);
		Intent login = started(services);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		PackagePointActivity points = start(PackagePointActivity.class, new Intent().putExtra("competitionCode", "SHM"));
		Intent pointsLogin = started(points);
		assertEquals(LoginActivity.class.getName(), pointsLogin.getComponent().getClassName());
		// The race live screen opens without login; only its tracking row asks for it.
		RaceLiveActivity live = live("SHM&0");
		live.findViewById(R.id.trace).performClick();
		assertEquals(LoginActivity.class.getName(), started(live).getComponent().getClassName());

		// the login screen logs the member in and returns
		member();
		// Returning RESULT_OK from login makes each screen load its rows, now with the member's
		// token.
		shadowOf(services).receiveResult(login, Activity.RESULT_OK, new Intent());
		shadowOf(points).receiveResult(pointsLogin, Activity.RESULT_OK, new Intent());
		ListView rows = (ListView) services.findViewById(R.id.listview);
		ListView pointRows = (ListView) points.findViewById(R.id.listview);
		// Both lists are awaited together because each loads on its own.
		waitFor(() -> rows.getAdapter().getCount() == 5 && pointRows.getAdapter().getCount() == 2);
	}

	private RaceLiveActivity live(String code) {
		return start(RaceLiveActivity.class, new Intent().putExtra("competitionCode", code));
	}

	@Test
	public void courseGuideCachesTheCourseAndTrackingOpensItsPage() throws Exception {
		member();
		// The "&0" suffix leaves both rows enabled.
		RaceLiveActivity a = live("SHM&0");
		a.findViewById(R.id.guide).performClick();
		Intent map = started(a);
		assertEquals(PolylineActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(raceDate(), map.getStringExtra("competitionDate"));
		// Clicking the guide stores the course in the routeMap preferences and as nine GPS_TABLE
		// points, none runned yet, before the map screen opens.
		assertTrue(Util.getSharedPreferences(app, "routeMap").contains("31.1880"));
		assertEquals(9, Util.database.queryData("GPS_TABLE", null, "runned=?", new String[] { "false" }, null, null, null).getCount());
		assertFalse(Util.database.deleteData("GPS_TABLES", null, null)); // a refused change answers false
		a.findViewById(R.id.trace).performClick();
		Intent web = started(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// Tracking passes the member's token in the page query.
		assertEquals(server.baseUrl() + "/pages/track.html?token=" + token(), web.getStringExtra("Url"));
		assertEquals("实时追踪", web.getStringExtra("Titlebar"));
	}

	@Test
	public void flagsGreyTheCourseGuideAndTheTracking() {
		// The digits after "&" grey rows: 1 the guide, 2 the tracking, 21 both; 0, no suffix or an
		// empty one leaves both enabled.
		String[] codes = { "SHM&0", "SHM&1", "SHM&2", "SHM&21", "SHM", "SHM&" };
		boolean[][] enabled = { { true, true }, { false, true }, { true, false }, { false, false }, { true, true }, { true, true } };
		for (int i = 0; i < codes.length; i++) {
			RaceLiveActivity a = live(codes[i]);
			int[] rows = { R.id.guide, R.id.trace };
			for (int r = 0; r < 2; r++) {
				View row = a.findViewById(rows[r]);
				assertEquals(codes[i], enabled[i][r], row.isEnabled());
				int colour = ((ColorDrawable) row.getBackground()).getColor();
				// Enabled state and background are checked together: white when enabled, the app's
				// gray when not.
				assertEquals(codes[i], enabled[i][r] ? Color.WHITE : app.getResources().getColor(R.color.gray), colour);
			}
		}
	}

	private String raceDate() throws Exception {
		return server.world().getJSONObject("races").getJSONObject("SHM").getString("competitionDate");
	}

	/** The course map as the course guide opens it, for a race held the given number of days from today. */
	private PolylineActivity courseMap(int days) throws Exception {
		// Turns a day offset into a yyyy-MM-dd date in the default time zone: 0 gives today, 1
		// tomorrow; the long constant keeps the product out of int arithmetic.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
		// The date reaches the map through the course guide's competitionDate extra.
		server.world().getJSONObject("races").getJSONObject("SHM").put("competitionDate", date);
		member();
		RaceLiveActivity live = live("SHM&0");
		live.findViewById(R.id.guide).performClick();
		Intent intent = started(live);
		// Opening the map is timed, and must take under three seconds.
		long opening = System.currentTimeMillis();
		PolylineActivity a = start(PolylineActivity.class, intent);
		assertTrue("the map holds up the main thread", System.currentTimeMillis() - opening < 3000);
		return a;
	}

	private void fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		// Each fix is a minute newer than the last and the clock moves the same minute, so no two
		// fixes share a time.
		fix.setTime(fixTime += 60000);
		idle(60000);
		// Elapsed realtime is read after idling so that it matches the advanced clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling afterwards runs what the location update posted.
		idle(0);
	}

	private static String runned(String longitude, String latitude) {
		// Matches on exact text, so "121.4700" must be written as it is stored; the cursor is read
		// without moving it, which relies on queryData returning it already on a row.
		Cursor c = Util.database.queryData("GPS_TABLE", null, "longitude=? and latitude=?", new String[] { longitude, latitude }, null, null, null);
		return c.getString(c.getColumnIndex("runned"));
	}

	@Test
	public void onRaceDayTheCourseMapCountsDownThenAnnouncesThePointsReached() throws Exception {
		PolylineActivity a = courseMap(0);
		AMap map = ((MapView) a.findViewById(R.id.map)).getMap();
		// The course line has eight points while nine markers are placed, the last with the
		// default icon.
		assertEquals(8, map.polylines.get(0).getPoints().size());
		assertEquals(Color.RED, map.polylines.get(0).getColor());
		List<Marker> markers = map.getMapScreenMarkers();
		assertEquals(9, markers.size());
		assertEquals("用水站", markers.get(0).getTitle());
		assertEquals(R.drawable.map_shuizhan, markers.get(0).getOptions().getIcon().getResourceId());
		assertEquals(R.drawable.map_yongshuicesuo, markers.get(7).getOptions().getIcon().getResourceId());
		assertEquals(R.drawable.map_default, markers.get(8).getOptions().getIcon().getResourceId());

		// On race day start plays the start sound and shows a countdown of one second per step,
		// then closes and hides the button.
		a.findViewById(R.id.button_start).performClick();
		assertEquals(R.raw.start, sounds.get(0).getSourceResId());
		CountdownDialog dialog = (CountdownDialog) ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.text);
		for (String shown : new String[] { "2", "1", "GO!" }) {
			idle(1000);
			assertEquals(shown, text.getText().toString());
		}
		idle(1000);
		assertFalse(dialog.isShowing());
		assertEquals(View.GONE, a.findViewById(R.id.button_start).getVisibility());

		// About 15 m from the course point at 31.2180, 121.4700: its supply sound plays and the
		// point is marked runned.
		fix(LocationManager.GPS_PROVIDER, 31.2181, 121.4701);
		assertEquals(R.raw.map_buji, sounds.get(1).getSourceResId());
		assertTrue(sounds.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("true", runned("121.4700", "31.2180"));
	}

	@Test
	public void aPointIsAnnouncedOnceWithin500mAndOnlyWhileAnnouncingIsOn() throws Exception {
		PolylineActivity a = courseMap(0);
		// long press offers continue and stop; continue switches announcing on
		a.findViewById(R.id.button_longpress).performLongClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_button).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_start).getVisibility());
		a.findViewById(R.id.button_continue).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layout_button).getVisibility());

		fix(LocationManager.GPS_PROVIDER, 31.2180, 121.47547); // 520 m east of the 补给站
		// Beyond 500 m nothing plays.
		assertEquals(0, sounds.size());
		fix(LocationManager.GPS_PROVIDER, 31.22232, 121.4700); // 480 m north of it
		assertEquals(1, sounds.size());
		assertEquals(R.raw.map_buji, sounds.get(0).getSourceResId());
		fix(LocationManager.GPS_PROVIDER, 31.2180, 121.4700); // at it: announced already
		// A point already runned is not announced again.
		assertEquals(1, sounds.size());

		a.findViewById(R.id.button_longpress).performLongClick();
		a.findViewById(R.id.button_stop).performClick();
		fix(LocationManager.GPS_PROVIDER, 31.2140, 121.4650); // at the 照相区, announcing off
		assertEquals(1, sounds.size());
		// With announcing off the point also stays unmarked.
		assertEquals("false", runned("121.4650", "31.2140"));
	}

	@Test
	public void beforeRaceDayTheStartIsNotOpenYet() throws Exception {
		// A race held tomorrow keeps start closed: a toast, no countdown and no sound.
		PolylineActivity a = courseMap(1);
		a.findViewById(R.id.button_start).performClick();
		assertEquals("比赛尚未开始，该功能暂不开放", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof CountdownDialog);
		assertTrue(sounds.isEmpty());
	}
}
