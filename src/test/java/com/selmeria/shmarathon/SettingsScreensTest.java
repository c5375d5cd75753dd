/*
 * Walks sign-up from the declaration through item selection to the draw result, then checks the
 * about screen's text and dial intent, the payment radio buttons, and that the form and personal
 * screens inflate and close on back. Screens are chained by taking the intent each one starts and
 * starting the next screen from it, so extras flow as the app passes them. draw serves both the
 * success and the failure path, which differ only in the row clicked.
 */
package com.selmeria.shmarathon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selmeria.shmarathon.alipay.AlipayActivity;
import com.selmeria.shmarathon.personal.MyGameActivity;
import com.selmeria.shmarathon.personal.MyGradesActivity;
import com.selmeria.shmarathon.personal.MyPhoneActivity;

/** Sign-up declaration, draw, payment and the screens that only show a layout. */
public class SettingsScreensTest extends AppTest {

	/** Draws from the item at position on the select screen and opens the result it hands on. */
	private static DrawResultActivity draw(Intent toSelect, int position) {
		// A null intent starts the screen with no extras, as the full-item test does; the rows
		// come from the screen itself.
		SelectItemActivity select = start(SelectItemActivity.class, toSelect);
		click((ListView) select.findViewById(R.id.listview), position);
		// The click must start the draw result screen; the class check fails before it would be
		// started.
		Intent toResult = shadowOf(select).getNextStartedActivity();
		assertEquals(DrawResultActivity.class.getName(), toResult.getComponent().getClassName());
		return start(DrawResultActivity.class, toResult);
	}

	@Test
	public void declarationIsAcceptedAfterTenSecondsAndLeadsThroughTheItemsToTheDrawResult() {
		DeclarationActivity declaration = start(DeclarationActivity.class, null);
		Button accept = (Button) declaration.findViewById(R.id.btn_accept);
		String label = declaration.getString(R.string.btn_accept);
		assertFalse(accept.isEnabled());
		// While locked the button shows its label, three spaces and a one-digit seconds count.
		assertTrue(accept.getText().toString().matches(label + "   \\d秒"));
		// At 9.9 s it is still locked; the last 100 ms reach ten seconds, unlock it and restore
		// the bare label.
		idle(9900);
		assertFalse(accept.isEnabled());
		idle(100);
		assertTrue(accept.isEnabled());
		assertEquals(label, accept.getText().toString());
		accept.performClick();
		// Accepting closes the declaration and hands on to item selection.
		assertTrue(declaration.isFinishing());
		Intent toSelect = shadowOf(declaration).getNextStartedActivity();
		assertEquals(SelectItemActivity.class.getName(), toSelect.getComponent().getClassName());

		DrawResultActivity result = draw(toSelect, 0);
		assertEquals(result.getString(R.string.info_success), text(result, R.id.tv_result));
		String detail = text(result, R.id.tv_detail);
		assertTrue(detail, detail.contains("2015年5月1日") && detail.contains("4月15日12时"));
	}

	@Test
	public void aboutShowsTheTextAndDialsThePhone() {
		SettingsActivity settings = start(SettingsActivity.class, null);
		settings.findViewById(R.id.aboutLayout).performClick();
		AboutUsActivity about = start(AboutUsActivity.class, shadowOf(settings).getNextStartedActivity());
		// The content is shown after two ideographic spaces (U+3000) as a first-line indent.
		assertEquals("\u3000\u3000" + about.getString(R.string.settings_about_content), text(about, R.id.about_us_content));
		about.findViewById(R.id.about_us_phone_content).performClick();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL with a tel: URI opens the dialer with the number rather than placing the
		// call.
		assertEquals("tel:" + about.getString(R.string.settings_about_phone_content), dial.getDataString());
	}

	@Test
	public void fullItemDrawsTheFailure() {
		SelectItemActivity select = start(SelectItemActivity.class, null);
		ListView list = (ListView) select.findViewById(R.id.listview);
		assertEquals(4, list.getAdapter().getCount());
		// Row 3 is the full item, marked by its status text.
		TextView status = (TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.tv_status);
		assertEquals("报名已满", status.getText().toString());

		// Clicking the full item still leads to the result screen, which shows the failure texts.
		DrawResultActivity result = draw(null, 3);
		assertEquals(result.getString(R.string.info_failure), text(result, R.id.tv_result));
		assertEquals(result.getString(R.string.detail_failure), text(result, R.id.tv_detail));
	}

	@Test
	public void paymentMethodsExcludeEachOtherAndPaymentAnswersUnpaid() {
		AlipayActivity pay = start(AlipayActivity.class, new Intent().putExtra("coin", "0.01"));
		RadioButton zf = (RadioButton) pay.findViewById(R.id.radioMethodzf);
		RadioButton wx = (RadioButton) pay.findViewById(R.id.radioMethodwx);
		// Checking one method unchecks the other, whichever is set last.
		zf.setChecked(true);
		wx.setChecked(true);
		assertFalse(zf.isChecked());
		zf.setChecked(true);
		assertFalse(wx.isChecked());
		assertTrue(zf.isChecked());
		// With payment not completed the screen only toasts, starts nothing and stays open.
		pay.findViewById(R.id.btn_accept).performClick();
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void layoutScreensOpenAndCloseOnBack() {
		PerfectInforActivity perfect = start(PerfectInforActivity.class, null);
		Spinner education = (Spinner) perfect.findViewById(R.id.et_education);
		assertEquals(perfect.getResources().getStringArray(R.array.arr_education).length, education.getAdapter().getCount());
		// The ID type spinner offers five choices.
		assertEquals(5, ((Spinner) perfect.findViewById(R.id.et_IDType)).getAdapter().getCount());
		assertNotNull(perfect.findViewById(R.id.et_ldb));
		perfect.onBackPressed();
		assertTrue(perfect.isFinishing());

		Class<?>[] others = { MyGameActivity.class, MyGradesActivity.class, MyPhoneActivity.class };
		for (Class<?> type : others) {
			Activity screen = start(type.asSubclass(Activity.class), null);
			// Only the inflated layout sits under the content view.
			assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
			screen.onBackPressed();
			assertTrue(screen.isFinishing());
		}
	}
}
