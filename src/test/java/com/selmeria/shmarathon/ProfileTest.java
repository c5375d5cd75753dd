package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.fragment.BindingFragment;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.personal.ChangeBrandActivity;
import com.selmeria.shmarathon.personal.ChangeCredentials;
import com.selmeria.shmarathon.personal.ChangeNichen;
import com.selmeria.shmarathon.personal.ChangetimeActivity;
import com.selmeria.shmarathon.personal.IDCard;
import com.selmeria.shmarathon.personal.MyInforActivity;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member's profile and the screens it opens: every edit is saved on leaving and read back from the server. */
public class ProfileTest extends AppTest {
	private Application app;
	private String token;
	private Intent started;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the lists the start screen stores from the configuration
		JSONObject config = server.world().getJSONObject("configuration");
		for (String key : new String[] {"blood", "education", "profession", "physicalCondition", "yearsForRunning", "yearlySalaries", "industry", "brand"}) {
			Tools.setArray(app, key, config.getJSONArray(key).toString());
		}
	}

	private static String newMobile() {
		return "137" + (10000000 + new Random().nextInt(89999999));
	}

	private void member(String mobile, String email) {
		token = server.addMember(mobile, email, Tools.md5("runner2024!@#$"));
		Tools.setToken(app, token);
	}

	private static String read(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The member's profile as shm.member.profile.get returns it. */
	private JSONObject profile() {
		try {
			return new JSONObject(read(server.clientUrl() + "?method=shm.member.profile.get&token=" + token)).getJSONObject("data");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The member as the server keeps it. */
	private JSONObject stored() throws JSONException {
		String id = server.world().getJSONObject("tokens").getString(token);
		JSONArray members = server.world().getJSONArray("members");
		for (int i = 0; ; i++) {
			if (members.getJSONObject(i).getString("id").equals(id)) {
				return members.getJSONObject(i);
			}
		}
	}

	private MyInforActivity open() throws Exception {
		return open(false);
	}

	/**
	 * The profile screen, opened with the profile reply as "userinfo", and as the home page opens it (the pending
	 * click as "map") or as the registration-success screen does ("location").
	 */
	private MyInforActivity open(boolean afterRegistration) throws Exception {
		JSONObject d = profile();
		User user = new User(d.getString("name"), d.getString("mobile"), d.getString("email"), d.getString("nickname"), d.getString("birth"),
				d.getInt("gender"), d.getInt("idCardType"), d.getString("idCard"), d.getString("nationalityCode"), d.getString("cityCode"),
				d.getString("areaFullName"), d.getString("address"), d.getString("avator"), 0, d.getInt("physicalCondition"),
				d.getInt("yearsRunning"), d.getInt("weeklyRunningNumber"), d.getString("firstFullDate"), d.getString("fullGoodResult"),
				d.getString("firstHalfDate"), d.getString("halfGoodResult"), d.getString("runningShoesBrand"), d.getString("runningClothingBrand"),
				d.getString("sportsWatchBrand"), d.getString("sportsDrinkBrand"), d.getString("cityName"), d.getString("nationalityName"),
				d.getString("memberInfoIsComplete"), d.getString("runningApp"), d.getInt("monthlyRunningDistance"), d.getInt("education"),
				d.getInt("profession"), d.getInt("industry"), d.getInt("yearlySalaries"), d.getInt("blood"), d.getInt("startNumber"),
				d.getString("wholeNamePin"));
		Intent intent = new Intent(app, MyInforActivity.class).putExtra("userinfo", user);
		if (afterRegistration) {
			intent.putExtra("location", "RegisterSuccessActivity");
		} else {
			SerializableMap map = new SerializableMap();
			map.setMap(new HashMap<String, String>());
			intent.putExtra("map", map);
		}
		MyInforActivity mia = Robolectric.buildActivity(MyInforActivity.class, intent).setup().get();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return mia;
	}

	/** The screen the last action opened, started as Android would start it. */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private void back(Activity from, Activity child, Intent childIntent) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(childIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private void back(Activity from, Activity child) {
		back(from, child, started);
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Leaves the profile, which saves it, and waits until the server holds the value. */
	private void leave(MyInforActivity mia, String key, Object value) {
		mia.findViewById(R.id.pe_back).performClick();
		waitFor(() -> String.valueOf(value).equals(profile().optString(key)));
		assertEquals(Activity.RESULT_OK, shadowOf(mia).getResultCode());
	}

	@Test
	public void nicknameEditedSavedAndReadBack() throws Exception {
		String mobile = newMobile();
		member(mobile, "");
		MyInforActivity mia = open(true);
		assertEquals(mobile.substring(0, 2) + "***" + mobile.substring(5), text(mia, R.id.tv_phone));
		mia.findViewById(R.id.nichen_layout).performClick();
		ChangeNichen cn = next(mia, ChangeNichen.class);
		type(cn, R.id.ed_up6, "飞毛腿");
		cn.findViewById(R.id.bt_save).performClick();
		back(mia, cn);
		assertEquals("飞毛腿", text(mia, R.id.tv_nichen));
		leave(mia, "nickname", "飞毛腿");
		assertEquals("home", shadowOf(mia).getResultIntent().getStringExtra("register"));
		assertEquals(1, Tools.mIndex);
		Tools.mIndex = -1;
		assertEquals("飞毛腿", open().<TextView>findViewById(R.id.tv_nichen).getText().toString());
	}

	@Test
	public void idNumberPassesTheServersCheck() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.zjhm_layout).performClick();
		ChangeCredentials cc = next(mia, ChangeCredentials.class);
		cc.findViewById(R.id.credentials_up).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the form, date and check digit are right, the region is not: only the server sees that
		type(cc, R.id.credentials_zjhm_ed, "990105194912310023");
		cc.findViewById(R.id.credentials_save).performClick();
		waitFor(() -> "身份证号码的地区码无效".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cc.isFinishing());
		type(cc, R.id.credentials_zjhm_ed, "510107199003075616");
		cc.findViewById(R.id.credentials_save).performClick();
		waitFor(cc::isFinishing);
		back(mia, cc);
		assertEquals("身份证", text(mia, R.id.tv_zjlx));
		assertEquals("51010719900307****", text(mia, R.id.tv_zjhm));
		leave(mia, "idCard", "510107199003075616");
		assertEquals(1, profile().getInt("idCardType"));
	}

	@Test
	public void cityPickedFromTheServersList() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.diqubh_layout).performClick();
		CityActivity ca = next(mia, CityActivity.class);
		ListView list = ca.findViewById(R.id.city_list);
		waitFor(() -> list.getAdapter() != null);
		Map<?, ?> city = (Map<?, ?>) list.getAdapter().getItem(3);
		shadowOf(list).performItemClick(3);
		back(mia, ca);
		assertEquals(city.get("name"), text(mia, R.id.tv_diqubh));
		leave(mia, "cityCode", city.get("cityCode"));
		assertEquals(city.get("cityCode"), ((User) shadowOf(mia).getResultIntent().getSerializableExtra("newUser")).getCityCode());
		assertEquals(city.get("name"), profile().getString("cityName"));
	}

	@Test
	public void nationalityPickedFromTheServersList() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.gj_layout).performClick();
		NationalityListActivity na = next(mia, NationalityListActivity.class);
		ListView list = na.findViewById(R.id.nationality_list);
		waitFor(() -> list.getAdapter() != null);
		Map<?, ?> nation = (Map<?, ?>) list.getAdapter().getItem(1);
		shadowOf(list).performItemClick(1);
		back(mia, na);
		assertEquals(nation.get("name"), text(mia, R.id.tv_gj));
		leave(mia, "nationalityCode", nation.get("nationalityCode"));
	}

	@Test
	public void brandsPickedFromTheConfiguration() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.rsb_layout).performClick();
		ChangeBrandActivity cb = next(mia, ChangeBrandActivity.class);
		ListView list = cb.findViewById(R.id.brand_list);
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		cb.findViewById(R.id.bt_brand_save).performClick();
		back(mia, cb);
		// opened again, the screen shows what was picked
		mia.findViewById(R.id.rsb_layout).performClick();
		ListView again = next(mia, ChangeBrandActivity.class).findViewById(R.id.brand_list);
		assertTrue(again.isItemChecked(0) && !again.isItemChecked(1) && again.isItemChecked(2));
		leave(mia, "runningShoesBrand", "飞驰,云步");
	}

	@Test
	public void datesListsPickerAndTimeSaved() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.birth_layout).performClick();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		date.<DatePicker>findViewById(R.id.datepicker).updateDate(1990, 4, 6);
		press(date, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("1990-05-06", text(mia, R.id.tv_birth));
		mia.findViewById(R.id.sex_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		mia.findViewById(R.id.education_layout).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("本科", text(mia, R.id.tv_education));
		mia.findViewById(R.id.stb_layout).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.<NumberPicker>findViewById(R.id.numberPicker).setValue(7);
		picker.findViewById(R.id.btn_confirm).performClick();
		assertEquals("7", text(mia, R.id.tv_stb));
		mia.findViewById(R.id.wmp_layout).performClick();
		ChangetimeActivity ct = next(mia, ChangetimeActivity.class);
		type(ct, R.id.ed_hour, "3");
		type(ct, R.id.ed_second, "9");
		ct.findViewById(R.id.bt_timesave).performClick();
		back(mia, ct);
		assertEquals("3:0:9", text(mia, R.id.tv_wmp));
		leave(mia, "birth", "19900506");
		JSONObject p = profile();
		assertEquals("2 3 7 3:0:9", p.getInt("gender") + " " + p.getInt("education") + " " + p.getInt("startNumber") + " " + p.getString("fullGoodResult"));
	}

	@Test
	public void avatarCroppedAndUploaded() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.head_layout).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(mia).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(mia).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(mia).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(mia).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> !profile().optString("avator").isEmpty());
	}

	@Test
	public void phoneChangedDirectlyInMode2() throws Exception {
		String old = newMobile();
		String changed = newMobile();
		member(old, "");
		Tools.setVerificationModeForBindingMobile(app, "2");
		MyInforActivity mia = open();
		mia.findViewById(R.id.phone_layout).performClick();
		ChangePhoneActivity cp = next(mia, ChangePhoneActivity.class);
		type(cp, R.id.bind_old_phone_ed, old);
		type(cp, R.id.bind_new_phone_ed, changed);
		cp.findViewById(R.id.bind_phone_ok_bt).performClick();
		waitFor(cp::isFinishing);
		back(mia, cp);
		assertEquals(changed.substring(0, 2) + "***" + changed.substring(5), text(mia, R.id.tv_phone));
		assertEquals(changed, profile().getString("mobile"));
	}

	@Test
	public void phoneChangedInTwoVerifiedSteps() throws Exception {
		String old = newMobile();
		String changed = newMobile();
		member(old, "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.phone_layout).performClick();
		BindingActivity ba = next(mia, BindingActivity.class);
		Intent baIntent = started;
		type(ba, R.id.ed_new, old);
		ba.findViewById(R.id.bt_binding).performClick();
		waitFor(() -> server.lastCode(old) != null);
		type(ba, R.id.ed_binding, server.lastCode(old));
		ba.findViewById(R.id.bt_bingding_esubmit).performClick();
		waitFor(() -> shadowOf(ba).peekNextStartedActivity() != null);
		NextActivity na = next(ba, NextActivity.class);
		type(na, R.id.ed_next_new, changed);
		na.findViewById(R.id.bt_nextcode).performClick();
		waitFor(() -> server.lastCode(changed) != null);
		type(na, R.id.ed_code, server.lastCode(changed));
		na.findViewById(R.id.bt_next_esubmit).performClick();
		waitFor(na::isFinishing);
		back(ba, na);
		back(mia, ba, baIntent);
		assertEquals(changed.substring(0, 2) + "***" + changed.substring(5), text(mia, R.id.tv_phone));
		assertEquals(changed, profile().getString("mobile"));
	}

	@Test
	public void emailAdded() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.email_layout).performClick();
		ChangeEmailActivity ce = next(mia, ChangeEmailActivity.class);
		String email = "runner" + new Random().nextInt(1000000) + "@mail.example";
		type(ce, R.id.bind_new_email_ed, email);
		ce.findViewById(R.id.bind_email_ok_bt).performClick();
		waitFor(ce::isFinishing);
		back(mia, ce);
		assertEquals(email.substring(0, 2) + "***" + email.substring(5), text(mia, R.id.tv_email));
		assertEquals(email, profile().getString("email"));
	}

	@Test
	public void emergencyContactShownEditedAndSaved() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		JSONObject stored = stored();
		stored.put("urgentName", "王芳").put("urgentRelation", "母亲").put("urgentMobile", "13811112222").put("urgentPhone", "").put("urgentAddress", "人民路1号");
		mia.findViewById(R.id.emergency_contact).performClick();
		EmergencyContactActivity ec = next(mia, EmergencyContactActivity.class);
		waitFor(() -> "王芳".equals(text(ec, R.id.tv_em_name)));
		int[][] rows = {{R.id.em_name_layout, R.id.ed_up}, {R.id.em_relation_layout, R.id.ed_up}, {R.id.em_mobile_layout, R.id.ed_up2},
				{R.id.em_phone_layout, R.id.ed_up2}, {R.id.em_address_layout, R.id.ed_up5}};
		String[] values = {"李强", "父亲", "13933334444", "021-12345678", "长江路2号"};
		for (int i = 0; i < rows.length; i++) {
			ec.findViewById(rows[i][0]).performClick();
			ChangeNichen cn = next(ec, ChangeNichen.class);
			type(cn, rows[i][1], values[i]);
			cn.findViewById(R.id.bt_save).performClick();
			back(ec, cn);
		}
		ec.findViewById(R.id.bt_em_save).performClick();
		waitFor(ec::isFinishing);
		assertEquals("李强 父亲 13933334444 021-12345678 长江路2号", stored.getString("urgentName") + " " + stored.getString("urgentRelation") + " "
				+ stored.getString("urgentMobile") + " " + stored.getString("urgentPhone") + " " + stored.getString("urgentAddress"));
	}

	@Test
	public void logoutDropsTheToken() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.login_layout).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", Tools.getToken(app));
		assertEquals(2, shadowOf(mia).getResultCode());
		assertTrue(mia.isFinishing());
	}

	@Test
	public void nikeRowOpensTheBindingPageUntilBound() throws Exception {
		member(newMobile(), "");
		Tools.setThirdPartyBindingUrl(app, server.baseUrl() + "/pages/nike-binding.html");
		MyInforActivity mia = open();
		mia.findViewById(R.id.nike_layout).performClick();
		String url = shadowOf(mia).getNextStartedActivity().getStringExtra("Url");
		assertEquals(server.baseUrl() + "/pages/nike-binding.html?token=" + token, url);
		// the page's form, sent with an account the running service knows
		assertTrue(read(url + "&account=" + server.world().getJSONObject("nikeAccounts").keys().next()).contains("已关联"));
		assertEquals(View.GONE, open().findViewById(R.id.nike_layout).getVisibility());
	}

	// ---- rules ----

	@Test
	public void afterAFailedSaveTheProfileComesFromThePhonesCopy() throws Exception {
		member(newMobile(), "");
		open();
		// as a save that did not reach the server leaves it; meanwhile the server's copy changed
		Util.setSharedPreferences(app, "updateMyInfo", "false");
		stored().put("nickname", "别处改的");
		assertEquals("", text(open(), R.id.tv_nichen));
	}

	@Test
	public void idCardRuleChecksFormDateAndCheckDigit() {
		assertEquals("YES", IDCard.IDCardValidate("510107199003075616"));
		assertEquals("YES", IDCard.IDCardValidate("11010519491231002x"));
		assertEquals("YES", IDCard.IDCardValidate("110105491231002"));
		assertEquals("身份证号码长度应该为15位或18位", IDCard.IDCardValidate("5101071990030756"));
		assertEquals("身份证号码除18位的最后一位可为X外，都应为数字", IDCard.IDCardValidate("51010719900307A616"));
		assertEquals("身份证号码中的出生日期无效", IDCard.IDCardValidate("440301198802301237"));
		assertEquals("身份证号码中的出生日期不在有效范围内", IDCard.IDCardValidate("110105209912310029"));
		assertEquals("身份证号码校验位错误，不是合法的身份证号码", IDCard.IDCardValidate("510107199003075617"));
	}

	@Test
	public void phoneRowVerifiesTheBoundPhoneElseTheBoundEmail() throws Exception {
		member(newMobile(), "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.phone_layout).performClick();
		assertEquals("请输入原手机", next(mia, BindingActivity.class).<EditText>findViewById(R.id.ed_new).getHint().toString());
		member(null, "runner" + new Random().nextInt(1000000) + "@mail.example");
		mia = open();
		mia.findViewById(R.id.phone_layout).performClick();
		assertEquals("请输入账号绑定的邮箱", next(mia, BindingActivity.class).<EditText>findViewById(R.id.ed_new).getHint().toString());
	}

	private static String wrong(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	@Test
	public void wrongCodesAreRefused() throws Exception {
		String old = newMobile();
		String changed = newMobile();
		member(old, "");
		MyInforActivity mia = open();
		mia.findViewById(R.id.phone_layout).performClick();
		BindingActivity ba = next(mia, BindingActivity.class);
		type(ba, R.id.ed_new, old);
		ba.findViewById(R.id.bt_binding).performClick();
		waitFor(() -> server.lastCode(old) != null);
		type(ba, R.id.ed_binding, wrong(server.lastCode(old)));
		ba.findViewById(R.id.bt_bingding_esubmit).performClick();
		waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(ba).getNextStartedActivity());
		type(ba, R.id.ed_binding, server.lastCode(old));
		ba.findViewById(R.id.bt_bingding_esubmit).performClick();
		waitFor(() -> shadowOf(ba).peekNextStartedActivity() != null);
		NextActivity na = next(ba, NextActivity.class);
		type(na, R.id.ed_next_new, changed);
		na.findViewById(R.id.bt_nextcode).performClick();
		waitFor(() -> server.lastCode(changed) != null);
		ShadowToast.reset();
		type(na, R.id.ed_code, wrong(server.lastCode(changed)));
		na.findViewById(R.id.bt_next_esubmit).performClick();
		waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(na.isFinishing());
		assertEquals(old, profile().getString("mobile"));
	}
}
