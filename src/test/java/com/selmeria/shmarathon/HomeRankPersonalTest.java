/*
 * Covers the ranking tab and the personal tab of MarathonTabActivity against the server
 * replacement. Tests change the live member and token records from server.world() to make the
 * server answer differently. They undo those changes in finally blocks or by putting the records
 * back, because the server serves later tests too. Paging and reloads are driven by drag(), and
 * follow-up screens are checked through the intents the tabs start instead of being opened.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.fragment.HomepageFragment;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.util.Tools;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The ranking and personal tabs. */
public class HomeRankPersonalTest extends HomeTest {

	/**
	 * Builds the tab screen without an intent and clicks the given tab's button; the tab's content
	 * may attach later, so callers wait for its views.
	 */
	private static MarathonTabActivity tab(int tab) {
		MarathonTabActivity tabs = start(MarathonTabActivity.class, null);
		tabs.findViewById(tab).performClick();
		return tabs;
	}

	@Test
	public void rankingTabPagesShowsOwnRankAndBindLinkAndRefreshesOnReselection() throws Exception {
		configure();
		JSONObject member = member();
		MarathonTabActivity tabs = tab(R.id.la2);
		waitFor(() -> tabs.findViewById(R.id.listview_today) != null);
		PullToRefreshListView today = (PullToRefreshListView) tabs.findViewById(R.id.listview_today);
		ListView rows = today.getRefreshableView();
		// The first page of the ranking holds 10 rows.
		waitFor(() -> rows(today) == 10);
		assertTrue(tabs.findViewById(R.id.rank_bind_tv).isShown());
		assertFalse(tabs.findViewById(R.id.tv_msg_today).isShown());
		// Scrolls to the last row and lets it settle so that the upward drag is a pull at the end
		// of the list, which asks for the next page.
		rows.setSelection(rows.getCount() - 1);
		idle(100);
		drag(today, -300);
		// More than 10 rows with no refresh running means the second page was appended rather than
		// replacing the first.
		waitFor(() -> rows(today) > 10 && !today.isRefreshing());

		tabs.findViewById(R.id.rank_bind_tv).performClick();
		Intent bind = started(tabs);
		assertEquals(app.getString(R.string.settings_datalink), bind.getStringExtra("Titlebar"));
		// The bind link must carry the binding address with the token added by Tools.addTokenUrl.
		assertEquals(Tools.addTokenUrl(app, Tools.getThirdPartyBindingUrl(app)), bind.getStringExtra("Url"));

		// bound elsewhere: selecting the tab again finds it out, and the week's ranking counts the member
		member.put("nike", "runner@sport.example");
		// The key is removed again in finally so that the record left on the server reads as
		// unbound afterwards.
		try {
			// Clicking the already selected tab makes it check the binding again; once the member
			// is bound, the bind link hides.
			tabs.findViewById(R.id.la2).performClick();
			waitFor(() -> !tabs.findViewById(R.id.rank_bind_tv).isShown());
			tabs.findViewById(R.id.btn_week).performClick();
			waitFor(() -> tabs.findViewById(R.id.tv_msg_week).isShown());
			// The week message must end in digits, so the member is ranked there.
			assertTrue(text(tabs, R.id.tv_msg_week).matches("你的本周总榜排名：\\d+"));
			assertTrue(((PullToRefreshListView) tabs.findViewById(R.id.listview_week)).getRefreshableView().isShown());
		} finally {
			member.remove("nike");
		}
	}

	@Test
	public void rankingDropsItsRowsOnReloadAndAfterAnExpiredLogin() throws Exception {
		configure();
		member();
		MarathonTabActivity tabs = tab(R.id.la2);
		waitFor(() -> tabs.findViewById(R.id.listview_today) != null);
		PullToRefreshListView today = (PullToRefreshListView) tabs.findViewById(R.id.listview_today);
		ListView rows = today.getRefreshableView();
		waitFor(() -> rows(today) == 10);
		// A downward drag from the top asks for a reload of the first page.
		drag(today, 300);
		assertEquals(0, rows(today)); // the list learns at once that its rows are gone
		waitFor(() -> rows(today) == 10 && !today.isRefreshing());

		// the login expires on the server: a pull for more finds out, the next one asks for login
		String token = token();
		// Removing the token from the server's tokens map expires the login there while the app
		// still holds it; the removed record is kept for putting back.
		Object member = server.world().getJSONObject("tokens").remove(token);
		rows.setSelection(rows.getCount() - 1);
		idle(100);
		drag(today, -300);
		// The reply to that pull tells the app the login expired, and the app clears its stored
		// token.
		waitFor(() -> token().isEmpty() && !today.isRefreshing());
		// Without a token, the next pull starts LoginActivity and leaves the list empty.
		drag(today, -300);
		Intent login = started(tabs);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(0, rows(today));
		// The server's token and the app's are restored before RESULT_OK is handed back, as after
		// a successful login; the first page must then load again.
		server.world().getJSONObject("tokens").put(token, member);
		Tools.setToken(app, token);
		shadowOf(tabs).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor(() -> rows(today) == 10);
	}

