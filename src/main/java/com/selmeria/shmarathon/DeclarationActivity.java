/*
 * Shows a declaration screen whose accept button stays disabled and grey for ten seconds while a
 * countdown timer writes the remaining seconds into its label, then is enabled and recoloured when
 * the timer finishes. Accepting opens SelectItemActivity and closes this screen; backing out or
 * destroying the activity cancels the timer.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.message.PushAgent;

public class DeclarationActivity extends Activity {

	private Button btn_accept;
	private MyCountDownTimer mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.declaration_layout);

		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_accept.setEnabled(false);
		btn_accept.setBackgroundResource(R.color.disabled_button_color);

		// 应用统计接口
		PushAgent.getInstance(this).onAppStart();

		// Ten seconds in all, ticking once a second; after this point only onTick and onFinish
		// change the button.
		mc = new MyCountDownTimer(10000, 1000);
		mc.start();

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling before finish stops any later tick or onFinish from touching this
				// screen's button.
				mc.cancel();
				finish();
			}
		});

		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeclarationActivity.this, SelectItemActivity.class);
				startActivity(intent);
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Stops the timer however the screen closes, so no callback runs after destruction.
		mc.cancel();
		super.onDestroy();
	}

	/**
	 * 自定义CountDownTimer
	 */
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_accept.setText(R.string.btn_accept);
			btn_accept.setEnabled(true);
			btn_accept.setBackgroundResource(R.color.enabled_button_color);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds by integer division, e.g. 9400 ms left shows "9秒".
			btn_accept.setText(getResources().getString(R.string.btn_accept) + "   " + millisUntilFinished / 1000
					+ "秒");
		}

	}

}
