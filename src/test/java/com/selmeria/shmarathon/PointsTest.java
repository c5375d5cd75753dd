/*
 * Tests the points history, the points application flow and the running ranking, each against the
 * shared server world, whose member object a test edits before opening a screen. Lists are read
 * through row(), which renders one adapter row afresh and joins its visible texts, so checks do
 * not depend on which rows are on screen. The tall h2000dp screen lets every loaded row be laid
 * out at once, so a drag of -200 is a pull-up from the end and +200 a pull-down from the top.
 * Multi-screen flows start each activity from the intent the previous one started and hand results
 * back with receiveResult.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.time.WheelView;
import com.selmeria.shmarathon.util.Tools;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Points history, applying for points of another race, the running ranking. A tall screen lets every row fit, so a pull starts at either end. */
@Config(qualifiers = "h2000dp")
public class PointsTest extends AppTest {

	/** The texts a data row shows, joined by "|". */
	private static String row(PullToRefreshListView v, int i) {
		// Index i counts data rows only: the header count is added so that 0 is the first data
		// row, and getView with a null convertView builds a fresh row.
		ListView list = v.getRefreshableView();
		StringBuilder sb = new StringBuilder();
		texts(list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list), sb);
		return sb.toString();
	}

	/**
	 * Walks the view tree depth first. The TextView test comes before the ViewGroup one, so a text
	 * is taken only when it is VISIBLE; containers are entered whatever their own visibility. Two
	 * visible texts A and B give "A|B|".
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static void addHistory(JSONObject member, int rows) throws Exception {
		// The year is taken at run time, and row i gets i points and the date of January i, so 23
		// rows sum to 276 points.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 1; i <= rows; i++) {
			// the first two rows are of last year
			String date = (i <= 2 ? year - 1 : year) + "-01-" + String.format("%02d", i);
			member.getJSONArray("points").put(new JSONObject().put("title", "记录" + i).put("points", i).put("date", date));
		}
	}

	@Test
	public void historyShowsTotalsPagesOfTenAndTheRules() throws Exception {
		// 23 rows give points 1 to 23, 276 in all; the 273 current points are that total less the
		// 1 and 2 points of last year's rows.
		addHistory(member(), 23);
		Tools.setIntegralRuleUrl(app, server.baseUrl() + "/pages/points-rules.html");
		PointsListActivity a = start(PointsListActivity.class, null);
		PullToRefreshListView list = a.findViewById(R.id.listview);
		// The first page holds ten rows, newest first, so row 0 is record 23 of this year.
		waitFor(() -> rows(list) == 10);
		assertEquals("276", text(a, R.id.total_points));
		assertEquals("273", text(a, R.id.current_points));
		assertEquals("记录23|" + Calendar.getInstance().get(Calendar.YEAR) + "-01-23|获得|23|积分|", row(list, 0));

		// One pull-up loads the second page, so data row 10 is record 13, ten below the first.
		drag(list, -200);
		waitFor(() -> rows(list) == 20);
		assertTrue(row(list, 10).startsWith("记录13|"));

		a.findViewById(R.id.regulation).performClick();
		Intent web = started(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The rules page URL is handed on exactly as stored, with no token added.
		assertEquals(server.baseUrl() + "/pages/points-rules.html", web.getStringExtra("Url"));
		assertEquals("积分规则", web.getStringExtra("Titlebar"));
	}

	@Test
	public void historyStopsPagingAtTheEndAndNeedsALogin() throws Exception {
		// 12 rows make a full page of ten, then a last page of two.
		addHistory(member(), 12);
		PointsListActivity a = start(PointsListActivity.class, null);
		PullToRefreshListView list = a.findViewById(R.id.listview);
		waitFor(() -> rows(list) == 10);
		drag(list, -200);
		waitFor(() -> rows(list) == 12);
		// all rows are there: a pull no longer loads
		drag(list, -200);
		// With all 12 loaded, the pull shows no loading footer.
		assertFalse(list.isFooterShown());

		// The token is kept so the member can be logged back in after the logged-out start.
		String member = token();
		// An empty token counts as logged out: the screen toasts and starts the login screen
		// instead of loading.
		Tools.setToken(a, "");
		PointsListActivity out = start(PointsListActivity.class, null);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		Intent login = started(out);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// logging in there loads the history
		Tools.setToken(out, member);
		// The result needs no data: setting the token before returning is what lets the screen
		// load.
		shadowOf(out).receiveResult(login, Activity.RESULT_OK, null);
		PullToRefreshListView loaded = out.findViewById(R.id.listview);
		waitFor(() -> rows(loaded) == 10);
	}

	@Test
	public void historyPausedWhileLoadingDropsItsProgressAndAPullLoads() throws Exception {
		addHistory(member(), 3);
		ActivityController<PointsListActivity> c;
		// a slow answer: the server is held while the screen opens and pauses
		synchronized (server) {
			c = Robolectric.buildActivity(PointsListActivity.class).setup();
			// Threads alive before the pause are recorded, so only the ones the pause starts are
			// joined.
			Set<Thread> running = Thread.getAllStackTraces().keySet();
			c.pause();
			// the client cancels on a thread of its own: the answer comes only once that has run
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!running.contains(t)) {
					// Each new thread gets up to 10 seconds; joining them before the lock is
					// released lets the cancel run before the server can answer.
					t.join(10000);
				}
			}
		}
		// The loading dialog must have been dismissed by the pause even though no answer arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		c.resume();
		PullToRefreshListView list = c.get().findViewById(R.id.listview);
		// After resume a pull-up still loads all three rows, so the cancelled request left the
		// list usable.
		drag(list, -200);
		waitFor(() -> rows(list) == 3);
	}

	@Test
	public void applyingForARaceMovesItToWaiting() throws Exception {
		member();
		PointsListActivity points = start(PointsListActivity.class, null);
		points.findViewById(R.id.btn_apply).performClick();
		PointsApplyListActivity list = next(points);
		PullToRefreshListView available = list.findViewById(R.id.listview_available);
		// Three races can be applied for; row 0 shows the name, the date and the status.
		waitFor(() -> rows(available) == 3);
		assertEquals("西湖环湖马拉松|2014-11-02|可申请|", row(available, 0));

		// Position 1 with a null view opens the race with code XH2014, and the started intent
		// carries that code to the form.
		available.getRefreshableView().performItemClick(null, 1, 0);
		Intent toForm = started(list);
		assertEquals("XH2014", toForm.getStringExtra("code"));
		// The form is started from that same intent, so its result can later be handed back
		// against it.
		PointsApplyActivity form = start(PointsApplyActivity.class, toForm);
		((EditText) form.findViewById(R.id.input_number_et2)).setText("A1234");
		// the time picker: two hours up, one minute down past 00
		form.findViewById(R.id.input_score_et).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		drag(picker.findViewById(R.id.hourwheel), -85);
		drag(picker.findViewById(R.id.minutewheel), 45);
		// The idle second lets the wheels settle before the positive button reads them.
		idle(1000);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler is posted, so the looper runs once before the field is read.
		idle(0);
		assertEquals("02:59:00", text(form, R.id.input_score_et));

		form.findViewById(R.id.points_apply_bt).performClick();
		Intent toResult = started(form);
		PointsApplyResultActivity result = start(PointsApplyResultActivity.class, toResult);
		result.findViewById(R.id.points_apply_result_back).performClick();
		// Results are passed up by hand: from the result screen to the form, which then finishes,
		// and from the form to the list, which reloads.
		shadowOf(form).receiveResult(toResult, shadowOf(result).getResultCode(), null);
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(toForm, shadowOf(form).getResultCode(), null);
		// The race just applied for leaves the available list, 3 rows to 2.
		waitFor(() -> rows(available) == 2);

		list.findViewById(R.id.btn_apply_waiting).performClick();
		PullToRefreshListView waiting = list.findViewById(R.id.listview_waiting);
		// The waiting tab loads when its button is tapped and shows the race with the number and
		// score just entered.
		waitFor(() -> rows(waiting) == 1);
		assertEquals("西湖环湖马拉松|2014-11-02|参赛号：A1234，成绩：02:59:00|审核中|", row(waiting, 0));
	}

	@Test
	public void applyFormChecksItsFieldsAndARaceIsAppliedForOnce() throws Exception {
		// A stored application for JL2015 makes the server refuse a second one.
		member().getJSONObject("applications").put("JL2015", new JSONObject().put("status", 1));
		PointsApplyActivity form = start(PointsApplyActivity.class, new Intent().putExtra("code", "JL2015"));
		View submit = form.findViewById(R.id.points_apply_bt);
		// Fields are checked in order, number first and then score, each with its own toast.
		submit.performClick();
		assertEquals("参赛号不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.input_number_et2)).setText("B77");
		submit.performClick();
		assertEquals("比赛成绩不能为空", ShadowToast.getTextOfLatestToast());

		// the picker opens on the score already chosen
		((EditText) form.findViewById(R.id.input_score_et)).setText("03:05:09");
		form.findViewById(R.id.input_score_et).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker parses the field's hh:mm:ss text: 03:05:09 gives hour 03 and second 09.
		assertEquals("03", ((WheelView) picker.findViewById(R.id.hourwheel)).getCurrentItemValue());
		assertEquals("09", ((WheelView) picker.findViewById(R.id.secondwheel)).getCurrentItemValue());
		// The negative button closes the picker without changing the field, so the chosen score
		// stays for the submit.
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		submit.performClick();
		// The refusal comes back from the server, so the test waits for its toast and then checks
		// that no screen was started.
		waitToast("该赛事已提交过申请");
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	// ---- the running ranking ----

	/** Binds the member to a new running account with these distances of today, the week and the month. */
	private static String bind(JSONObject member, String today, String week, String month) throws Exception {
		// The account is built from the member's id, so members in the shared world never share
		// one.
		String account = "run-" + member.getString("id") + "@sport.example";
		// Distances are strings as the world holds them, for example 5.0 for today and 0 for the
		// week and the month.
		server.world().getJSONObject("nikeAccounts").put(account, new JSONObject().put("today", today).put("week", week).put("month", month));
		// Setting this field on the member is what marks the member as bound.
		member.put("nike", account);
		// Returned so the caller can remove the account from the world afterwards.
		return account;
	}

	@Test
	public void rankingPagesTodayAndBindsTheRunData() throws Exception {
		JSONObject member = member();
		String bindingPage = server.baseUrl() + "/pages/nike-binding.html";
		Tools.setThirdPartyBindingUrl(app, bindingPage);
		RankActivity a = start(RankActivity.class, null);
		PullToRefreshListView today = a.findViewById(R.id.listview_today);
		// Not bound yet: the top ten rows show, and the own-rank message stays GONE.
		waitFor(() -> rows(today) == 10);
		assertEquals("晨跑的风|来自上海|今日里程：21.1公里|", row(today, 0));
		assertEquals(View.GONE, a.findViewById(R.id.todayMsg).getVisibility());

		drag(today, -200);
		waitFor(() -> rows(today) > 10);
		// Data row 10 starts with its rank, 11, the first of the second page; the pull-down that
		// follows reloads back to ten.
		assertTrue(row(today, 10).startsWith("11|"));
		drag(today, 200);
		waitFor(() -> rows(today) == 10);

		View link = a.findViewById(R.id.rank_bind_tv);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		Intent web = started(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The binding page gets the member's token as a query parameter. Share is read against a
		// true default, so it must be explicitly false.
		assertEquals(bindingPage + "?token=" + token(), web.getStringExtra("Url"));
		assertFalse(web.getBooleanExtra("Share", true));
		// the page binds an account ranked past the first page; on return the screen asks again and reloads from rank 1
		bind(member, "5.0", "0", "0");
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, null);
		// Waits on both views: the bind link hides and the today message shows, while the list
		// still holds the first ten rows.
		waitFor(() -> link.getVisibility() == View.GONE && a.findViewById(R.id.todayMsg).getVisibility() == View.VISIBLE);
		assertEquals(10, rows(today));
	}

	@Test
	public void rankingDoesNotAskAgainForALoginLeft() throws Exception {
		// An empty token makes the screen start the login at once.
		Tools.setToken(app, "");
		RankActivity a = start(RankActivity.class, null);
		Intent login = started(a);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled login must not start the login screen again, so no further intent is queued.
		shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void eachTabRanksItsPeriodAndShowsTheOwnRankOnlyWhenRanked() throws Exception {
		JSONObject member = member();
		// 99.0 today and 999.0 this month put the member first in those periods, while 0 this week
		// leaves the member unranked.
		String account = bind(member, "99.0", "0", "999.0");
		// The try/finally removes the account and the member's binding, which would otherwise stay
		// in the shared world.
		try {
			RankActivity a = start(RankActivity.class, null);
			PullToRefreshListView today = a.findViewById(R.id.listview_today);
			waitFor(() -> rows(today) == 10);
			assertEquals(View.GONE, a.findViewById(R.id.rank_bind_tv).getVisibility());
			assertEquals("你的今日总榜排名：1", text(a, R.id.tv_msg_today));
			assertTrue(row(today, 0).endsWith("|今日里程：99.0公里|"));

			a.findViewById(R.id.btn_week).performClick();
			PullToRefreshListView week = a.findViewById(R.id.listview_week);
			waitFor(() -> rows(week) == 10);
			assertEquals(View.VISIBLE, a.findViewById(R.id.weekContent).getVisibility());
			// Switching tabs shows the week content and makes the today content INVISIBLE, so it
			// keeps its layout.
			assertEquals(View.INVISIBLE, a.findViewById(R.id.todayContent).getVisibility());
			assertEquals("晨跑的风|来自上海|本周里程：86.4公里|", row(week, 0));
			// Unranked this week, so the week message is GONE and row 0 is the top runner.
			assertEquals(View.GONE, a.findViewById(R.id.weekMsg).getVisibility());

			a.findViewById(R.id.btn_month).performClick();
			PullToRefreshListView month = a.findViewById(R.id.listview_month);
			waitFor(() -> rows(month) == 10);
			assertEquals("你的本月总榜排名：1", text(a, R.id.tv_msg_month));
			assertEquals(View.VISIBLE, a.findViewById(R.id.monthMsg).getVisibility());
			assertTrue(row(month, 0).endsWith("|本月里程：999.0公里|"));
		} finally {
			member.remove("nike");
			server.world().getJSONObject("nikeAccounts").remove(account);
		}
	}
}
