/*
 * Gives account tests a login that goes through the real login screen, and the picture code the
 * server replacement issued for a screen's token.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.widget.ImageView;

import org.robolectric.shadows.ShadowToast;

/** What the account tests share: picture codes, and a login through the login screen. */
abstract class AccountsTest extends AppTest {

	/** The picture code the server drew for the screen's (or fragment's) current imageToken. */
	static String pictureCode(Object screen) throws Exception {
		// getDeclaredField only finds a field declared by the object's own class, not one
		// inherited from a superclass.
		java.lang.reflect.Field f = screen.getClass().getDeclaredField("imageToken");
		f.setAccessible(true);
		return server.lastCode((String) f.get(screen));
	}

	/** Opens the login screen as a caller does, waits for its picture code and logs in. */
	static LoginActivity login(String user, String password) throws Exception {
		LoginActivity a = start(LoginActivity.class, new Intent());
		ImageView pic = (ImageView) a.findViewById(R.id.img_piccode);
		// The picture is waited for first, and the code is then read from the token the screen
		// holds at that point.
		waitFor(() -> pic.getDrawable() != null);
		type(a, R.id.login_user, user);
		type(a, R.id.login_password, password);
		type(a, R.id.picverifi_gencode, pictureCode(a));
		// Clears the last toast so that the wait below can only be ended by the answer to this
		// login.
		ShadowToast.reset();
		tap(a, R.id.btn_login);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return a;
	}
}
