/*
 * Robolectric tests of login and password change, run against the server and helpers from
 * AccountsTest. They drive the real screens by typing and tapping, wait on background replies, and
 * check toasts, the stored token and activity results.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.util.Tools;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountsLoginTest extends AccountsTest {

	/**
	 * Besides logging in, this checks that the picture refresh replaces the drawable object, that
	 * the clear button shows only while the user field has text, and that the caller gets
	 * RESULT_OK with a map back.
	 */
	@Test
	public void loginWithRefreshedPictureCodeStoresTokenAndAnswersTheCaller() throws Exception {
		server.addMember("13710000001", null, hash("Marathon#2024"));
		SerializableMap map = new SerializableMap();
		map.setMap(new HashMap<String, String>());
		LoginActivity a = start(LoginActivity.class, new Intent().putExtra("map", map));
		ImageView pic = (ImageView) a.findViewById(R.id.img_piccode);
		waitFor(() -> pic.getDrawable() != null);
		Drawable first = pic.getDrawable();
		tap(a, R.id.changepic_text);
		waitFor(() -> pic.getDrawable() != first);
		type(a, R.id.login_user, "1");
		assertEquals(View.VISIBLE, a.findViewById(R.id.clear_user).getVisibility());
		type(a, R.id.login_user, "");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.clear_user).getVisibility());
		type(a, R.id.login_user, "13710000001");
		type(a, R.id.login_password, "Marathon#2024");
		type(a, R.id.picverifi_gencode, pictureCode(a));
		tap(a, R.id.btn_login);
		waitFor(a::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertFalse(token().isEmpty());
		// The login request's query text must not carry the password field.
		assertFalse(server.lastQuery("shm.member.login").contains("password"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getSerializableExtra("map") instanceof SerializableMap);
	}

	@Test
	public void wrongPasswordOrPictureCodeSaysWhy() throws Exception {
		server.addMember("13710000002", null, hash("Marathon#2024"));
		LoginActivity a = login("13710000002", "Marathon#2025");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		type(a, R.id.login_password, "Marathon#2024");
		type(a, R.id.picverifi_gencode, wrong(pictureCode(a)));
		tap(a, R.id.btn_login);
		waitToast("验证码错误或已过期");
		assertFalse(a.isFinishing());
		assertEquals("", token());
		// a picture token the server no longer knows (as after its restart): the refresh says so
		java.lang.reflect.Field f = LoginActivity.class.getDeclaredField("imageToken");
		f.setAccessible(true);
		f.set(a, "expired");
		tap(a, R.id.changepic_text);
		waitToast("请求参数错误：imageToken无效");
	}

	@Test
	public void weakPasswordLogsInThroughTheForcedChange() throws Exception {
		server.addMember("13710000003", null, hash("abcd1234"));
		LoginActivity login = login("13710000003", "abcd1234");
		assertEquals("登录成功。为了您的帐号安全，请修改密码", ShadowToast.getTextOfLatestToast());
		assertEquals("", token());
		Intent change = started(login);
		assertEquals(ChangePwdActivity.class.getName(), change.getComponent().getClassName());

		ChangePwdActivity c = start(ChangePwdActivity.class, change);
		tap(c, R.id.btn_changepwd_back);
		assertEquals("为了您的帐号安全，请修改密码!", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		changePassword(c, "abcd1234", "Strong#2468");
		waitFor(c::isFinishing);
		assertEquals(change.getStringExtra("token"), token());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		// Robolectric does not carry results between activities, so the change screen's result is
		// handed to the login screen by hand.
		shadowOf(login).receiveResult(change, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		login("13710000003", "Strong#2468");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordFromTheProfileAndItsRefusals() throws Exception {
		// The test starts logged in, with the value addMember returns stored as the token.
		Tools.setToken(app, server.addMember("13710000004", null, hash("Marathon#2024")));
		ChangePwdActivity c = start(ChangePwdActivity.class, new Intent());
		// The checks run in order: the strength rule first, then a mismatch (only the new field
		// retyped), then a wrong old password that the server refuses.
		changePassword(c, "Marathon#2024", "abcd1234");
		assertEquals("密码至少为8位的字母、数字和特殊符号的组合,不连续3个字符及以上", ShadowToast.getTextOfLatestToast());
		type(c, R.id.ed_newpwd, "Strong#2468");
		tap(c, R.id.bt_pwdsubmit);
		assertEquals("两次密码不匹配!", ShadowToast.getTextOfLatestToast());
		changePassword(c, "Wrong#2024x", "Strong#2468");
		waitToast("原密码错误");
		assertFalse(c.isFinishing());

		changePassword(c, "Marathon#2024", "Strong#2468");
		waitFor(c::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// contains is case-sensitive, so this looks for "Password" with a capital P.
		assertFalse(server.lastQuery("shm.member.password.modify").contains("Password"));
		login("13710000004", "Marathon#2024");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		login("13710000004", "Strong#2468");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	private static void changePassword(ChangePwdActivity c, String old, String fresh) {
		// The same new value fills both the new and the confirm fields.
		type(c, R.id.ed_oldpwd, old);
		type(c, R.id.ed_newpwd, fresh);
		type(c, R.id.ed_qrnewpwd, fresh);
		tap(c, R.id.bt_pwdsubmit);
	}
}
