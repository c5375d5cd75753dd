/*
 * Tests the member's profile screen against the shared server. Each test logs a member in, opens
 * MyInforActivity as the registration-success screen would, edits a row through the screen that
 * row opens, and hands that screen's result back by hand. It then leaves the profile and polls the
 * server's profile until the new value appears. profile() reads the server's copy through the
 * client method, and leave() ties saving to leaving the screen. The last tests check rules on
 * their own: where the profile is read from after a failed save, the ID number check, and which
 * verification a member without a phone gets.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.personal.ChangeBrandActivity;
import com.selmeria.shmarathon.personal.ChangeCredentials;
import com.selmeria.shmarathon.personal.ChangeNichen;
import com.selmeria.shmarathon.personal.ChangetimeActivity;
import com.selmeria.shmarathon.personal.IDCard;
import com.selmeria.shmarathon.personal.MyInforActivity;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The member's profile and the screens it opens: every edit is saved on leaving and read back from the server. */
public class ProfileTest extends AppTest {
	/**
	 * The pickers read these lists from the app's settings, so each is copied from the server's
	 * configuration before every test.
	 */
	@Before
	public void setUp() throws Exception {
		// the lists the start screen stores from the configuration
		JSONObject config = server.world().getJSONObject("configuration");
		for (String key : new String[] {"blood", "education", "profession", "physicalCondition", "yearsForRunning", "yearlySalaries", "industry", "brand"}) {
			Tools.setArray(app, key, config.getJSONArray(key).toString());
		}
	}

