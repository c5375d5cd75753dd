/*
 * Drives the main tab activity against the shared test server and checks the intents it starts.
 * home() stores the configured page URLs, starts the tabs, and waits until the grid holds eight
 * entries and the recommended list holds its first five rows. Each test then taps, drags or hands
 * back results. Tests that reshape the server's world (its banners, its news page size) put the
 * old value back in a finally block, because the world outlives a single test. The login and
 * profile gates are driven by handing results back with receiveResult, as the login and profile
 * screens would.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selmeria.bannerview.ViewFlow;
import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.util.Tools;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab (banners, grid, recommended list, the login and profile gates) and the news list it opens. */
public class HomeTabTest extends HomeTest {

	/** The main tabs on the home tab, once its grid and first recommended page are shown. */
	private MarathonTabActivity home() throws Exception {
		// Stores the configuration's URLs first, as the start screen would, so they are present
		// from the activity's creation on.
		configure();
		MarathonTabActivity tabs = start(MarathonTabActivity.class, null);
		// Waiting on both keeps a test from tapping a grid or list that is not yet filled; 5 is
		// the first page of recommended rows, footer excluded.
		waitFor(() -> grid(tabs).getChildCount() == 8 && rows(tabs) == 5);
		return tabs;
	}

	private static GridView grid(Activity tabs) {
		return (GridView) tabs.findViewById(R.id.gridview);
	}

	/** Recommended rows shown (the list's footer aside). */
	private static int rows(Activity tabs) {
		// getCount counts the footer view too, so one page of five rows gives a count of 6 and 5
		// here.
		return ((ListView) tabs.findViewById(R.id.listview)).getCount() - 1;
	}