	@Test
	public void rankingTabClosedDuringTheBindingCheckStaysQuiet() throws Exception {
		configure();
		member();
		ActivityController<MarathonTabActivity> tabs = Robolectric.buildActivity(MarathonTabActivity.class).setup();
		// The tab is opened and destroyed while the lock is held, so the binding check is still
		// open when the screen goes away.
		synchronized (server) { // the server answers nothing until the screen is gone
			tabs.get().findViewById(R.id.la2).performClick();
			waitFor(() -> tabs.get().findViewById(R.id.listview_today) != null);
			tabs.pause().stop().destroy();
		}
		// Gives the released server a second to send its delayed reply.
		Thread.sleep(1000);
		waitFor(() -> true); // a reply reaching the fragment after it left its screen would throw here
	}

	@Test
	public void personalTabOffersLoginWhenLoggedOut() throws Exception {
		// No member is logged in here, so the tab must show the login prompt and an empty name.
		MarathonTabActivity tabs = tab(R.id.la3);
		waitFor(() -> tabs.findViewById(R.id.tv_login) != null);
		assertTrue(tabs.findViewById(R.id.tv_login).isShown());
		assertEquals("", text(tabs, R.id.user_name));
		tabs.findViewById(R.id.tv_login).performClick();
		assertEquals(LoginActivity.class.getName(), started(tabs).getComponent().getClassName());
	}

	@Test
	public void personalTabShowsTheMemberOpensTheirPagesAndFollowsProfileChanges() throws Exception {
		configure();
		JSONObject member = member();
		// The nickname is changed on the server record before the tab loads, so the shown name
		// proves that the tab fetched it.
		member.put("nickname", "晨风");
		MarathonTabActivity tabs = tab(R.id.la3);
		waitFor(() -> tabs.findViewById(R.id.user_name) != null && text(tabs, R.id.user_name).equals("晨风"));
		assertFalse(tabs.findViewById(R.id.tv_login).isShown());

		ListView rows = (ListView) tabs.findViewById(R.id.personage_listview);
		// Rows are clicked by shown child: 1 opens the scores as a web page, 4 the points list and
		// 5 the settings.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent score = started(tabs);
		assertEquals("我的成绩", score.getStringExtra("Titlebar"));
		// The score address is the configured one with ?token= and the stored token appended.
		assertEquals(Tools.getScoreUrl(app) + "?token=" + token(), score.getStringExtra("Url"));
		rows.performItemClick(rows.getChildAt(4), 4, 4);
		assertEquals(PointsListActivity.class.getName(), started(tabs).getComponent().getClassName());
		rows.performItemClick(rows.getChildAt(5), 5, 5);
		assertEquals(SettingsActivity.class.getName(), started(tabs).getComponent().getClassName());

		tabs.findViewById(R.id.user_iv_rl).performClick();
		Intent profile = started(tabs);
		User user = (User) profile.getSerializableExtra("userinfo");
		assertEquals("晨风", user.getNickname());
		user.setNickname("晨风跑者");
		// RESULT_OK with a newUser extra must update the shown name at once, without asking the
		// server.
		shadowOf(tabs).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("newUser", user));
		assertEquals("晨风跑者", text(tabs, R.id.user_name));

		// changed through the home tab: reloaded when the tab comes back only if the home tab says so
		member.put("nickname", "晨风二号");
		tabs.findViewById(R.id.la1).performClick();
		tabs.findViewById(R.id.la3).performClick();
		// Drains the looper so that any reload would already have finished before the name is
		// checked.
		waitFor(() -> true);
		assertEquals("晨风跑者", text(tabs, R.id.user_name));
		// The static flag on HomepageFragment is what makes the personal tab reload, and the tab
		// must clear it once it has.
		HomepageFragment.isUserInfoModify = true;
		tabs.findViewById(R.id.la1).performClick();
		tabs.findViewById(R.id.la3).performClick();
		waitFor(() -> text(tabs, R.id.user_name).equals("晨风二号"));
		assertFalse(HomepageFragment.isUserInfoModify);

		// logged out in the profile screen
		tabs.findViewById(R.id.user_iv_rl).performClick();
		profile = started(tabs);
		Tools.removeToken(app);
		// Result code 2 with no data, after the token was removed, must return the tab to its
		// logged-out state.
		shadowOf(tabs).receiveResult(profile, 2, null);
		assertTrue(tabs.findViewById(R.id.tv_login).isShown());
		assertEquals("", text(tabs, R.id.user_name));
	}
}
