/*
 * Displays a draw result passed in by the launching intent. The int extra "Result" picks the
 * layout, and the strings "Date" and "Deadline" fill the success text. onCreate reads the extras
 * into fields before calling initResult, which switches on the code to set the image, the title
 * and its colour, and the detail text.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.message.PushAgent;

public class DrawResultActivity extends Activity {

	private ImageView img_result;
	private TextView tv_result;
	private TextView tv_detail;

	private int result = 0;
	private String date = "";
	private String deadline = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.draw_result_layout);

		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		img_result = (ImageView) findViewById(R.id.img_result);
		tv_result = (TextView) findViewById(R.id.tv_result);
		tv_detail = (TextView) findViewById(R.id.tv_detail);

		// A missing extra gives -1, which falls to the failure branch of initResult.
		result = getIntent().getIntExtra("Result", -1);
		Log.d("getResult", result + "");
		date = getIntent().getStringExtra("Date");
		deadline = getIntent().getStringExtra("Deadline");

		// 应用统计接口
		PushAgent.getInstance(this).onAppStart();

		initResult(result);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 显示抽签结果
	 * 
	 * @param result
	 *            抽签结果标记
	 */
	private void initResult(int result) {
		switch (result) {
		case 1:
			String str = "抽签结果将于" + date + "公布，请留意您的报名状态。\n中签者请在" + deadline + "前完成付款，否则将取消报名资格";
			SpannableStringBuilder ssb = new SpannableStringBuilder(str);
			// indexOf finds the first occurrence. The prefix "抽签结果将于" is 6 characters, so the date
			// span starts at 6 and ends at 6 plus the date's length.
			int i1 = str.indexOf(date);
			int i2 = str.indexOf(deadline);
			// Colours both values with button_selected; EXCLUSIVE_INCLUSIVE lets text later
			// appended at a span's end take the same colour.
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_selected)), i1, i1
					+ date.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.button_selected)), i2, i2
					+ deadline.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			img_result.setImageResource(R.drawable.running_108);
			tv_result.setText(R.string.info_success);
			tv_result.setTextColor(getResources().getColor(R.color.chartreuse));
			tv_detail.setText(ssb);
			break;
		case 2:
			// Code 2 leaves the views as the layout defines them.
			break;
		// Any other value, including the -1 default, shows the failure text with a crimson title.
		default:
			img_result.setImageResource(R.drawable.running_108);
			tv_result.setText(R.string.info_failure);
			tv_result.setTextColor(getResources().getColor(R.color.crimson));
			tv_detail.setText(R.string.detail_failure);
			break;
		}
	}
}
