/*
 * Drives the password-reset screen and the web page screen through Robolectric against the shared
 * server replacement, using the helpers of AccountsTest and AppTest. Each reset test first adds a
 * member with a known hashed password. It then opens the reset screen from the login screen, reads
 * back the code the server issued, submits a new password and proves the change by logging in. The
 * web page test starts WebViewActivity with its extras, checks the loaded address and the title
 * bar, and follows the share dialog to an SMS intent.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsResetTest extends AccountsTest {

	/**
	 * Reaches the reset screen the way a user does, through the login screen's link, and waits
	 * until a fragment fills forget_layout, since the form's views are only found through that
	 * fragment.
	 */
	private static ForgetpwActivity open() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		tap(login, R.id.forgetpw);
		ForgetpwActivity a = next(login);
		waitFor(() -> a.getFragmentManager().findFragmentById(R.id.forget_layout) != null);
		return a;
	}

	/**
	 * The form is whatever fragment currently fills forget_layout; the email test calls this again
	 * after switching tabs so that it reads the new form and not a view it got earlier.
	 */
	private static View shown(ForgetpwActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.forget_layout).getView();
	}

	@Test
	public void forgottenPasswordIsResetByPhoneCode() throws Exception {
		server.addMember("13730000001", null, hash("Marathon#2024"));
		ForgetpwActivity a = open();
		View form = shown(a);
		type(form, R.id.phoneget_ed, "13730000001");
		tap(form, R.id.bt_pgetevcode);
		waitToast("验证码已发送，请查收短信");
		// The code is read back from the server replacement, which records the last code it sent
		// to each address, so no real SMS is involved.
		type(form, R.id.phoneget_gencode, server.lastCode("13730000001"));
		type(form, R.id.phonepassget_ed, "Strong#2468");
		type(form, R.id.pCountersign_ed, "Strong#2468");
		tap(form, R.id.phone_getsubmit);
		waitFor(a::isFinishing);
		assertEquals("密码已重置，请用新密码登录", ShadowToast.getTextOfLatestToast());
		// The last recorded request of the submit method must contain neither the text newPassword
		// nor resetCode anywhere, as the regex over the whole query requires.
		assertFalse(server.lastQuery("shm.member.password.reset.submitNewPassword").matches(".*(newPassword|resetCode).*"));
		// A login with the old password must fail afterwards, showing that the old stored hash was
		// replaced.
		login("13730000001", "Marathon#2024");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		login("13730000001", "Strong#2468");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailTabResetsAndRefusesAWrongCode() throws Exception {
		server.addMember(null, "reset01@accounts.example", hash("Marathon#2024"));
		ForgetpwActivity a = open();
		tap(a, R.id.emailget_layout);
		waitFor(() -> shown(a).findViewById(R.id.emailget_ed) != null);
		View form = shown(a);
		type(form, R.id.emailget_ed, "reset01@accounts.example");
		tap(form, R.id.bt_getevcode);
		waitToast("验证码已发送，请查收邮件");
		String code = server.lastCode("reset01@accounts.example");
		// wrong() keeps the code's length, so the refusal comes from its value alone; the screen
		// must stay open after that refusal.
		type(form, R.id.emget_gencode, wrong(code));
		type(form, R.id.passget_ed, "Strong#2468");
		type(form, R.id.countersign_ed, "Strong#2468");
		tap(form, R.id.bt_getsubmit);
		waitToast("验证码错误或已过期");
		assertFalse(a.isFinishing());
		// The same form is reused: only the code field is typed again, and the passwords typed
		// before stay in place.
		type(form, R.id.emget_gencode, code);
		tap(form, R.id.bt_getsubmit);
		waitFor(a::isFinishing);
		assertFalse(server.lastQuery("shm.member.password.reset.submitNewPassword").matches(".*(newPassword|resetCode).*"));
		login("reset01@accounts.example", "Strong#2468");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageSharesTitleContentAndLink() {
		String url = server.baseUrl() + "/news/1.html";
		// The extras a caller passes to the web screen; the same intent is reused at the end with
		// only isNeedTitle changed.
		Intent start = new Intent().putExtra("Url", url).putExtra("Titlebar", "新闻详情").putExtra("Title", "赛事新闻")
				.putExtra("Image", server.baseUrl() + "/images/n1.png").putExtra("Content", "摘要").putExtra("Share", true)
				.putExtra("isNeedTitle", "1");
		WebViewActivity w = start(WebViewActivity.class, start);
		assertEquals(url, shadowOf((android.webkit.WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(w.findViewById(R.id.tv_title).isShown());
		tap(w, R.id.btn_share);
		// Item 2 of the share list must start the SMS intent, whose body is the Content extra
		// followed directly by the Url.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent sms = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("摘要" + url, sms.getStringExtra("sms_body"));

		// putExtra replaces isNeedTitle on the same intent, and the test requires that the value
		// "0&b=1" also hides the title.
		w = start(WebViewActivity.class, start.putExtra("isNeedTitle", "0&b=1"));
		assertFalse(w.findViewById(R.id.tv_title).isShown());
	}
}
