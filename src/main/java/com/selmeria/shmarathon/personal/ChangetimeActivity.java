/*
 * Lets the user edit a time as separate hour, minute and second fields, seeded from an "h:m:s"
 * string in the launching intent's "time" extra. Text watchers cap each field while typing, hours
 * at 24 and minutes and seconds at 59. On save, blank fields become 0, and the three values are
 * joined back into "h:m:s" and returned with RESULT_OK. The back arrow, the back key and a
 * successful save all close the screen through the swipe-back finish animation, and a left-edge
 * swipe can also close it.
 */
package com.selmeria.shmarathon.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.R;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 修改时间
 */
public class ChangetimeActivity extends SwipeBackActivity {
	private ImageView Ctime_back;
	private TextView Ctime_title;
	private TextView bt_timesave;
	private EditText ed_hour, ed_minute, ed_second;
	/**
	 * Raw field text is reread on every save click, and a blank value is replaced by "0" before
	 * the range check.
	 */
	private String minute = "";
	private String second = "";
	private String hour = "";
	private String time;
	private String[] strArray = null;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changetime_layout);
		Ctime_back = (ImageView) findViewById(R.id.Ctime_back);
		ed_hour = (EditText) findViewById(R.id.ed_hour);
		ed_hour.addTextChangedListener(mHourWatcher);
		ed_minute = (EditText) findViewById(R.id.ed_minute);
		ed_minute.addTextChangedListener(mMinuteWatcher);
		ed_second = (EditText) findViewById(R.id.ed_second);
		ed_second.addTextChangedListener(mSecondWatcher);
		bt_timesave = (TextView) findViewById(R.id.bt_timesave);
		Ctime_title = (TextView) findViewById(R.id.Ctime_title);

		mSwipeBackLayout = getSwipeBackLayout();
		// No dimming is drawn over the page behind while the user swipes.
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		Ctime_title.setText(getIntent().getStringExtra("title"));

		time = getIntent().getStringExtra("time");
		if (time.equals("")) {
			ed_hour.setText("");
			ed_minute.setText("");
			ed_second.setText("");
		} else {
			// Indices 0 to 2 map to hour, minute and second, e.g. "1:05:30" gives ["1","05","30"].
			strArray = time.split(":");// 按":"拆分为时、分、秒
			ed_hour.setText(strArray[0]);
			ed_minute.setText(strArray[1]);
			ed_second.setText(strArray[2]);
		}

		Ctime_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scrollToFinishActivity();
			}
		});
		bt_timesave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minute = ed_minute.getText().toString();
				second = ed_second.getText().toString();
				hour = ed_hour.getText().toString();
				// Saving is refused only when all three fields are blank, so one filled field is
				// enough, e.g. minute "5" alone saves "0:5:0".
				if (hour.trim().length() == 0 && minute.trim().length() == 0
						&& second.trim().length() == 0) {
					Toast.makeText(ChangetimeActivity.this, "不能为空！",
							Toast.LENGTH_LONG).show();
				} else {
					if (hour.trim().length() == 0) {
						hour = "0";
					}
					if (minute.trim().length() == 0) {
						minute = "0";
					}
					if (second.trim().length() == 0) {
						second = "0";
					}
					// The bounds accepted here are 24, 60 and 60.
					if (24 < Integer.parseInt(hour)
							|| 60 < Integer.parseInt(minute)
							|| 60 < Integer.parseInt(second)) {
						Toast.makeText(ChangetimeActivity.this, "请正确填写！",
								Toast.LENGTH_LONG).show();
					} else {
						// Values are joined exactly as typed, without zero padding, e.g. "7", "5"
						// and "9" give "7:5:9".
						StringBuffer sb = new StringBuffer();
						sb.append(hour).append(":").append(minute).append(":")
								.append(second);
						Intent intent = new Intent();
						// The result goes back under the same "time" key the screen was seeded
						// from.
						intent.putExtra("time", sb.toString());
						ChangetimeActivity.this.setResult(Activity.RESULT_OK,
								intent);
						// The result is set before finishing so the caller receives it when this
						// screen closes.
						scrollToFinishActivity();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key uses the same animated finish as the back arrow, and no result is set on
		// this path.
		scrollToFinishActivity();
	}

	private TextWatcher mHourWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (start > 1) {
				int Hour = Integer.parseInt(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && !s.equals("")) {
				int count = 0;
				try {
					// Text that does not parse leaves count at 0, so no clamping happens.
					count = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
				}
				// setText re-enters this watcher, and since "24" no longer exceeds the cap, the
				// re-entry stops. Selection 2 puts the cursor after both digits.
				if (count > 24) {
					ed_hour.setText("24");
					ed_hour.setSelection(2);
				}
			}
		}
	};

	/**
	 * Works the same way as the hour watcher, with a cap of 59.
	 */
	private TextWatcher mMinuteWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (start > 1) {
				int Minute = Integer.parseInt(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && !s.equals("")) {
				int count = 0;
				try {
					count = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
				}
				// For example, typing "75" is replaced by "59" with the cursor at the end.
				if (count > 59) {
					ed_minute.setText("59");
					ed_minute.setSelection(2);
				}
			}

		}
	};

	/**
	 * Works the same way as the minute watcher, clamping seconds above 59 to "59".
	 */
	private TextWatcher mSecondWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (start > 1) {
				int Second = Integer.parseInt(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && !s.equals("")) {
				int count = 0;
				try {
					count = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
				}
				if (count > 59) {
					ed_second.setText("59");
					ed_second.setSelection(2);
				}
			}
		}
	};

}
