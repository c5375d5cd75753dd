/*
 * Static helpers around the one settings file. They cover login state (token, push id, logout),
 * handling of failed replies, adding the token to request URLs, MD5 signing, device and network
 * facts, a single loading dialog held in a static field, input patterns, day comparison and cached
 * configuration strings. Reads go through Util, so an absent key reads as "". Removals batch
 * several keys into one commit. downPath stays "" until initPath runs.
 */
package com.selmeria.shmarathon.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.selmeria.shmarathon.Constants;
import com.selmeria.shmarathon.extend.ProDialog;

/**
 * Login state, request helpers, the loading dialog, checks and the cached configuration. Every
 * value lives in the settings named Constants.SHARED_PREFERENCE_NAME; no getter returns null.
 */
public class Tools {

	/** Set to 1 to have MarathonTabActivity go back to its first tab. */
	public static int mIndex = -1;
	/** Folder an update is downloaded into, ending in "/"; set by initPath. */
	public static String downPath = "";
	/**
	 * The only tracked loading dialog; showProgress closes it before replacing it.
	 */
	private static ProDialog progress;

	// ---- login ----

	public static String getToken(Context context) {
		// The result is "" before any login and after removeToken.
		return Util.getSharedPreferences(context, Constants.TOKEN);
	}

	public static void setToken(Context context, String token) {
		Util.setSharedPreferences(context, Constants.TOKEN, token);
	}

	public static void removeToken(Context context) {
		// Removing the key rather than storing "" leaves the settings as if no login had happened;
		// getToken then returns "".
		remove(context, Constants.TOKEN);
	}

	/** Forgets what belonged to the member who logs out: the profile flags and the day of the last check-in. */
	public static void removeLoginStatus(Context context) {
		// The token and deviceToken are kept here; TokenIsValid clears the token separately.
		remove(context, "memberInfoIsComplete", "lastDate", "updateMyInfo");
	}

	public static void setMemberInfoIsComplete(Context context, String complete) {
		Util.setSharedPreferences(context, "memberInfoIsComplete", complete);
	}

	/** The id this installation gives to the push service, made once and kept. */
	public static String getDeviceToken(Context context) {
		String deviceToken = Util.getSharedPreferences(context, "deviceToken");
		// "" means no id exists yet. The UUID without dashes is 32 hex characters, stored so later
		// calls, and logouts, keep the same value.
		if (deviceToken.equals("")) {
			deviceToken = UUID.randomUUID().toString().replace("-", "");
			Util.setSharedPreferences(context, "deviceToken", deviceToken);
		}
		return deviceToken;
	}

	/**
	 * Handles a reply whose "successful" is false. Codes 40010 (no token) and 40011 (token invalid
	 * or expired) drop the stored token and login status as logout does, ask the user to log in
	 * again and return false; any other code shows the reply's errorDesc and returns true.
	 */
	public static boolean TokenIsValid(Context context, JSONObject reply) {
		// optString returns "" for a missing key, so a reply without errorCode falls through to
		// the errorDesc branch, and an empty errorDesc shows nothing.
		String code = reply.optString("errorCode");
		if (code.equals("40010") || code.equals("40011")) {
			removeToken(context);
			removeLoginStatus(context);
			ShowToast(context, "登录已失效，请重新登录");
			return false;
		}
		String desc = reply.optString("errorDesc");
		if (!desc.equals("")) {
			ShowToast(context, desc);
		}
		return true;
	}

	/** url with "token=" and the stored token appended. */
	public static String addTokenUrl(Context context, String url) {
		// "list" becomes "list?token=t" and "list?page=2" becomes "list?page=2&token=t". The token
		// is not encoded, and with none stored the URL ends in "token=".
		return url + (url.contains("?") ? "&" : "?") + "token=" + getToken(context);
	}

	// ---- requests ----

	/** The Authorization header of a request: the MD5 of its query text. */
	public static String CreateSign(String query) {
		return md5(query);
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Gives "" when versionName is unset or the package cannot be found.
			return version == null ? "" : version;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void initPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is unavailable; internal storage is
		// used then.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		downPath = dir.getAbsolutePath() + "/";
	}

	// ---- screen ----

	/** Shows the loading dialog with message, in place of one still showing. */
	public static void showProgress(Context context, String message) {
		// Closing first keeps a second dialog from being left open with nothing referring to it.
		cancelProgress();
		progress = ProDialog.createDialog(context, message);
		progress.show();
	}

	public static void cancelProgress() {
		// Its screen may be gone already; then there is nothing left to close.
		try {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		} catch (Exception e) {
		}
		// Cleared even when dismiss threw, so the next call does not try the old dialog again.
		progress = null;
	}

	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	// ---- checks ----

