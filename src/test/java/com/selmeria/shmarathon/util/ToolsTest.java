/*
 * Runs Tools' format checks, its race-day date comparison and its handling of an error reply's
 * token under Robolectric, reading the latest toast through ShadowToast.
 */
package com.selmeria.shmarathon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void formatsOfEmailMobileAndPinyin() {
		assertTrue(Tools.isEmail("runner.one@mail.example.cn"));
		// An email needs a dotted domain and no spaces.
		assertFalse(Tools.isEmail("runner@example"));
		assertFalse(Tools.isEmail("runner example@mail.cn"));
		assertTrue(Tools.isMobileNO("13912345678"));
		// A mobile number has eleven digits, and a leading 12 is refused where 13 passes.
		assertFalse(Tools.isMobileNO("12912345678"));
		assertFalse(Tools.isMobileNO("1391234567"));
		assertTrue(Tools.isPinYing("Li Xi'an"));
		// An apostrophe is allowed in pinyin, but two spaces in a row are not.
		assertFalse(Tools.isPinYing("Li  Ming"));
	}

	@Test
	public void raceDateIsComparedByDay() {
		// The result is a string: "before" when the time falls on an earlier day, "true" on the
		// same day whatever the clock times, "false" on a later day or when the day is empty.
		assertEquals("before", Tools.isDateValid("2015-04-18 23:59:59", "2015-04-19"));
		assertEquals("true", Tools.isDateValid("2015-04-19 05:00:00", "2015-04-19 07:00:00"));
		assertEquals("false", Tools.isDateValid("2015-04-20 00:00:00", "2015-04-19"));
		assertEquals("false", Tools.isDateValid("2015-04-19 05:00:00", ""));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The format of getCurrentTime must be one that isDateValid parses, so now counts as
		// today.
		assertEquals("true", Tools.isDateValid(Tools.getCurrentTime(), today));
	}

	@Test
	public void missingOrInvalidTokenIsDroppedAndAsksForLogin() throws Exception {
		// Both codes drop the token, return false and ask for login through a toast.
		for (String code : new String[] { "40010", "40011" }) {
			Tools.setToken(context, "t-1");
			assertFalse(Tools.TokenIsValid(context, reply(code, "令牌无效或已过期")));
			assertEquals("", Tools.getToken(context));
			assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void otherErrorKeepsTokenAndShowsItsDescription() throws Exception {
		Tools.setToken(context, "t-1");
		// Any other code keeps the token, returns true and shows the reply's errorDesc instead.
		assertTrue(Tools.TokenIsValid(context, reply("40002", "验证码错误或已过期")));
		assertEquals("t-1", Tools.getToken(context));
		assertEquals("验证码错误或已过期", ShadowToast.getTextOfLatestToast());
	}

	private static JSONObject reply(String code, String desc) throws Exception {
		return new JSONObject().put("successful", false).put("errorCode", code).put("errorDesc", desc);
	}
}
