package com.selmeria.shmarathon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selmeria.shmarathon.util.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the home area's tests: a member, the screens the app starts, pulls of the lists. */
public abstract class HomeTest extends AppTest {
	protected final Context ctx = RuntimeEnvironment.getApplication();

	/** Stores the pages of the server's configuration as the start does. */
	protected void configure() throws JSONException {
		JSONObject config = server.world().getJSONObject("configuration");
		JSONObject urls = config.getJSONObject("urls");
		Tools.setWonderfulRecommendedUrl(ctx, server.baseUrl() + config.getString("wonderfulRecommendedUrl"));
		Tools.setThirdPartyBindingUrl(ctx, server.baseUrl() + urls.getString("thirdpartyBindingUrlNike"));
		Tools.setCompRegistrationUrl(ctx, server.baseUrl() + urls.getString("myCompRegistrationUrl"));
		Tools.setScoreUrl(ctx, server.baseUrl() + urls.getString("myScoreUrl"));
		Tools.setPhotoUrl(ctx, server.baseUrl() + urls.getString("myPhotoUrl"));
		Tools.setCertificateUrl(ctx, server.baseUrl() + urls.getString("myCertificateUrl"));
	}

	/** Logs a new member in (as registration would) and returns the member's record on the server. */
	protected JSONObject login() throws JSONException {
		String mobile = String.format("139%08d", (System.nanoTime() / 1000) % 100000000);
		Tools.setToken(ctx, server.addMember(mobile, null, Tools.md5("secret1!@#$")));
		JSONArray all = server.world().getJSONArray("members");
		return all.getJSONObject(all.length() - 1);
	}

	/** The intent the activity started last, once it has started one. */
	protected static Intent started(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The screen the activity starts next, created as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = started(from);
		return (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	/** A finger drawn down (from the start) or up (at the end) over a pull-to-refresh view. */
	protected static void pull(View view, boolean fromStart) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, to = y + (fromStart ? 300 : -300);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, to, 0));
	}
}
