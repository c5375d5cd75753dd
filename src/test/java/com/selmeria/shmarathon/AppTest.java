/*
 * Base for tests that talk to the shared server replacement. The static block runs when this class
 * loads, before any test, so the app reads shm.server already pointing at the server. Helpers
 * build activities up to resumed, wait for conditions by idling the main looper, type and tap by
 * view id, and follow started intents to the next screen. member() adds a fresh account on the
 * server and logs it in by storing its token directly in the app's storage.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.util.Tools;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shm.server.MarathonServer;

/**
 * Base of the tests that talk to the server: starts the server replacement once (Robolectric reuses the
 * sandbox, and with it this class, for every test class of the same configuration) and points the app at
 * it before any app class loads. Holds what the tests share: members, screens, lists and pages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static MarathonServer server;
	/**
	 * Counter for newMobile; being static, it keeps growing across tests in the same sandbox, so
	 * no number is handed out twice.
	 */
	private static int mobiles;
	protected final Context app = RuntimeEnvironment.getApplication();

	static {
		server = MarathonServer.shared();
		System.setProperty("shm.server", server.clientUrl());
	}

	/** Lets the main looper run, with short sleeps, until the condition holds; fails after 10 s. */
	protected static void waitFor(BooleanSupplier cond) {
		// The limit is wall-clock time: idle() runs only the tasks already due without moving
		// looper time, and the sleep lets server threads reply.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before the check means a condition already met returns without sleeping,
			// which is what waitFor(() -> true) relies on to just drain the queue.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown unchecked so that callers need not declare InterruptedException.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper as ms milliseconds go by. */
	static void idle(long ms) {
		// Unlike waitFor, this moves the looper's clock forward, so posts delayed by up to ms also
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The password as the app sends it. */
	static String hash(String password) {
		// Appends a fixed suffix and takes Tools.md5 of the result, so members can be added with
		// the same value the app sends for the plain password.
		return Tools.md5(password + "!@#$");
	}

	/** The stored token ("" when logged out). */
	static String token() {
		return Tools.getToken(RuntimeEnvironment.getApplication());
	}

	/** A phone number no member has yet. */
	static String newMobile() {
		// The third call, for example, gives 13900000003: the prefix 139 followed by eight
		// zero-padded digits.
		return String.format("139%08d", ++mobiles);
	}

	/** Adds a member as registration would and logs it in (its token stored); returns its record on the server. */
	static JSONObject member(String mobile, String email) throws JSONException {
		// addMember's return value is stored as the app's token, which makes the app act as logged
		// in.
		Tools.setToken(RuntimeEnvironment.getApplication(), server.addMember(mobile, email, hash("Runner#2024")));
		// The new member is taken as the last entry of the server's members array; tests then
		// change this live object to change what the server answers.
		JSONArray all = server.world().getJSONArray("members");
		return all.getJSONObject(all.length() - 1);
	}

	static JSONObject member() throws JSONException {
		return member(newMobile(), null);
	}

	/**
	 * setup() takes the activity through create, start and resume until it is visible; tab tests
	 * pass a null intent here.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent the activity started last, once it has started one. */
	static Intent started(Activity from) {
		// Peeks first so the intent is only taken once it exists; getNextStartedActivity then
		// removes it, so each started intent is returned once.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** The screen the activity starts next, created as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = started(from);
		// The cast to T is unchecked, so a caller expecting another type than the one started gets
		// a ClassCastException at its own assignment.
		return (T) start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}

	static void tap(View root, int id) {
		root.findViewById(id).performClick();
	}

	static void tap(Activity a, int id) {
		tap(a.getWindow().getDecorView(), id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of using a shown child, so the position
		// need not be on screen; the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Drags a finger over the view by dy pixels (negative: upwards, a pull at the end). */
	static void drag(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		// DOWN, MOVE and UP at x 50 from y 300, 50 ms apart; dy −300, for example, ends the drag
		// at y 0.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300 + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
	}

	/** The data rows a pull-to-refresh list holds (its header aside). */
	static int rows(PullToRefreshListView v) {
		ListView list = v.getRefreshableView();
		// getCount includes header views such as the pull-to-refresh header, so they are
		// subtracted to leave only data rows.
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** The page the server hands out at the address. */
	static String page(String url) {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// \A matches only at the start of input, so next() returns the whole stream as one
			// token; an empty page makes next() throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A code of the same length that is not the one given. */
	static String wrong(String code) {
		// Every character becomes 1 when the code starts with 0, otherwise 0: 0482 gives 1111 and
		// 5173 gives 0000, so the first character always differs.
		return code.replaceAll(".", code.startsWith("0") ? "1" : "0");
	}
}
