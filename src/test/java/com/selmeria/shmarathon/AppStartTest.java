/*
 * Runs the whole start-up path in native graphics mode with its own server replacement. It goes
 * from the splash, through the guide pager swiped to its last page, to the tab screen. The tab
 * screen's visible texts and any open dialog are printed, and its window is drawn into a PNG.
 * Unlike AppTest, time moves in real steps: run() idles the main looper 20 ms at a time and sleeps
 * alongside, so animations and delayed posts fire as uptime grows. The shm.server property is
 * pointed at this server before the test and restored afterwards for the rest of the suite.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selmeria.shmarathon.util.Tools;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import shm.server.MarathonServer;

/**
 * The start (README "Start"): the app as a user starts it, from SplashActivity against the server
 * replacement, swiping through the guide to the main tabs; prints the texts of the screen it reaches and
 * saves that screen as target/app-start.png. In the suite it is the start job's test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
	private static MarathonServer server;
	/**
	 * The shm.server value in force before this class ran, put back once it ends; it is null when
	 * none was set.
	 */
	private static String suiteServer;

	// its own server on a free port: this graphics mode has a sandbox of its own, and the other tests'
	// sandbox holds the port shm.port names
	@BeforeClass
	public static void startServer() {
		server = MarathonServer.start(0);
		// System.setProperty returns the previous value, which is kept here to restore it later.
		suiteServer = System.setProperty("shm.server", server.clientUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		// With no earlier value the property is left pointing at this server, because
		// System.setProperty rejects a null value.
		if (suiteServer != null) {
			System.setProperty("shm.server", suiteServer);
		}
	}

	@Test
	public void startsThroughTheGuideToTheHomeTab() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances uptime past 600 ms before checking that the splash animation is running.
		run(() -> SystemClock.uptimeMillis() > 600);
		assertTrue(((AnimationDrawable) splash.findViewById(R.id.AImageView01).getBackground()).isRunning());

		Activity guide = next(splash);
		assertTrue(Tools.getWonderfulRecommendedUrl(guide).endsWith("/news/recommend"));
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewPager);
		// One page per swipe, until the pager stands on its last page, where the guide button is
		// then clicked.
		while (pages.getCurrentItem() < pages.getAdapter().getCount() - 1) {
			swipeLeft(pages);
		}
		guide.findViewById(R.id.guide).performClick();

		Activity tabs = next(guide);
		ListView list = (ListView) tabs.findViewById(R.id.listview);
		// The home tab's data has arrived once the news list holds more than one row and the grid
		// has children.
		run(() -> list.getCount() > 1 && ((ViewGroup) tabs.findViewById(R.id.gridview)).getChildCount() > 0);
		run(() -> SystemClock.uptimeMillis() > 4000); // pictures arrive, the banner moves on once
		String texts = texts(tabs.getWindow().getDecorView(), new StringBuilder()).toString();
		// A dialog may sit over the tabs; its texts are printed separately, but only while it is
		// still showing.
		Dialog alert = ShadowDialog.getLatestDialog();
		System.out.println("[screen] " + tabs.getClass().getSimpleName() + "\n" + texts
				+ (alert != null && alert.isShowing() ? "[dialog]\n" + texts(alert.getWindow().getDecorView(), new StringBuilder()) : ""));
		assertTrue(texts.contains("城市马拉松参赛指南发布") && texts.contains("新闻资讯") && texts.contains("首页"));

		View screen = tabs.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows from the window size
		// given by the @Config qualifiers.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The target directory must already exist, because FileOutputStream does not create
		// missing directories.
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Lets the main looper run as time goes by, as on a phone, until the condition holds (at most 20 s). */
	static void run(BooleanSupplier cond) throws InterruptedException {
		// Each round idles 20 ms of looper time and sleeps 20 ms of real time so that background
		// replies can arrive; failing at i = 1001 gives the 20 s limit.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			if (i > 1000) {
				fail("condition not met within 20 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The screen the activity starts next, created as Android would. */
	@SuppressWarnings("unchecked")
	static Activity next(Activity from) throws Exception {
		// Waits in looper steps until the activity has asked to start another one, then builds
		// that activity from the recorded intent's class name and runs it up to resumed.
		run(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	static void swipeLeft(View view) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// The finger moves along the vertical middle at x = width·(0.9 − 0.08·i), from 0.9 to 0.1
		// of the width over 11 events 30 ms apart; a 720 px wide view gives 648 down to 72.
		float y = view.getHeight() / 2f;
		for (int i = 0; i <= 10; i++) {
			// The first event is DOWN, the last is UP, and the nine between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, action, view.getWidth() * (0.9f - 0.08f * i), y, 0));
		}
		run(() -> true);
		// Gives the pager 500 ms of looper time to settle on the new page before the caller reads
		// getCurrentItem again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The texts the screen shows, one a line. */
	static StringBuilder texts(View view, StringBuilder out) {
		// Only shown, non-empty TextViews count; buttons are TextViews too, so their labels are
		// included.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		// Recurses into every child of a ViewGroup, depth first in child order; for a plain view
		// the condition fails at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
