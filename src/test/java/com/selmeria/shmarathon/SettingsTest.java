/*
 * Drives SettingsActivity and OpinionActivity under Robolectric against the replacement server's
 * world, a JSON object that the tests change and whose contents decide what the app is answered.
 * Settings tests click a row and read back the started intent, the latest toast or the latest
 * dialog. The version tests first write a latest version into world's "version" entry, and restore
 * puts version and link back after every test. Opinion tests fill the form and submit it, then
 * expect either a new row in world's "suggestions" after the thanks dialog, or a refusal toast
 * with no dialog at all. Tests that need a member call member() first.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmeria.shmarathon.util.ApkUpdater;
import com.selmeria.shmarathon.util.Tools;

/** Settings with its version check and update, and the opinion form, against the server replacement. */
public class SettingsTest extends AppTest {

	@After
	public void restore() throws Exception {
		// check writes "version" and failedDownloadClosesTheProgressAndSaysSo writes "link" into
		// the static server's world, so without this reset a later test would be offered an update
		// or sent to a dead download link.
		server.world().getJSONObject("version").put("version", "1.0.0").put("link", "/files/shmarathon-1.0.0.apk");
	}

	/**
	 * Returns null when the click started no activity; dataLinkIsForMembersOnly relies on that for
	 * the guest case. Each intent is taken off Robolectric's queue as it is read, so successive
	 * clicks see only their own intent.
	 */
	private static Intent click(SettingsActivity settings, int row) {
		settings.findViewById(row).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void settingsRowsOpenTheirPages() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		assertEquals("当前版本：1.0.0", ((TextView) settings.findViewById(R.id.version_tv)).getText().toString());
		assertEquals(OpinionActivity.class.getName(), click(settings, R.id.opinionLayout).getComponent().getClassName());
		assertEquals(AboutUsActivity.class.getName(), click(settings, R.id.aboutLayout).getComponent().getClassName());

		Intent privacy = click(settings, R.id.privacyLayout);
		assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
		assertTrue(page(privacy.getStringExtra("Url")).contains("隐私政策和使用条款"));

		settings.findViewById(R.id.shareLayout).performClick();
		// The share board is the latest AlertDialog; only its first and third items are pinned.
		ShadowAlertDialog board = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("微信", board.getItems()[0].toString());
		assertEquals("短信", board.getItems()[2].toString());
	}

	@Test
	public void dataLinkIsForMembersOnly() throws Exception {
		// Set before the activity starts; the member link below is exactly this URL with "?token="
		// and the current token appended.
		Tools.setThirdPartyBindingUrl(app, server.baseUrl() + "/pages/nike-binding.html");
		SettingsActivity settings = start(SettingsActivity.class, null);
		// A guest starts nothing and gets a toast instead.
		assertNull(click(settings, R.id.dataLinkLayout));
		assertEquals("要实现数据关联功能请先登录", ShadowToast.getTextOfLatestToast());

		member();
		Intent link = click(settings, R.id.dataLinkLayout);
		assertEquals(server.baseUrl() + "/pages/nike-binding.html?token=" + token(), link.getStringExtra("Url"));
		assertEquals("数据关联", link.getStringExtra("Titlebar"));
		// The default passed is true, so false proves the intent set the "Share" extra to false
		// explicitly.
		assertFalse(link.getBooleanExtra("Share", true));
	}

	/** Checks the version against latest; returns the update dialog, or null when the app was found current. */
	private static Dialog check(SettingsActivity settings, String latest) throws Exception {
		// Both resets are needed because check runs several times in one test; a toast or dialog
		// left from the previous round would otherwise satisfy the wait at once.
		server.world().getJSONObject("version").put("version", latest);
		ShadowToast.reset();
		ShadowDialog.reset();
		settings.findViewById(R.id.versionLayout).performClick();
		// A toast means the app found itself current; a dialog carrying btn_cancel is the update
		// offer.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel) != null);
		return ShadowToast.getTextOfLatestToast() != null ? null : ShadowDialog.getLatestDialog();
	}

