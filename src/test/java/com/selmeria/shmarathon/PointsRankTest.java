package com.selmeria.shmarathon;

import static com.selmeria.shmarathon.PointsTest.drag;
import static com.selmeria.shmarathon.PointsTest.logIn;
import static com.selmeria.shmarathon.PointsTest.row;
import static com.selmeria.shmarathon.PointsTest.rows;
import static com.selmeria.shmarathon.PointsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.util.Tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The running ranking. A tall screen lets every row fit, so a pull starts at either end. */
@Config(qualifiers = "h2000dp")
public class PointsRankTest extends AppTest {

	/** Binds the member to a new running account with these distances of today, the week and the month. */
	private static String bind(JSONObject member, String today, String week, String month) throws Exception {
		String account = "run-" + member.getString("id") + "@sport.example";
		server.world().getJSONObject("nikeAccounts").put(account, new JSONObject().put("today", today).put("week", week).put("month", month));
		member.put("nike", account);
		return account;
	}

	@Test
	public void rankingPagesTodayAndBindsTheRunData() throws Exception {
		JSONObject member = logIn();
		String bindingPage = server.baseUrl() + "/pages/nike-binding.html";
		Tools.setThirdPartyBindingUrl(RuntimeEnvironment.getApplication(), bindingPage);
		RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
		PullToRefreshListView today = a.findViewById(R.id.listview_today);
		waitFor(() -> rows(today) == 10);
		assertEquals("晨跑的风|来自上海|今日里程：21.1公里|", row(today, 0));
		assertEquals(View.GONE, a.findViewById(R.id.todayMsg).getVisibility());

		drag(today, -200);
		waitFor(() -> rows(today) > 10);
		assertTrue(row(today, 10).startsWith("11|"));
		drag(today, 200);
		waitFor(() -> rows(today) == 10);

		View link = a.findViewById(R.id.rank_bind_tv);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(bindingPage + "?token=" + Tools.getToken(a), web.getStringExtra("Url"));
		assertFalse(web.getBooleanExtra("Share", true));
		// the page binds an account without runs, and the screen asks again on return
		bind(member, "0", "0", "0");
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, null);
		waitFor(() -> link.getVisibility() == View.GONE);
	}

	@Test
	public void eachTabRanksItsPeriodAndShowsTheOwnRankOnlyWhenRanked() throws Exception {
		JSONObject member = logIn();
		String account = bind(member, "99.0", "0", "999.0");
		try {
			RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
			PullToRefreshListView today = a.findViewById(R.id.listview_today);
			waitFor(() -> rows(today) == 10);
			assertEquals(View.GONE, a.findViewById(R.id.rank_bind_tv).getVisibility());
			assertEquals("你的今日总榜排名：1", text(a, R.id.tv_msg_today));
			assertTrue(row(today, 0).endsWith("|今日里程：99.0公里|"));

			a.findViewById(R.id.btn_week).performClick();
			PullToRefreshListView week = a.findViewById(R.id.listview_week);
			waitFor(() -> rows(week) == 10);
			assertEquals(View.VISIBLE, a.findViewById(R.id.weekContent).getVisibility());
			assertEquals(View.INVISIBLE, a.findViewById(R.id.todayContent).getVisibility());
			assertEquals("晨跑的风|来自上海|本周里程：86.4公里|", row(week, 0));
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
