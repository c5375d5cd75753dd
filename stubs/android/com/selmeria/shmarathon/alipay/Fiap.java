// Stand-in for the payment service's boundary (the pay screen's client of the payment service): no payment can be
// made here, so every payment answers that it was not made.
package com.selmeria.shmarathon.alipay;

import android.app.Activity;
import android.widget.Toast;

public class Fiap {
	private final Activity mActivity;

	public Fiap(Activity activity) {
		mActivity = activity;
	}

	public void android_pay(double amount) {
		Toast.makeText(mActivity, "支付未完成", Toast.LENGTH_SHORT).show();
	}
}