	@Test
	public void onlyANewerVersionIsOffered() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		// An equal version and an older one both count as current.
		for (String latest : new String[] { "1.0.0", "0.9.9" }) {
			assertNull(latest, check(settings, latest));
			assertEquals("当前已为最新版本", ShadowToast.getTextOfLatestToast());
		}
		for (String latest : new String[] { "1.0.1", "1.1", "1.0.0.1" }) {
			Dialog offer = check(settings, latest);
			// The first argument is the failure message, not an expected value; the dialog text
			// must equal splash_if_update as written.
			assertEquals(latest, settings.getString(R.string.splash_if_update),
					((TextView) offer.findViewById(R.id.tv_msg)).getText().toString());
			// Cancel must close the offer, otherwise the next round's wait could find this dialog.
			offer.findViewById(R.id.btn_cancel).performClick();
			assertFalse(offer.isShowing());
		}
	}

	@Test
	public void acceptedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		// The version says 1.1.0 while the link still names shmarathon-1.0.0.apk.
		check(settings, "1.1.0").findViewById(R.id.btn_confirm).performClick();
		ProgressDialog progress = ApkUpdater.pBar;
		assertTrue(progress.isShowing());
		Intent install = started(settings);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The saved name follows the link's last path segment, not the offered version:
		// shmarathon-1.0.0.apk under Tools.downPath even though 1.1.0 was offered.
		assertEquals(Tools.downPath + "shmarathon-1.0.0.apk", apk.getPath());
		assertTrue(apk.length() > 0);
		// The progress dialog shown during the download is closed before the installer intent is
		// checked.
		assertFalse(progress.isShowing());
	}

	@Test
	public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, null);
		// Points the download at port 1 on the loopback address, so the download cannot succeed.
		server.world().getJSONObject("version").put("link", "http://127.0.0.1:1/shmarathon-1.1.0.apk");
		check(settings, "1.1.0").findViewById(R.id.btn_confirm).performClick();
		ProgressDialog progress = ApkUpdater.pBar;
		waitToast("下载失败");
		assertFalse(progress.isShowing());
		// Duration.ZERO means nothing is left scheduled on the main looper, so the failure leaves
		// no pending progress work behind.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	// ---- opinion ----

	private static OpinionActivity opinion(String text, String name, String email, String phone) {
		OpinionActivity opinion = start(OpinionActivity.class, null);
		((EditText) opinion.findViewById(R.id.et_opinion)).setText(text);
		((EditText) opinion.findViewById(R.id.opinion_name_et)).setText(name);
		((EditText) opinion.findViewById(R.id.opinion_email_et)).setText(email);
		((EditText) opinion.findViewById(R.id.opinion_phone_et)).setText(phone);
		return opinion;
	}

	/**
	 * rows is the live array in the world, so its length is read again after the submit instead of
	 * being fetched anew.
	 */
	private static JSONObject submitted(OpinionActivity opinion) throws Exception {
		JSONArray rows = server.world().getJSONArray("suggestions");
		int before = rows.length();
		opinion.findViewById(R.id.btn_submit).performClick();
		// Waits for the thanks dialog itself: it must exist, have tv_msg and be showing, since the
		// submit is answered asynchronously.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertEquals("感谢您的宝贵意见！", ((TextView) thanks.findViewById(R.id.tv_msg)).getText().toString());
		// Confirming the thanks must finish the activity.
		thanks.findViewById(R.id.btn_confirm).performClick();
		assertTrue(opinion.isFinishing());
		assertEquals(before + 1, rows.length());
		// The new row is appended at the old length, so its index is before.
		return rows.getJSONObject(before);
	}

	@Test
	public void opinionIsStoredAndThanked() throws Exception {
		ShadowDialog.reset();
		// The padding around the text is stored trimmed, and an empty phone is accepted when an
		// email is given.
		OpinionActivity guest = opinion(" 补给站再多一些 ", "张三", "zhang.san@mail.example.cn", "");
		// Guests see the contact block, opinion_ll; for a member it is GONE and name and contacts
		// may stay empty.
		assertEquals(View.VISIBLE, guest.findViewById(R.id.opinion_ll).getVisibility());
		JSONObject row = submitted(guest);
		assertEquals("补给站再多一些", row.getString("detail"));
		assertEquals("张三", row.getString("name"));
		assertEquals("zhang.san@mail.example.cn", row.getString("email"));

		ShadowDialog.reset();
		member();
		OpinionActivity member = opinion("终点存衣好评", "", "", "");
		assertEquals(View.GONE, member.findViewById(R.id.opinion_ll).getVisibility());
		row = submitted(member);
		assertEquals("终点存衣好评", row.getString("detail"));
		// Only the presence of the "member" key is checked, not its value.
		assertTrue(row.has("member"));
	}

	private static void refused(OpinionActivity opinion, String message) {
		ShadowToast.reset();
		opinion.findViewById(R.id.btn_submit).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// No dialog at all may have appeared, which shows the form stopped before sending
		// anything.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void opinionFormRefusesWhatIsMissingOrMalformed() throws Exception {
		// The order of checks is pinned: text, then name, then at least one contact, then email
		// format, then phone format; a blank text or name counts as empty.
		refused(opinion(" ", "张三", "a@mail.example.cn", ""), "意见框不能为空");
		refused(opinion("好", " ", "a@mail.example.cn", ""), "姓名不能为空");
		refused(opinion("好", "张三", "", ""), "邮箱或手机至少填写一个");
		refused(opinion("好", "张三", "a@mail", ""), "请填写正确的邮箱");
		refused(opinion("好", "张三", "", "1391234"), "请填写正确的手机号码");
		// A filled email is checked even when the phone is valid, and the next line shows the same
		// for the phone.
		refused(opinion("好", "张三", "a@mail", "13912345678"), "请填写正确的邮箱");
		refused(opinion("好", "张三", "a@mail.example.cn", "1391234"), "请填写正确的手机号码");
		member();
		// For a member only the text is required.
		refused(opinion("", "", "", ""), "意见框不能为空");
	}

	@Test
	public void opinionOfAnExpiredLoginAsksToLogInAgain() {
		Tools.setToken(app, "expired");
		Tools.setLastDate(app, "20261216");
		OpinionActivity opinion = opinion("好", "", "", "");
		opinion.findViewById(R.id.btn_submit).performClick();
		waitToast("登录已失效，请重新登录");
		// The server's refusal clears the stored token, and the activity stays open so the text is
		// not lost.
		assertEquals("", token());
		// the login status goes as on logout: the next member to log in is checked in that day
		assertEquals("", Tools.getLastDate(app));
		assertFalse(opinion.isFinishing());
	}
}