	private static void tapGrid(Activity tabs, String title) {
		GridView grid = grid(tabs);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Matches on the tv_item text of each laid-out child, so only entries already laid out
			// can be found; the grid must hold its children first.
			if (((TextView) grid.getChildAt(i).findViewById(R.id.tv_item)).getText().equals(title)) {
				// The child index serves as both position and id, which matches the adapter
				// position only while the grid shows from its first item.
				grid.performItemClick(grid.getChildAt(i), i, i);
				return;
			}
		}
		// No entry carries that title: failing with the title names the missing entry in the test
		// report.
		throw new AssertionError(title);
	}

	@Test
	public void bannersScrollAndBannersGridAndListOpenTheirPages() throws Exception {
		MarathonTabActivity tabs = home();
		assertTrue(Tools.getArray(app, "homepage").contains("bannerMid8"));
		ViewFlow banners = (ViewFlow) tabs.findViewById(R.id.viewFlow);
		// The server's world holds three scrolling banners; another test below shows a world with
		// none.
		assertEquals(3, banners.getViewsCount());
		View first = banners.getSelectedView();
		// Advancing the clock by 3.5 seconds must be enough for the banner view to move on by
		// itself, so the selected view differs afterwards.
		idle(3500);
		assertNotSame(first, banners.getSelectedView());
		// The click goes to the now selected banner, not the first one, so the automatic scroll
		// also moves the click target.
		banners.getSelectedView().performClick();
		Intent page = started(tabs);
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("赛前训练营招募", page.getStringExtra("Titlebar"));
		// The Url is checked by suffix because the base URL is the test server's. Share must be
		// true, and its default of false keeps a missing extra from passing.
		assertTrue(page.getStringExtra("Url").endsWith("/pages/camp.html?needShare=1") && page.getBooleanExtra("Share", false));

		tapGrid(tabs, "跑步排行");
		assertEquals(RankActivity.class.getName(), started(tabs).getComponent().getClassName());

		ListView list = (ListView) tabs.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent article = started(tabs);
		assertEquals("赛道全程补给站一览", article.getStringExtra("Title"));
		// Same suffix and Share checks as for the banner page, here for the recommended article.
		assertTrue(article.getStringExtra("Url").endsWith("/news/recommend/1.html") && article.getBooleanExtra("Share", false));
	}

	@Test
	public void recommendedListPagesOnPullUpAndReloadsOnPullDown() throws Exception {
		MarathonTabActivity tabs = home();
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) tabs.findViewById(R.id.pull_refresh_scrollview);
		// Scrolling to 100000 clamps at the bottom, so the drag of -300 that follows is a pull-up
		// from the end, which loads the next page.
		scroll.getRefreshableView().scrollTo(0, 100000);
		drag(scroll, -300);
		// The second page adds one row, 5 to 6, and the refresh must have ended before the next
		// pull starts.
		waitFor(() -> rows(tabs) == 6 && !scroll.isRefreshing());
		idle(100); // laid out with the new rows
		scroll.getRefreshableView().scrollTo(0, 100000);
		drag(scroll, -300);
		// With every row loaded, a further pull-up only shows the no-more toast and adds nothing.
		assertEquals("没有更多的精彩推荐了", ShadowToast.getTextOfLatestToast());
		assertEquals(6, rows(tabs));

		// At the top, a positive drag is a pull-down, which reloads from the first page.
		scroll.getRefreshableView().scrollTo(0, 0);
		drag(scroll, 300);
		assertEquals(0, rows(tabs)); // the list learns at once that its rows are gone
		waitFor(() -> !scroll.isRefreshing());
		// After the reload the list holds the first page of five again, not the six shown before.
		assertEquals(5, rows(tabs));
	}

	@Test
	public void homeWithoutScrollingBannersStillShowsTheGrid() throws Exception {
		// The world is shared with later tests, so the original array is kept and put back in
		// finally even when an assertion fails.
		JSONArray banners = server.world().getJSONArray("banners");
		try {
			server.world().put("banners", new JSONArray().put(banners.get(1))); // the grid's block alone
			MarathonTabActivity tabs = home();
			// With only the grid block left, the grid still fills (home() waits for its eight
			// entries) while the banner view holds no views.
			assertEquals(0, ((ViewFlow) tabs.findViewById(R.id.viewFlow)).getViewsCount());
		} finally {
			server.world().put("banners", banners);
		}
	}

	@Test
	public void loginGateResumesTheTapAfterLogin() throws Exception {
		MarathonTabActivity tabs = home();
		// No member is logged in yet, so the tap is held and the login screen opens with the tap
		// packed into its intent as map.
		tapGrid(tabs, "赛事服务");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		Intent login = started(tabs);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		// the login screen logs the member in and hands the tap back
		member();
		Bundle back = new Bundle();
		// The result carries back the same map extra the login intent held, and the tab uses it to
		// replay the tap.
		back.putSerializable("map", login.getSerializableExtra("map"));
		shadowOf(tabs).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(back));
		Intent service = started(tabs);
		assertEquals(RaceServiceActivity.class.getName(), service.getComponent().getClassName());
		// The replayed tap opens the race service with the competition code SHM and the grid
		// entry's title.
		assertEquals("SHM", service.getStringExtra("competitionCode"));
		assertEquals("赛事服务", service.getStringExtra("Title"));
	}

	@Test
	public void incompleteProfileIsCompletedBeforeTheTap() throws Exception {
		// member() returns the server's stored member object, so later puts change what the server
		// answers.
		JSONObject member = member();
		// Only the nickname is set, so the profile lacks the required fields and the tap is held
		// by the profile check.
		member.put("nickname", "小马");
		MarathonTabActivity tabs = home();
		tapGrid(tabs, "赛事报名");
		// Waits for a dialog that has a tv_msg view, so an earlier dialog without one cannot
		// satisfy the check.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("请先完善个人资料", ((TextView) ask.findViewById(R.id.tv_msg)).getText().toString());
		ask.findViewById(R.id.btn_confirm).performClick();
		Intent profile = started(tabs);
		// The profile screen is named by its class name as a string; it gets the member as
		// userinfo and the pending tap as map with Type webview.
		assertEquals("com.selmeria.shmarathon.personal.MyInforActivity", profile.getComponent().getClassName());
		assertEquals("小马", ((User) profile.getSerializableExtra("userinfo")).getNickname());
		assertEquals("webview", ((SerializableMap) profile.getSerializableExtra("map")).getMap().get("Type"));

		JSONArray required = server.world().getJSONArray("requiredProfileFields");
		// Fills every field the world lists as required: each gets "1", except mobile, which keeps
		// the member's own number.
		for (int i = 0; i < required.length(); i++) {
			member.put(required.getString(i), required.getString(i).equals("mobile") ? member.getString("mobile") : "1");
		}
		// With the profile complete, the same tap goes straight to the registration page with the
		// member's token.
		tapGrid(tabs, "赛事报名");
		Intent page = started(tabs);
		assertTrue(page.getStringExtra("Url").endsWith("/pages/my-registration.html?token=" + token()));
	}

	@Test
	public void newsListPagesOnPullUpAndOpensArticlesToShare() throws Exception {
		// The page size is read first so that finally can restore it for the tests that follow.
		int pageSize = server.world().getInt("newsPageSize");
		try {
			// Two rows per page makes the second page short: 2 rows, then 3 after one pull-up,
			// with none left to load.
			server.world().put("newsPageSize", 2);
			MarathonTabActivity tabs = start(MarathonTabActivity.class, null);
			// Only the grid is awaited: configure is not called here, and the recommended list
			// plays no part in this test.
			waitFor(() -> grid(tabs).getChildCount() == 8);
			tapGrid(tabs, "新闻资讯");
			NewsInforActivity news = next(tabs);
			PullToRefreshListView list = (PullToRefreshListView) news.findViewById(R.id.listview);
			waitFor(() -> rows(list) == 2);
			drag(list, -300);
			waitFor(() -> rows(list) == 3 && !list.isRefreshing());

			ListView rows = list.getRefreshableView();
			rows.performItemClick(rows.getChildAt(2), 2, 2);
			Intent article = started(news);
			assertEquals(app.getString(R.string.title_news_detail), article.getStringExtra("Titlebar"));
			assertEquals("男子组冠军打破赛会纪录", article.getStringExtra("Title"));
			// The news detail opens with the title bar from the app's resources and with sharing
			// on.
			assertTrue(article.getStringExtra("Url").endsWith("/news/media/1.html") && article.getBooleanExtra("Share", false));

			// A pull-down at the top drops all rows at once and then reloads the first page of
			// two.
			drag(list, 300);
			assertEquals(0, rows(list)); // a pull down drops the rows, and the list learns it at once
			waitFor(() -> rows(list) == 2 && !list.isRefreshing());
		} finally {
			server.world().put("newsPageSize", pageSize);
		}
	}
}