	/** The member's profile as shm.member.profile.get returns it. */
	private JSONObject profile() {
		try {
			// Fetched through the client URL with the member's token, and only the data object is
			// returned. JSON errors become unchecked, so callers such as leave's wait condition
			// need not declare them.
			return new JSONObject(page(server.clientUrl() + "?method=shm.member.profile.get&token=" + token())).getJSONObject("data");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private MyInforActivity open() throws Exception {
		return open(false);
	}

	/**
	 * The profile screen as the registration-success screen opens it (the profile as "userinfo", and "location"),
	 * or as the home page does (the pending click as "map" instead of "location").
	 */
	private MyInforActivity open(boolean afterRegistration) throws Exception {
		// The success screen builds the intent for the profile, so the test uses the intent it
		// starts instead of making one.
		RegisterSuccessActivity success = start(RegisterSuccessActivity.class, new Intent());
		tap(success, R.id.perfect_information_bt);
		Intent intent = started(success);
		if (!afterRegistration) {
			SerializableMap map = new SerializableMap();
			map.setMap(new HashMap<String, String>());
			intent.removeExtra("location");
			intent.putExtra("map", map);
		}
		MyInforActivity mia = start(MyInforActivity.class, intent);
		// The profile shows a dialog while it loads, so waiting until the latest one is hidden
		// means the rows are filled; a dialog must have been shown, or getLatestDialog gives null.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return mia;
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(Activity from, Activity child) {
		// The child must already be finishing, so its result code and intent are final; they are
		// sent against the intent that started it.
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Taps a dialog button; the dialog hands the tap on through the main looper. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// idle(0) runs what was posted without moving the clock.
		idle(0);
	}

	/** Leaves the profile, which saves it, and waits until the server holds the value. */
	private void leave(MyInforActivity mia, String key, Object value) {
		tap(mia, R.id.pe_back);
		// Both sides are compared as strings, so a value handed in as a number matches its stored
		// text, and the wait ends only once the save has reached the server.
		waitFor(() -> String.valueOf(value).equals(profile().optString(key)));
		// A save on leaving returns RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(mia).getResultCode());
	}

	@Test
	public void nicknameEditedSavedAndReadBack() throws Exception {
		// A fresh number per test keeps members apart in the shared server.
		String mobile = newMobile();
		member(mobile, null);
		MyInforActivity mia = open(true);
		// The phone is masked by keeping its first two characters and everything from index 5, so
		// 12345678901 shows as 12***678901.
		assertEquals(mobile.substring(0, 2) + "***" + mobile.substring(5), text(mia, R.id.tv_phone));
		tap(mia, R.id.nichen_layout);
		ChangeNichen cn = next(mia);
		type(cn, R.id.ed_up6, "飞毛腿");
		tap(cn, R.id.bt_save);
		// ChangeNichen's result carries the new nickname back, so the profile shows it before any
		// save.
		back(mia, cn);
		assertEquals("飞毛腿", text(mia, R.id.tv_nichen));
		leave(mia, "nickname", "飞毛腿");
		// Opened after registration, leaving returns register=home and sets Tools.mIndex to 1.
		assertEquals("home", shadowOf(mia).getResultIntent().getStringExtra("register"));
		assertEquals(1, Tools.mIndex);
		// mIndex is static, so it is reset to -1 before it can leak into the next test.
		Tools.mIndex = -1;
		// A fresh profile screen shows the saved nickname, read back from the server.
		assertEquals("飞毛腿", text(open(), R.id.tv_nichen));
	}

	@Test
	public void idNumberPassesTheServersCheck() throws Exception {
		member();
		MyInforActivity mia = open();
		// another document's number is not held to the resident-ID rules
		tap(mia, R.id.zjhm_layout);
		ChangeCredentials cc = next(mia);
		tap(cc, R.id.credentials_up);
		// Item 2 of the type dialog is the passport type, whose number passes without the ID card
		// rules.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		type(cc, R.id.credentials_zjhm_ed, "E38291746");
		tap(cc, R.id.credentials_save);
		waitFor(cc::isFinishing);
		back(mia, cc);
		assertEquals("护照", text(mia, R.id.tv_zjlx));
		tap(mia, R.id.zjhm_layout);
		cc = next(mia);
		tap(cc, R.id.credentials_up);
		// Item 0 switches back to the resident ID card, whose number is checked first on the phone
		// and then on the server.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// the form, date and check digit are right, the region is not: only the server sees that
		type(cc, R.id.credentials_zjhm_ed, "990105194912310023");
		tap(cc, R.id.credentials_save);
		// The server's refusal arrives as a toast, and the screen stays open.
		waitToast("身份证号码的地区码无效");
		assertFalse(cc.isFinishing());
		type(cc, R.id.credentials_zjhm_ed, "510107199003075616");
		tap(cc, R.id.credentials_save);
		waitFor(cc::isFinishing);
		back(mia, cc);
		assertEquals("身份证", text(mia, R.id.tv_zjlx));
		// The ID number is shown with its last four characters starred.
		assertEquals("51010719900307****", text(mia, R.id.tv_zjhm));
		leave(mia, "idCard", "510107199003075616");
		// The server stores the card type as 1 for the resident ID card.
		assertEquals(1, profile().getInt("idCardType"));
	}

	@Test
	public void cityPickedFromTheServersList() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.diqubh_layout);
		CityActivity ca = next(mia);
		ListView list = ca.findViewById(R.id.city_list);
		waitFor(() -> list.getAdapter() != null);
		// The item is read before the click, so the assertions compare against the server's own
		// city entry.
		Map<?, ?> city = (Map<?, ?>) list.getAdapter().getItem(3);
		shadowOf(list).performItemClick(3);
		back(mia, ca);
		assertEquals(city.get("name"), text(mia, R.id.tv_diqubh));
		// The saved cityCode must equal the picked item's code, and the name is read back as
		// cityName.
		leave(mia, "cityCode", city.get("cityCode"));
		// The screen's result also carries the updated member as newUser.
		assertEquals(city.get("cityCode"), ((User) shadowOf(mia).getResultIntent().getSerializableExtra("newUser")).getCityCode());
		assertEquals(city.get("name"), profile().getString("cityName"));
	}

	@Test
	public void hotCitiesLaidOutBeforeTheListIsMeasured() throws Exception {
		member();
		// created, not yet shown: the list has no width, so no hot city fits the first row
		CityActivity ca = Robolectric.buildActivity(CityActivity.class, new Intent()).create().get();
		ListView list = ca.findViewById(R.id.city_list);
		// Only the adapter's arrival is checked: laying out hot cities at a zero width must not
		// stop the list from loading.
		waitFor(() -> list.getAdapter() != null);
	}

	@Test
	public void nationalityPickedFromTheServersList() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.gj_layout);
		NationalityListActivity na = next(mia);
		ListView list = na.findViewById(R.id.nationality_list);
		waitFor(() -> list.getAdapter() != null);
		// Item 1 of the server's nationality list is picked; its name is shown and its code is
		// saved.
		Map<?, ?> nation = (Map<?, ?>) list.getAdapter().getItem(1);
		shadowOf(list).performItemClick(1);
		back(mia, na);
		assertEquals(nation.get("name"), text(mia, R.id.tv_gj));
		leave(mia, "nationalityCode", nation.get("nationalityCode"));
	}

	@Test
	public void brandsPickedFromTheConfiguration() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.rsb_layout);
		ChangeBrandActivity cb = next(mia);
		ListView list = cb.findViewById(R.id.brand_list);
		// The three brands come from the brand array stored in setUp.
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(0);
		// Items 0 and 2 end up checked, and the save joins their names with a comma.
		shadowOf(list).performItemClick(2);
		tap(cb, R.id.bt_brand_save);
		back(mia, cb);
		// opened again, the screen shows what was picked
		tap(mia, R.id.rsb_layout);
		// Reopening builds a new screen that checks the brands the profile now holds.
		ListView again = this.<ChangeBrandActivity>next(mia).findViewById(R.id.brand_list);
		assertTrue(again.isItemChecked(0) && !again.isItemChecked(1) && again.isItemChecked(2));
		leave(mia, "runningShoesBrand", "飞驰,云步");
	}

	@Test
	public void datesListsPickerAndTimeSaved() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.birth_layout);
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months count from 0, so month 4 is May: 1990-05-06 on screen and 19900506
		// when saved.
		date.<DatePicker>findViewById(R.id.datepicker).updateDate(1990, 4, 6);
		press(date, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("1990-05-06", text(mia, R.id.tv_birth));
		tap(mia, R.id.sex_layout);
		// Picks are by item index and stored one higher: sex item 1 saves gender 2, and education
		// item 2 saves 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap(mia, R.id.education_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("本科", text(mia, R.id.tv_education));
		tap(mia, R.id.stb_layout);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The number picker's value is saved unchanged as startNumber.
		picker.<NumberPicker>findViewById(R.id.numberPicker).setValue(7);
		picker.findViewById(R.id.btn_confirm).performClick();
		assertEquals("7", text(mia, R.id.tv_stb));
		tap(mia, R.id.wmp_layout);
		ChangetimeActivity ct = next(mia);
		type(ct, R.id.ed_hour, "3");
		// Minutes are left empty and come out as 0 on screen and on the server, giving 3:0:9.
		type(ct, R.id.ed_second, "9");
		tap(ct, R.id.bt_timesave);
		back(mia, ct);
		assertEquals("3:0:9", text(mia, R.id.tv_wmp));
		leave(mia, "birth", "19900506");
		JSONObject p = profile();
		assertEquals("2 3 7 3:0:9", p.getInt("gender") + " " + p.getInt("education") + " " + p.getInt("startNumber") + " " + p.getString("fullGoodResult"));
	}

	@Test
	public void avatarCroppedAndUploaded() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.head_layout);
		// The negative button picks from the gallery; the test answers with a content URI as the
		// gallery would.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(mia).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(mia).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(mia).getNextStartedActivity();
		// The picked image is passed on to the crop action.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The crop result carries the bitmap as data, and the upload is done once the server's
		// avator field is no longer empty.
		shadowOf(mia).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(() -> !profile().optString("avator").isEmpty());
	}

	@Test
	public void avatarCropWithoutItsFileOnTheBrandPathUploadsNothing() throws Exception {
		member();
		MyInforActivity mia = open();
		String brand = Build.BRAND;
		// Build.BRAND is static: it is set to the brand that sends the crop down the file path,
		// and restored in finally for later tests.
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "Xiaomi");
		try {
			tap(mia, R.id.head_layout);
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
			Intent pick = shadowOf(mia).getNextStartedActivity();
			shadowOf(mia).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
			// The crop returns OK with an empty intent while no file exists, so nothing is
			// uploaded.
			shadowOf(mia).receiveResult(shadowOf(mia).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
		}
		assertEquals("", profile().optString("avator"));
	}

	@Test
	public void phoneChangedDirectlyInMode2() throws Exception {
		String old = newMobile();
		String changed = newMobile();
		member(old, null);
		// Verification mode 2 opens ChangePhoneActivity, which changes the number without codes.
		Tools.setVerificationModeForBindingMobile(app, "2");
		MyInforActivity mia = open();
		tap(mia, R.id.phone_layout);
		ChangePhoneActivity cp = next(mia);
		type(cp, R.id.bind_old_phone_ed, old);
		type(cp, R.id.bind_new_phone_ed, changed);
		tap(cp, R.id.bind_phone_ok_bt);
		waitFor(cp::isFinishing);
		back(mia, cp);
		assertEquals(changed.substring(0, 2) + "***" + changed.substring(5), text(mia, R.id.tv_phone));
		assertEquals(changed, profile().getString("mobile"));
	}

	@Test
	public void phoneChangedInTwoVerifiedStepsEachRefusingAWrongCode() throws Exception {
		String old = newMobile();
		String changed = newMobile();
		member(old, null);
		MyInforActivity mia = open();
		tap(mia, R.id.phone_layout);
		// Without mode 2, the phone row opens the two-step BindingActivity.
		BindingActivity ba = next(mia);
		type(ba, R.id.ed_new, old);
		tap(ba, R.id.bt_binding);
		// The server records each code it sends; the test waits until one exists for the old
		// number.
		waitFor(() -> server.lastCode(old) != null);
		type(ba, R.id.ed_binding, wrong(server.lastCode(old)));
		tap(ba, R.id.bt_bingding_esubmit);
		waitToast("验证码错误或已过期");
		// A refused code starts no next screen.
		assertNull(shadowOf(ba).getNextStartedActivity());
		type(ba, R.id.ed_binding, server.lastCode(old));
		tap(ba, R.id.bt_bingding_esubmit);
		NextActivity na = next(ba);
		type(na, R.id.ed_next_new, changed);
		tap(na, R.id.bt_nextcode);
		waitFor(() -> server.lastCode(changed) != null);
		// Toasts are reset so the next wait cannot match the same text left over from the first
		// step.
		ShadowToast.reset();
		type(na, R.id.ed_code, wrong(server.lastCode(changed)));
		tap(na, R.id.bt_next_esubmit);
		waitToast("验证码错误或已过期");
		assertFalse(na.isFinishing());
		// The server keeps the old number until the second code is right.
		assertEquals(old, profile().getString("mobile"));
		type(na, R.id.ed_code, server.lastCode(changed));
		tap(na, R.id.bt_next_esubmit);
		waitFor(na::isFinishing);
		// Results go up both screens: from NextActivity to BindingActivity, then to the profile.
		back(ba, na);
		back(mia, ba);
		assertEquals(changed.substring(0, 2) + "***" + changed.substring(5), text(mia, R.id.tv_phone));
		assertEquals(changed, profile().getString("mobile"));
	}

	@Test
	public void emailAdded() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.email_layout);
		ChangeEmailActivity ce = next(mia);
		// A random address keeps members apart in the shared server.
		String email = "runner" + new Random().nextInt(1000000) + "@mail.example";
		type(ce, R.id.bind_new_email_ed, email);
		tap(ce, R.id.bind_email_ok_bt);
		waitFor(ce::isFinishing);
		back(mia, ce);
		// Emails are masked like phones: two characters, ***, then everything from index 5.
		assertEquals(email.substring(0, 2) + "***" + email.substring(5), text(mia, R.id.tv_email));
		assertEquals(email, profile().getString("email"));
	}

	@Test
	public void emergencyContactShownEditedAndSaved() throws Exception {
		JSONObject stored = member();
		MyInforActivity mia = open();
		// The server's member is changed after the profile is open, so the contact screen must
		// load these values itself.
		stored.put("urgentName", "王芳").put("urgentRelation", "母亲").put("urgentMobile", "13811112222").put("urgentPhone", "").put("urgentAddress", "人民路1号");
		tap(mia, R.id.emergency_contact);
		EmergencyContactActivity ec = next(mia);
		waitFor(() -> "王芳".equals(text(ec, R.id.tv_em_name)));
		// Each pair joins a contact row with the editor id that ChangeNichen uses for that field.
		int[][] rows = {{R.id.em_name_layout, R.id.ed_up}, {R.id.em_relation_layout, R.id.ed_up}, {R.id.em_mobile_layout, R.id.ed_up2},
				{R.id.em_phone_layout, R.id.ed_up2}, {R.id.em_address_layout, R.id.ed_up5}};
		String[] values = {"李强", "父亲", "13933334444", "021-12345678", "长江路2号"};
		// Each field is edited on its own ChangeNichen screen and handed back before the next one
		// opens.
		for (int i = 0; i < rows.length; i++) {
			tap(ec, rows[i][0]);
			ChangeNichen cn = next(ec);
			type(cn, rows[i][1], values[i]);
			tap(cn, R.id.bt_save);
			back(ec, cn);
		}
		tap(ec, R.id.bt_em_save);
		waitFor(ec::isFinishing);
		// The saved values are read from the server's member object itself.
		assertEquals("李强 父亲 13933334444 021-12345678 长江路2号", stored.getString("urgentName") + " " + stored.getString("urgentRelation") + " "
				+ stored.getString("urgentMobile") + " " + stored.getString("urgentPhone") + " " + stored.getString("urgentAddress"));
	}

	@Test
	public void screensOpenedLoggedOutLoadAfterLogin() throws Exception {
		JSONObject stored = member();
		stored.put("nickname", "飞毛腿").put("urgentName", "王芳").put("urgentRelation", "母亲").put("urgentMobile", "13811112222").put("urgentPhone", "").put("urgentAddress", "人民路1号");
		String token = token();
		// The profile intent is built before the token is removed, while profile() can still read
		// it.
		Intent intent = new Intent().putExtra("userinfo", User.fromProfile(profile()));
		// one screen at a time: Robolectric keys a result's request code by the intent alone
		Tools.removeToken(app);
		EmergencyContactActivity ec = start(EmergencyContactActivity.class, new Intent());
		Intent login = started(ec);
		Tools.setToken(app, token);
		shadowOf(ec).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor(() -> "王芳".equals(text(ec, R.id.tv_em_name)));
		assertEquals("母亲", text(ec, R.id.tv_em_relation));
		Tools.removeToken(app);
		CityActivity ca = start(CityActivity.class, new Intent());
		login = started(ca);
		Tools.setToken(app, token);
		shadowOf(ca).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitFor(() -> ca.<ListView>findViewById(R.id.city_list).getAdapter() != null);
		Tools.removeToken(app);
		MyInforActivity mia = start(MyInforActivity.class, intent);
		login = started(mia);
		Tools.setToken(app, token);
		shadowOf(mia).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals("飞毛腿", text(mia, R.id.tv_nichen));
	}

	@Test
	public void logoutDropsTheToken() throws Exception {
		member();
		MyInforActivity mia = open();
		tap(mia, R.id.login_layout);
		// The positive button confirms the logout.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", token());
		// The screen finishes with result code 2 rather than RESULT_OK.
		assertEquals(2, shadowOf(mia).getResultCode());
		assertTrue(mia.isFinishing());
	}

	@Test
	public void nikeRowOpensTheBindingPageUntilBound() throws Exception {
		member();
		Tools.setThirdPartyBindingUrl(app, server.baseUrl() + "/pages/nike-binding.html");
		MyInforActivity mia = open();
		tap(mia, R.id.nike_layout);
		// The binding page gets the member's token as a query parameter.
		String url = started(mia).getStringExtra("Url");
		assertEquals(server.baseUrl() + "/pages/nike-binding.html?token=" + token(), url);
		// the page's form, sent with an account the running service knows
		assertTrue(page(url + "&account=" + server.world().getJSONObject("nikeAccounts").keys().next()).contains("已关联"));
		// A fresh profile hides the binding row once the member is bound.
		assertEquals(View.GONE, open().findViewById(R.id.nike_layout).getVisibility());
	}

	// ---- rules ----

	@Test
	public void afterAFailedSaveTheProfileComesFromThePhonesCopy() throws Exception {
		JSONObject stored = member();
		// The first open leaves the phone's copy of the profile in the app's files.
		open();
		// as a save that did not reach the server leaves it; meanwhile the server's copy changed
		Util.setSharedPreferences(app, "updateMyInfo", "false");
		stored.put("nickname", "别处改的");
		// With updateMyInfo false, the screen shows the phone's copy with its empty nickname, not
		// the server's change.
		assertEquals("", text(open(), R.id.tv_nichen));
		// The copy lives under the app's files directory, not on external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "shmarathon/data.ser").exists());
		// without the phone's copy the screen shows the profile it was handed
		assertTrue(new File(app.getFilesDir(), "shmarathon/data.ser").delete());
		assertEquals("别处改的", text(open(), R.id.tv_nichen));
	}

	@Test
	public void idCardRuleChecksFormDateAndCheckDigit() {
		// Valid forms: an 18-digit number, one ending in a lowercase x, and a 15-digit one.
		assertEquals("YES", IDCard.IDCardValidate("510107199003075616"));
		assertEquals("YES", IDCard.IDCardValidate("11010519491231002x"));
		assertEquals("YES", IDCard.IDCardValidate("110105491231002"));
		// Each invalid case gets its own message: wrong length, a letter before the last place, an
		// impossible date, a date out of range, and a wrong check digit.
		assertEquals("身份证号码长度应该为15位或18位", IDCard.IDCardValidate("5101071990030756"));
		assertEquals("身份证号码除18位的最后一位可为X外，都应为数字", IDCard.IDCardValidate("51010719900307A616"));
		assertEquals("身份证号码中的出生日期无效", IDCard.IDCardValidate("440301198802301237"));
		assertEquals("身份证号码中的出生日期不在有效范围内", IDCard.IDCardValidate("110105209912310029"));
		assertEquals("身份证号码校验位错误，不是合法的身份证号码", IDCard.IDCardValidate("510107199003075617"));
	}

	@Test
	public void phoneRowOfAMemberWithoutPhoneVerifiesTheBoundEmail() throws Exception {
		// The member has an email and no phone.
		member(null, "runner" + new Random().nextInt(1000000) + "@mail.example");
		MyInforActivity mia = open();
		tap(mia, R.id.phone_layout);
		// The binding screen then asks for the bound email, as the hint of its input.
		assertEquals("请输入账号绑定的邮箱", this.<BindingActivity>next(mia).<EditText>findViewById(R.id.ed_new).getHint().toString());
	}
}
