/*
 * Tests the app start and the tab screen. It covers SplashActivity's update offer and its move to
 * the guide or the tabs, tab switching with icon changes, the double back press, the logged-out
 * alert and the daily check-in. Tests change the shared server's version, configuration and member
 * records, and restore them in finally blocks or put them back afterwards. Screens are followed
 * through the intents they start, and dialogs are found through ShadowDialog.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.shmarathon.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, guide and the main tabs: the update offer, the guide once, tab switching, back, the alert and the check-in. */
public class HomeStartTest extends HomeTest {

	/** The update question the start shows, or null. */
	private static Dialog updateDialog() {
		// getShownDialogs lists every dialog shown so far, so the isShowing check skips closed
		// ones; the confirm button marks the update dialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.btn_confirm) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void updateIsOfferedOnlyForANewerVersionAndDownloadedOnConsent() throws Exception {
		JSONObject version = server.world().getJSONObject("version");
		String current = version.getString("version");
		try {
			// The first server version must bring no offer and lead straight to the guide; the
			// second, 1.0.10, must bring one.
			version.put("version", "0.9.12");
			Activity splash = start(SplashActivity.class, null);
			assertTrue(next(splash) instanceof PageGuideActivity);
			assertNull(updateDialog());

			version.put("version", "1.0.10");
			splash = start(SplashActivity.class, null);
			waitFor(() -> updateDialog() != null);
			assertEquals(app.getString(R.string.splash_if_update), ((TextView) updateDialog().findViewById(R.id.tv_msg)).getText());
			// Declining the offer lets the start go on to the guide.
			updateDialog().findViewById(R.id.btn_cancel).performClick();
			assertTrue(next(splash) instanceof PageGuideActivity);

			splash = start(SplashActivity.class, null);
			waitFor(() -> updateDialog() != null);
			// Accepting makes the app download the package from the server; the install intent
			// must name the saved file, and that file must not be empty.
			updateDialog().findViewById(R.id.btn_confirm).performClick();
			Intent install = started(splash);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(new File(install.getData().getPath()).length() > 0);
		} finally {
			// The server's version is restored even when an assertion fails, because the server is
			// shared.
			version.put("version", current);
		}
	}

	@Test
	public void guideIsShownOnlyOnTheFirstStart() throws Exception {
		Activity guide = next(start(SplashActivity.class, null));
		assertTrue(guide instanceof PageGuideActivity);
		// Skipping the guide must be remembered: the next start leads to the tabs directly.
		guide.findViewById(R.id.skip_tv).performClick();
		assertTrue(next(guide) instanceof MarathonTabActivity);
		assertTrue(next(start(SplashActivity.class, null)) instanceof MarathonTabActivity);
	}

	@Test
	public void startMovesOnWhenTheConfigurationFails() throws Exception {
		// With no configuration the start must show the failure toast, still go on to the guide
		// and close the splash.
		Object configuration = server.world().remove("configuration");
		try {
			Activity splash = start(SplashActivity.class, null);
			assertEquals(PageGuideActivity.class.getName(), started(splash).getComponent().getClassName());
			assertEquals(app.getString(R.string.failure_desc), ShadowToast.getTextOfLatestToast());
			assertTrue(splash.isFinishing());
		} finally {
			server.world().put("configuration", configuration);
		}
	}

	private static int icon(Activity a, int id) {
		// Identifies the drawable by the resource id it was created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsSwitchWithTheirIconsAndBackTwiceWithinTwoSecondsLeaves() throws Exception {
		member();
		MarathonTabActivity tabs = start(MarathonTabActivity.class, null);
		// Each row holds the tab button, its icon view, the icon expected when the tab is
		// selected, and a view that only that tab's content holds.
		int[][] tabViews = { { R.id.la1, R.id.iv_homepage, R.drawable.homepage_true, R.id.gridview },
				{ R.id.la2, R.id.iv_infomation, R.drawable.friend_true, R.id.listview_today },
				{ R.id.la3, R.id.iv_personage, R.drawable.my_true, R.id.personage_listview } };
		// The order 1, 2, 0 makes every selection a switch away from another tab, ending on home.
		for (int i : new int[] { 1, 2, 0 }) {
			tabs.findViewById(tabViews[i][0]).performClick();
			waitFor(() -> tabs.findViewById(tabViews[i][3]) != null && tabs.findViewById(tabViews[i][3]).isShown());
			for (int[] other : tabViews) {
				View content = tabs.findViewById(other[3]);
				// Only the selected tab's content view may be present and shown.
				assertEquals(other == tabViews[i], content != null && content.isShown());
			}
			assertEquals(tabViews[i][2], icon(tabs, tabViews[i][1]));
			// One unselected icon is checked too: the ranking icon when home is selected,
			// otherwise the home icon.
			assertEquals(i == 0 ? R.drawable.friend_false : R.drawable.homepage_false, icon(tabs, i == 0 ? R.id.iv_infomation : R.id.iv_homepage));
		}

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the toast.
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.msg_close), ShadowToast.getTextOfLatestToast());
		// After more than two seconds the next press counts as a first one again and only shows
		// the toast; the third press, right after it, must close the screen.
		Thread.sleep(2100);
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(tabs.isFinishing());
		tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void loggedOutHomeShowsTheAlertWhoseButtonOpensLogin() throws Exception {
		String message = server.world().getJSONObject("configuration").getString("alertMessage");
		// The alert text is stored as the configuration holds it; the dialog must turn the literal
		// backslash-n sequences into line breaks.
		Tools.setAlertMessage(app, message);
		MarathonTabActivity tabs = start(MarathonTabActivity.class, null);
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(message.replace("\\n", "\n"), ((TextView) alert.findViewById(R.id.tv_alert)).getText().toString());
		alert.findViewById(R.id.btn_alert).performClick();
		assertEquals(LoginActivity.class.getName(), started(tabs).getComponent().getClassName());
		// The button must both start login and dismiss the alert.
		assertFalse(alert.isShowing());
	}

	@Test
	public void memberIsCheckedInOnceADay() throws Exception {
		JSONObject member = member();
		// yyyyMMdd is the form in which Tools.getLastDate holds the last check-in day.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		ActivityController<MarathonTabActivity> tabs = Robolectric.buildActivity(MarathonTabActivity.class).setup();
		waitFor(() -> app.getString(R.string.points_dayscheckin).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(today, Tools.getLastDate(app));
		// A single points entry on the server shows that the check-in was recorded once.
		assertEquals(1, member.getJSONArray("points").length());

		// back to the tabs the same day: no second check-in, even where the server would take one
		member.remove("checkin");
		ShadowToast.reset();
		// A resume on the same day must neither toast nor add points, because the stored last date
		// already equals today; the sleep and the drain give any request time to finish.
		tabs.pause().resume();
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(1, member.getJSONArray("points").length());

		// checked in already (elsewhere): the server's "您已签到" marks the day done without a toast
		member.put("checkin", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		Tools.setLastDate(app, "20000101");
		tabs.pause().resume();
		// The day must again end up marked done, with no toast shown.
		waitFor(() -> today.equals(Tools.getLastDate(app)));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
