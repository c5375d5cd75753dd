package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.time.WheelView;
import com.selmeria.shmarathon.util.Tools;

import java.time.Duration;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Points history, applying for points of another race. A tall screen lets every row fit, so a pull starts at either end. */
@Config(qualifiers = "h2000dp")
public class PointsTest extends AppTest {

	/** Logs a fresh member in and returns its record in the server's data. */
	static JSONObject logIn() throws Exception {
		String token = server.addMember(String.format("177%08d", new Random().nextInt(100000000)), null, Tools.md5("Abc12345!@#$"));
		Tools.setToken(RuntimeEnvironment.getApplication(), token);
		String id = server.world().getJSONObject("tokens").getString(token);
		JSONArray members = server.world().getJSONArray("members");
		for (int i = 0;; i++) {
			if (members.getJSONObject(i).getString("id").equals(id)) {
				return members.getJSONObject(i);
			}
		}
	}

	/** Drags a finger over the view by dy pixels (negative: upwards). */
	static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
	}

	static int rows(PullToRefreshListView v) {
		ListView list = v.getRefreshableView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The texts a data row shows, joined by "|". */
	static String row(PullToRefreshListView v, int i) {
		ListView list = v.getRefreshableView();
		StringBuilder sb = new StringBuilder();
		texts(list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void addHistory(JSONObject member, int rows) throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 1; i <= rows; i++) {
			// the first two rows are of last year
			String date = (i <= 2 ? year - 1 : year) + "-01-" + String.format("%02d", i);
			member.getJSONArray("points").put(new JSONObject().put("title", "记录" + i).put("points", i).put("date", date));
		}
	}

	@Test
	public void historyShowsTotalsPagesOfTenAndTheRules() throws Exception {
		addHistory(logIn(), 23);
		Tools.setIntegralRuleUrl(RuntimeEnvironment.getApplication(), server.baseUrl() + "/pages/points-rules.html");
		PointsListActivity a = Robolectric.buildActivity(PointsListActivity.class).setup().get();
		PullToRefreshListView list = a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 10);
		assertEquals("276", text(a, R.id.total_points));
		assertEquals("273", text(a, R.id.current_points));
		assertEquals("记录23|" + Calendar.getInstance().get(Calendar.YEAR) + "-01-23|获得|23|积分|", row(list, 0));

		drag(list, -200);
		waitFor(() -> rows(list) == 20);
		assertTrue(row(list, 10).startsWith("记录13|"));

		a.findViewById(R.id.regulation).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/pages/points-rules.html", web.getStringExtra("Url"));
		assertEquals("积分规则", web.getStringExtra("Titlebar"));
	}

	@Test
	public void historyStopsPagingAtTheEndAndNeedsALogin() throws Exception {
		addHistory(logIn(), 12);
		PointsListActivity a = Robolectric.buildActivity(PointsListActivity.class).setup().get();
		PullToRefreshListView list = a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 10);
		drag(list, -200);
		waitFor(() -> rows(list) == 12);
		// all rows are there: a pull no longer loads
		drag(list, -200);
		assertFalse(list.isFooterShown());

		Tools.setToken(a, "");
		PointsListActivity out = Robolectric.buildActivity(PointsListActivity.class).setup().get();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void applyingForARaceMovesItToWaiting() throws Exception {
		logIn();
		PointsListActivity points = Robolectric.buildActivity(PointsListActivity.class).setup().get();
		points.findViewById(R.id.btn_apply).performClick();
		Intent toList = shadowOf(points).getNextStartedActivity();
		PointsApplyListActivity list = Robolectric.buildActivity(PointsApplyListActivity.class, toList).setup().get();
		PullToRefreshListView available = list.findViewById(R.id.listview_available);
		waitFor(() -> rows(available) == 3);
		assertEquals("西湖环湖马拉松|2014-11-02|可申请|", row(available, 0));

		available.getRefreshableView().performItemClick(null, 1, 0);
		Intent toForm = shadowOf(list).getNextStartedActivity();
		assertEquals("XH2014", toForm.getStringExtra("code"));
		PointsApplyActivity form = Robolectric.buildActivity(PointsApplyActivity.class, toForm).setup().get();
		((EditText) form.findViewById(R.id.input_number_et2)).setText("A1234");
		// the time picker: two hours up, one minute down past 00
		form.findViewById(R.id.input_score_et).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		drag(picker.findViewById(R.id.hourwheel), -85);
		drag(picker.findViewById(R.id.minutewheel), 45);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("02:59:00", text(form, R.id.input_score_et));

		form.findViewById(R.id.points_apply_bt).performClick();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent toResult = shadowOf(form).getNextStartedActivity();
		PointsApplyResultActivity result = Robolectric.buildActivity(PointsApplyResultActivity.class, toResult).setup().get();
		result.findViewById(R.id.points_apply_result_back).performClick();
		shadowOf(form).receiveResult(toResult, shadowOf(result).getResultCode(), null);
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(toForm, shadowOf(form).getResultCode(), null);
		waitFor(() -> rows(available) == 2);

		list.findViewById(R.id.btn_apply_waiting).performClick();
		PullToRefreshListView waiting = list.findViewById(R.id.listview_waiting);
		waitFor(() -> rows(waiting) == 1);
		assertEquals("西湖环湖马拉松|2014-11-02|参赛号：A1234，成绩：02:59:00|审核中|", row(waiting, 0));
	}

	@Test
	public void applyFormChecksItsFieldsAndARaceIsAppliedForOnce() throws Exception {
		logIn().getJSONObject("applications").put("JL2015", new JSONObject().put("status", 1));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointsApplyActivity.class).putExtra("code", "JL2015");
		PointsApplyActivity form = Robolectric.buildActivity(PointsApplyActivity.class, intent).setup().get();
		View submit = form.findViewById(R.id.points_apply_bt);
		submit.performClick();
		assertEquals("参赛号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.input_number_et2)).setText("B77");
		submit.performClick();
		assertEquals("比赛成绩不能为空", ShadowToast.getTextOfLatestToast());

		// the picker opens on the score already chosen
		((EditText) form.findViewById(R.id.input_score_et)).setText("03:05:09");
		form.findViewById(R.id.input_score_et).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("03", ((WheelView) picker.findViewById(R.id.hourwheel)).getCurrentItemValue());
		assertEquals("09", ((WheelView) picker.findViewById(R.id.secondwheel)).getCurrentItemValue());
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		submit.performClick();
		waitFor(() -> "该赛事已提交过申请".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
