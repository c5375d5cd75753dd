package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.util.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountsRegisterTest extends AccountsTest {

	/** Opens registration from the login screen, in the mode the configuration gives. */
	private static RegisterActivity open(String mode) {
		Tools.setVerificationModeForReg(RuntimeEnvironment.getApplication(), mode);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		tap(root(login), R.id.btn_register);
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, next(login)).setup().get();
		waitFor(() -> a.getFragmentManager().findFragmentById(R.id.reg_flayout) != null);
		return a;
	}

	private static View shown(RegisterActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.reg_flayout).getView();
	}

	/** Submits and checks the success screen is opened with what was registered, and the token kept. */
	private static void registered(RegisterActivity a, View form, int submit, String value, String type) {
		tap(form, R.id.iv_check);
		Tools.setToken(RuntimeEnvironment.getApplication(), "");
		tap(form, submit);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent success = next(a);
		assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(value, success.getStringExtra("dataValue"));
		assertEquals(type, success.getStringExtra("dataType"));
		assertFalse(token().isEmpty());
		// the success screen's answer goes back through registration to the login screen
		shadowOf(a).receiveResult(success, Activity.RESULT_OK, new Intent().putExtra("register", "home"));
		assertTrue(a.isFinishing());
		assertEquals("home", shadowOf(a).getResultIntent().getStringExtra("register"));
	}

	@Test
	public void phoneRegistrationWithSmsCode() {
		RegisterActivity a = open("1");
		assertEquals("手机注册", ((TextView) a.findViewById(R.id.reg_title)).getText().toString());
		View form = shown(a);
		type(form, R.id.phoneReg_ed, "13720000001");
		tap(form, R.id.bt_vcode);
		waitToast("验证码已发送，请查收短信");
		type(form, R.id.gencode, server.lastCode("13720000001"));
		type(form, R.id.phonepwd_ed, "run2024");
		registered(a, form, R.id.bt_submit, "13720000001", "mobile");
	}

	@Test
	public void emailRegistrationAfterTheSwitch() {
		RegisterActivity a = open("1");
		tap(root(a), R.id.tv_qemail);
		waitFor(() -> shown(a).findViewById(R.id.emailReg_ed) != null);
		assertEquals("邮箱注册", ((TextView) a.findViewById(R.id.reg_title)).getText().toString());
		assertEquals("切换手机注册", ((TextView) a.findViewById(R.id.tv_qemail)).getText().toString());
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
		waitFor(() -> ((ImageView) form.findViewById(R.id.img_piccode)).getDrawable() != null);
		type(form, R.id.picverifiReg_ed, "13720000002");
		type(form, R.id.picverifi_gencode, pictureCode(f));
		type(form, R.id.picverifipassword_ed, "Marathon#2024");
		registered(a, form, R.id.bt_picverifisubmit, "13720000002", "mobile");
	}

	@Test
	public void duplicateOrWrongCodeIsRefused() {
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
		type(form, R.id.gencode, "000000".equals(server.lastCode("13720000004")) ? "111111" : "000000");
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
		Intent page = next(a);
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("用户注册协议", ((TextView) w.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("file:///android_asset/html/registration.html",
				shadowOf((android.webkit.WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(View.GONE, w.findViewById(R.id.btn_share).getVisibility());
		assertTrue(new String(readAll(w.getAssets().open("html/registration.html")), "UTF-8").contains("用户注册协议"));
	}

	@Test
	public void registrationSuccessOpensTheProfileAndHandsItsAnswerBack() {
		Tools.setToken(RuntimeEnvironment.getApplication(), server.addMember("13720000005", null, hash("Marathon#2024")));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), RegisterSuccessActivity.class)
				.putExtra("dataValue", "13720000005").putExtra("dataType", "mobile");
		RegisterSuccessActivity s = Robolectric.buildActivity(RegisterSuccessActivity.class, start).setup().get();
		assertEquals("您的手机号", ((TextView) s.findViewById(R.id.register_success_tv)).getText().toString());
		assertEquals("13720000005", ((TextView) s.findViewById(R.id.register_success_tv2)).getText().toString());
		tap(root(s), R.id.perfect_information_bt);
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent profile = next(s);
		assertEquals("com.selmeria.shmarathon.personal.MyInforActivity", profile.getComponent().getClassName());
		assertEquals("RegisterSuccessActivity", profile.getStringExtra("location"));
		assertEquals("13720000005", ((User) profile.getSerializableExtra("userinfo")).getMobile());
		shadowOf(s).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("register", "home"));
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("home", shadowOf(s).getResultIntent().getStringExtra("register"));
	}

	private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}
}
