/*
 * Payment screen offering two pay methods as radio buttons, which the code makes exclusive by
 * hand. An accept button starts a payment through Fiap.
 */
package com.selmeria.shmarathon.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.widget.MyListView;

import java.util.ArrayList;
import java.util.List;

public class AlipayActivity extends Activity {
	private double coin;
	private RadioButton radioMethodzf, radioMethodwx;
	private List<String> pays = new ArrayList<String>();
	private MyListView pay_list;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_layout);
		// The optional "coin" extra is parsed as a double. Text that is not a number makes
		// Double.valueOf throw NumberFormatException, and without the extra, coin stays 0.
		if (getIntent().getStringExtra("coin") != null) {
			coin = Double.valueOf(getIntent().getStringExtra("coin"));
		}
		radioMethodzf = (RadioButton) findViewById(R.id.radioMethodzf);
		// Checking either button unchecks the other. Unchecking fires the other listener with
		// false, which does nothing, so the pair cannot loop.
		radioMethodzf
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							radioMethodwx.setChecked(false);
						}
					}
				});
		radioMethodwx = (RadioButton) findViewById(R.id.radioMethodwx);
		radioMethodwx
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							radioMethodzf.setChecked(false);
						}
					}
				});
		findViewById(R.id.btn_accept).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Fiap fs = new Fiap(AlipayActivity.this);

						fs.android_pay(0.01);
					}
				});

	}

}