	public static boolean isEmail(String email) {
		// At least one dot and a final label of two or more letters are required, so "a@localhost"
		// fails. Domain labels take letters, digits and hyphens only.
		return email.matches("[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
	}

	/** A mainland mobile number: 11 digits starting with 13 to 19. */
	public static boolean isMobileNO(String mobile) {
		// matches needs the whole string, so "+8613720000001" or an added space fails.
		return mobile.matches("1[3-9]\\d{9}");
	}

	/** A name in pinyin: syllables of letters, parted by single spaces or apostrophes ("Li Xi'an"). */
	public static boolean isPinYing(String name) {
		// Double spaces, a leading or trailing space, or digits fail.
		return name.matches("[A-Za-z]+([ '][A-Za-z]+)*");
	}

	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns the signed byte into 0 to 255, and %02x keeps a leading zero, so
				// the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions are wrapped as unchecked, so callers need no try.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- time ----

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentTime() {
		// Uses the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Compares the days of two times written "yyyy-MM-dd" (anything after the date is ignored):
	 * "before" when current is before the race day, "true" on the race day, "false" after it or when
	 * either cannot be read.
	 */
	public static String isDateValid(String current, String competitionDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing turns impossible days into "false". parse(String) stops after the
		// date, so a trailing time is ignored and times on the same day compare equal.
		format.setLenient(false);
		try {
			int order = format.parse(current).compareTo(format.parse(competitionDate));
			return order < 0 ? "before" : order == 0 ? "true" : "false";
		} catch (ParseException e) {
			return "false";
		}
	}

	// ---- cached configuration ----

	public static boolean isFirstStartup(Context context) {
		// A missing key reads as "", which counts as first startup; only a stored "false" ends it.
		return !Util.getSharedPreferences(context, "firstStartup").equals("false");
	}

	/** The guide calls this with false once it has been shown. */
	public static void setFirstStartup(Context context, boolean firstStartup) {
		Util.setSharedPreferences(context, "firstStartup", String.valueOf(firstStartup));
	}

	/** Day of the last daily check-in, "yyyyMMdd". */
	public static String getLastDate(Context context) {
		// Gives "" before the first check-in and after logout, since removeLoginStatus clears it.
		return Util.getSharedPreferences(context, "lastDate");
	}

	public static void setLastDate(Context context, String date) {
		Util.setSharedPreferences(context, "lastDate", date);
	}

	/** A JSON array's text cached under key, "" when none is. */
	public static String getArray(Context context, String key) {
		return Util.getSharedPreferences(context, key);
	}

	public static void setArray(Context context, String key, String array) {
		Util.setSharedPreferences(context, key, array);
	}

	public static String getAlertMessage(Context context) {
		// The configuration getters from here on return "" until the matching setter has stored a
		// value; no text is checked on the way in or out.
		return Util.getSharedPreferences(context, "alertMessage");
	}

	public static void setAlertMessage(Context context, String value) {
		Util.setSharedPreferences(context, "alertMessage", value);
	}

	public static String getCompRegistrationUrl(Context context) {
		return Util.getSharedPreferences(context, "compRegistrationUrl");
	}

	public static void setCompRegistrationUrl(Context context, String value) {
		Util.setSharedPreferences(context, "compRegistrationUrl", value);
	}

	public static String getThirdPartyBindingUrl(Context context) {
		return Util.getSharedPreferences(context, "thirdPartyBindingUrl");
	}

	public static void setThirdPartyBindingUrl(Context context, String value) {
		Util.setSharedPreferences(context, "thirdPartyBindingUrl", value);
	}

	public static String getScoreUrl(Context context) {
		return Util.getSharedPreferences(context, "scoreUrl");
	}

	public static void setScoreUrl(Context context, String value) {
		Util.setSharedPreferences(context, "scoreUrl", value);
	}

	public static String getPhotoUrl(Context context) {
		return Util.getSharedPreferences(context, "photoUrl");
	}

	public static void setPhotoUrl(Context context, String value) {
		Util.setSharedPreferences(context, "photoUrl", value);
	}

	public static String getCertificateUrl(Context context) {
		return Util.getSharedPreferences(context, "certificateUrl");
	}

	public static void setCertificateUrl(Context context, String value) {
		Util.setSharedPreferences(context, "certificateUrl", value);
	}

	public static String getWonderfulRecommendedUrl(Context context) {
		return Util.getSharedPreferences(context, "wonderfulRecommendedUrl");
	}

	public static void setWonderfulRecommendedUrl(Context context, String value) {
		Util.setSharedPreferences(context, "wonderfulRecommendedUrl", value);
	}

	public static String getIntegralRuleUrl(Context context) {
		return Util.getSharedPreferences(context, "integralRuleUrl");
	}

	public static void setIntegralRuleUrl(Context context, String value) {
		Util.setSharedPreferences(context, "integralRuleUrl", value);
	}

	public static String getRegistrationInstructionsUrl(Context context) {
		return Util.getSharedPreferences(context, "registrationInstructionsUrl");
	}

	public static void setRegistrationInstructionsUrl(Context context, String value) {
		Util.setSharedPreferences(context, "registrationInstructionsUrl", value);
	}

	public static String getSharingDynamicUrl(Context context) {
		return Util.getSharedPreferences(context, "sharingDynamicUrl");
	}

	public static void setSharingDynamicUrl(Context context, String value) {
		Util.setSharedPreferences(context, "sharingDynamicUrl", value);
	}

	public static String getVerificationModeForBindingMobile(Context context) {
		return Util.getSharedPreferences(context, "verificationModeForBindingMobile");
	}

	public static void setVerificationModeForBindingMobile(Context context, String value) {
		Util.setSharedPreferences(context, "verificationModeForBindingMobile", value);
	}

	public static String getVerificationModeForReg(Context context) {
		return Util.getSharedPreferences(context, "verificationModeForReg");
	}

	public static void setVerificationModeForReg(Context context, String value) {
		Util.setSharedPreferences(context, "verificationModeForReg", value);
	}

	// ---- JSON ----

	/** A JSON object's members, each value as the parser gives it. */
	public static Map<String, Object> getMap(String json) throws JSONException {
		// Invalid JSON throws JSONException. Values keep the parser's types, so nested objects
		// stay JSONObject or JSONArray and JSON null stays JSONObject.NULL. HashMap drops the key
		// order.
		JSONObject object = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.get(key));
		}
		return map;
	}

	private static void remove(Context context, String... keys) {
		SharedPreferences.Editor editor = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		// One editor and one commit remove all the keys together, in the same file Util reads.
		editor.commit();
	}
}
