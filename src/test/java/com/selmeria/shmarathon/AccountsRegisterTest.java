/*
 * Robolectric tests of registration in each verification mode the configuration gives. Mode "1"
 * covers phone with an SMS code and email; mode "2" covers the picture code. Other tests cover
 * keeping the form across recreation, leaving during a failing request, refused codes, the
 * agreement page and the success screen. The shared helpers open the screen from login, find the
 * shown form and finish a submission.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.util.Tools;

import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountsRegisterTest extends AccountsTest {

	/** Opens registration from the login screen, in the mode the configuration gives. */
	private static RegisterActivity open(String mode) throws Exception {
		// The mode is stored before the login screen starts, so RegisterActivity reads it when it
		// is created.
		Tools.setVerificationModeForReg(RuntimeEnvironment.getApplication(), mode);
		LoginActivity login = start(LoginActivity.class, new Intent());
		tap(login, R.id.btn_register);
		RegisterActivity a = next(login);
		// The form fragment arrives asynchronously, so the test waits until reg_flayout holds one.
		waitFor(() -> a.getFragmentManager().findFragmentById(R.id.reg_flayout) != null);
		return a;
	}

	private static View shown(RegisterActivity a) {
		// The form in view is whatever fragment reg_flayout holds now, so this is looked up again
		// after each switch.
		return a.getFragmentManager().findFragmentById(R.id.reg_flayout).getView();
	}

	/** Submits and checks the success screen is opened with what was registered, and the token kept. */
	private static void registered(RegisterActivity a, View form, int submit, String value, String type) {
		// a finger's tap before the agreement is ticked does not submit (performClick would ignore the
		// button being unclickable)
		long t = SystemClock.uptimeMillis();
		form.findViewById(submit).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		form.findViewById(submit).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// Running the main looper lets any posted work happen; no dialog afterwards means no
		// request began.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		tap(form, R.id.iv_check);
		// Clearing the token first means the non-empty check below proves registration stored a
		// new one.
		Tools.setToken(RuntimeEnvironment.getApplication(), "");
		tap(form, submit);
		Intent success = started(a);
		assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(value, success.getStringExtra("dataValue"));
		assertEquals(type, success.getStringExtra("dataType"));
		assertFalse(token().isEmpty());
		// the password hash and the code went in the body, not in the URL that logs record
		assertFalse((server.lastQuery("shm.member.registration.submit") + server.lastQuery("shm.member.registration.submitByImageCode"))
				.matches(".*(password|registrationCode).*"));
		// the success screen's answer goes back through registration to the login screen
		shadowOf(a).receiveResult(success, Activity.RESULT_OK, new Intent().putExtra("register", "home"));
		assertTrue(a.isFinishing());
		assertEquals("home", shadowOf(a).getResultIntent().getStringExtra("register"));
	}

	/**
	 * Registration succeeds with "run2024", which is shorter than checkPassword's minimum of 8.
	 */
	@Test
	public void phoneRegistrationWithSmsCode() throws Exception {
		RegisterActivity a = open("1");
		assertEquals("手机注册", text(a, R.id.reg_title));
		View form = shown(a);
		type(form, R.id.phoneReg_ed, "13720000001");
		tap(form, R.id.bt_vcode);
		waitToast("验证码已发送，请查收短信");
		// The code typed is the one the server last sent to that number.
		type(form, R.id.gencode, server.lastCode("13720000001"));
		type(form, R.id.phonepwd_ed, "run2024");
		registered(a, form, R.id.bt_submit, "13720000001", "mobile");
	}

	@Test
	public void emailRegistrationAfterTheSwitch() throws Exception {
		RegisterActivity a = open("1");
		// The switch swaps forms asynchronously, so the test waits for the email field; the title
		// and the switch link change with it.
		tap(a, R.id.tv_qemail);
		waitFor(() -> shown(a).findViewById(R.id.emailReg_ed) != null);
		assertEquals("邮箱注册", text(a, R.id.reg_title));
		assertEquals("切换手机注册", text(a, R.id.tv_qemail));
		View form = shown(a);
		type(form, R.id.emailReg_ed, "runner01@accounts.example");
		tap(form, R.id.bt_evcode);
		waitToast("激活码发送成功");
		type(form, R.id.em_gencode, server.lastCode("runner01@accounts.example"));
		type(form, R.id.password_ed, "Marathon#2024");
		registered(a, form, R.id.bt_esubmit, "runner01@accounts.example", "email");
	}

	@Test
	public void pictureCodeRegistration() throws Exception {
		RegisterActivity a = open("2");
		Fragment f = a.getFragmentManager().findFragmentById(R.id.reg_flayout);
		View form = f.getView();
		// The picture code is read only after its image has arrived.
		waitFor(() -> ((ImageView) form.findViewById(R.id.img_piccode)).getDrawable() != null);
		type(form, R.id.picverifiReg_ed, "13720000002");
		type(form, R.id.picverifi_gencode, pictureCode(f));
		type(form, R.id.picverifipassword_ed, "Marathon#2024");
		registered(a, form, R.id.bt_picverifisubmit, "13720000002", "mobile");
	}

	@Test
	public void pictureModeRefreshSwitchAndRecreation() throws Exception {
		ActivityController<RegisterActivity> c;
		synchronized (server) { // the server is busy: the first picture code has not come yet
			Tools.setVerificationModeForReg(app, "2");
			c = Robolectric.buildActivity(RegisterActivity.class).setup();
			ShadowToast.reset();
			// While the first picture request is held back, a refresh tap must not be refused for
			// want of an imageToken.
			tap(c.get(), R.id.changepic_text);
			assertNull(ShadowToast.getTextOfLatestToast()); // not refused for want of an imageToken
		}
		// Once the lock is released the first picture arrives; switching to email must then hide
		// the picture form, not just cover it.
		Fragment pic = c.get().getFragmentManager().findFragmentById(R.id.reg_flayout);
		waitFor(() -> ((ImageView) pic.getView().findViewById(R.id.img_piccode)).getDrawable() != null);
		tap(c.get(), R.id.tv_qemail);
		waitFor(() -> pic.isHidden());
		assertFalse(pic.getView().isShown());
		// recreated (as on rotation), it keeps the one form the user was on and its title
		c.recreate();
		ViewGroup forms = (ViewGroup) c.get().findViewById(R.id.reg_flayout);
		// After recreation exactly one child of reg_flayout may be visible, and it must be the
		// email form.
		int shown = 0;
		for (int i = 0; i < forms.getChildCount(); i++) {
			shown += forms.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
		assertTrue(forms.findViewById(R.id.emailReg_ed).isShown());
		assertEquals("邮箱注册", text(c.get(), R.id.reg_title));
	}

	@Test
	public void leavingBeforeAFailedAnswerDoesNotCrash() throws Exception {
		// The activity is destroyed while the failing request is in flight. The test passes if
		// handling the failed answer afterwards throws nothing and the loading dialog ends up
		// closed.
		Tools.setVerificationModeForReg(app, "1");
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
		View form = shown(c.get());
		type(form, R.id.phoneReg_ed, "13720000006");
		type(form, R.id.gencode, "123456");
		type(form, R.id.phonepwd_ed, "run2024");
		tap(form, R.id.iv_check);
		Object members = server.world().remove("members"); // without its members the server fails (HTTP 500)
		try {
			tap(form, R.id.bt_submit);
			c.pause().stop().destroy();
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Putting the members back keeps later tests on this server working.
			server.world().put("members", members);
		}
	}

	@Test
	public void duplicateOrWrongCodeIsRefused() throws Exception {
		server.addMember("13720000003", null, hash("Marathon#2024"));
		RegisterActivity a = open("1");
		View form = shown(a);
		type(form, R.id.phoneReg_ed, "13720000003");
		tap(form, R.id.bt_vcode);
		waitToast("该手机号或邮箱已注册");
		assertEquals("重新验证", ((TextView) form.findViewById(R.id.bt_vcode)).getText().toString());
		assertNull(server.lastCode("13720000003"));

		type(form, R.id.phoneReg_ed, "13720000004");
		tap(form, R.id.bt_vcode);
		waitToast("验证码已发送，请查收短信");
		type(form, R.id.gencode, wrong(server.lastCode("13720000004")));
		type(form, R.id.phonepwd_ed, "run2024");
		tap(form, R.id.iv_check);
		tap(form, R.id.bt_submit);
		waitToast("验证码错误或已过期");
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void agreementOpensInTheWebPageScreen() throws Exception {
		RegisterActivity a = open("1");
		tap(shown(a), R.id.tx_xy);
		WebViewActivity w = next(a);
		assertEquals("用户注册协议", text(w, R.id.tv_title));
		assertEquals("file:///android_asset/html/registration.html",
				shadowOf((android.webkit.WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(View.GONE, w.findViewById(R.id.btn_share).getVisibility());
		assertTrue(new Scanner(w.getAssets().open("html/registration.html"), "UTF-8").useDelimiter("\\A").next().contains("用户注册协议"));
	}

	@Test
	public void registrationSuccessOpensTheProfileAndHandsItsAnswerBack() throws Exception {
		member("13720000005", null);
		Intent start = new Intent().putExtra("dataValue", "13720000005").putExtra("dataType", "mobile");
		RegisterSuccessActivity s = start(RegisterSuccessActivity.class, start);
		assertEquals("您的手机号", text(s, R.id.register_success_tv));
		assertEquals("13720000005", text(s, R.id.register_success_tv2));
		tap(s, R.id.perfect_information_bt);
		Intent profile = started(s);
		assertEquals("com.selmeria.shmarathon.personal.MyInforActivity", profile.getComponent().getClassName());
		assertEquals("RegisterSuccessActivity", profile.getStringExtra("location"));
		assertEquals("13720000005", ((User) profile.getSerializableExtra("userinfo")).getMobile());
		shadowOf(s).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("register", "home"));
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("home", shadowOf(s).getResultIntent().getStringExtra("register"));
	}
}
