package com.selmeria.shmarathon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.shmarathon.util.Tools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the account tests share: typing, tapping, toasts, and a login through the login screen. */
abstract class AccountsTest extends AppTest {

	static String hash(String password) {
		return Tools.md5(password + "!@#$");
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static void tap(View root, int id) {
		root.findViewById(id).performClick();
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String token() {
		return Tools.getToken(RuntimeEnvironment.getApplication());
	}

	/** The picture code the server drew for the screen's (or fragment's) current imageToken. */
	static String pictureCode(Object screen) throws Exception {
		java.lang.reflect.Field f = screen.getClass().getDeclaredField("imageToken");
		f.setAccessible(true);
		return server.lastCode((String) f.get(screen));
	}

	/** Opens the login screen as a caller does, waits for its picture code and logs in. */
	static LoginActivity login(String user, String password) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		ImageView pic = (ImageView) a.findViewById(R.id.img_piccode);
		waitFor(() -> pic.getDrawable() != null);
		type(root(a), R.id.login_user, user);
		type(root(a), R.id.login_password, password);
		type(root(a), R.id.picverifi_gencode, pictureCode(a));
		ShadowToast.reset();
		tap(root(a), R.id.btn_login);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return a;
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
