/*
 * Collects a race bib number and a finishing time for the competition code passed in the launching
 * intent, and submits them to the server as a points application. The time field cannot be typed
 * into: tapping it opens a dialog of three cyclic hour, minute and second wheels, whose selection
 * is written back as "HH:MM:SS". Submitting first requires both fields to be non-empty and then a
 * stored token; with no token it opens login, otherwise it sends a GET request. On success it
 * opens a result screen with request code 1, and passes that screen's OK or first-user result back
 * to its own caller before sliding closed.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selmeria.shmarathon.time.StrericWheelAdapter;
import com.selmeria.shmarathon.time.WheelView;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsApplyActivity extends SwipeBackActivity implements View.OnClickListener{
	private EditText input_number_et2;
	private EditText input_score_et;
	private Button points_apply_bt;
	private WheelView hourWheel;
	private WheelView minuteWheel;
	private WheelView secondWheel;
	/**
	 * Static, so shared by every instance; initContent rebuilds all three arrays on each onCreate
	 * before any wheel reads them.
	 */
	public static String hourContent[];// 时
	public static String minuteContent[];// 分
	public static String secondContent[];// 秒
	/**
	 * Holds the last time-picker dialog so that a new tap on the score field can dismiss the
	 * previous one before building another.
	 */
	Dialog dialog = null;
	/**
	 * Replaced by the split result of the score text, so after a tap its length follows the number
	 * of colon-separated parts in that text.
	 */
	String[] times = new String[3];
	private ImageView clear_user;
	private ImageView clear_password;
	private ImageView btn_back;
	private String code;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_apply_layout);
		// Runs before init so the wheel label arrays exist before the score field's click handler
		// can use them.
		initContent();
		
		mSwipeBackLayout = this.getSwipeBackLayout();
        mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		init();
	}
	
	private void init() {
		input_number_et2 = (EditText)findViewById(R.id.input_number_et2);
		input_score_et = (EditText)findViewById(R.id.input_score_et);
		points_apply_bt = (Button)findViewById(R.id.points_apply_bt);
		clear_user = (ImageView) findViewById(R.id.clear_user);
		clear_password = (ImageView) findViewById(R.id.clear_password);
		btn_back = (ImageView)findViewById(R.id.points_apply_back);
		// Sent unchanged as otherCompetitionCode in the submit URL.
		code = getIntent().getStringExtra("code");
		clear_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input_number_et2.setText("");
				clear_user.setVisibility(View.INVISIBLE);

			}
		});

		clear_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input_score_et.setText("");
				clear_password.setVisibility(View.INVISIBLE);
			}
		});
	
		// With focus disabled the soft keyboard never opens; the click goes to this activity's
		// onClick, which shows the wheel dialog, so the only way to set the score is through the
		// dialog.
		input_score_et.setFocusable(false); 
		input_score_et.setFocusableInTouchMode(false);
		input_score_et.setOnClickListener(this);	
		
		
		input_number_et2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon is shown only while the field holds text; it is hidden again as
				// soon as the field becomes empty.
				if (input_number_et2.getText().toString().equals("")) {
					clear_user.setVisibility(View.INVISIBLE);
				} else {
					if (!clear_user.isShown()) {
						clear_user.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		input_score_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (input_score_et.getText().toString().equals("")) {
					clear_password.setVisibility(View.INVISIBLE);
				} else {
					if (!clear_password.isShown()) {
						clear_password.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		points_apply_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Bib number is checked before score, so with both empty only the bib-number
				// message appears.
				if("".equals(input_number_et2.getText().toString())){
					Toast.makeText(PointsApplyActivity.this, "参赛号不能为空", Toast.LENGTH_LONG).show();
				}else if("".equals(input_score_et.getText().toString())){
					Toast.makeText(PointsApplyActivity.this, "比赛成绩不能为空", Toast.LENGTH_LONG).show();
				}else{
					AsynSubmit();
				}
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				scrollToFinishActivity();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, the result screen, is handled; the login launched with code 2 falls
		// through, so the user taps submit again after logging in.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// 传递回来的操作码
				PointsApplyActivity.this.setResult(Activity.RESULT_OK);
				scrollToFinishActivity();
			} else if (resultCode == Activity.RESULT_FIRST_USER){
				PointsApplyActivity.this.setResult(Activity.RESULT_FIRST_USER);
				scrollToFinishActivity();
			}
		}
	}
	
	private void AsynSubmit(){
		// An empty token means the user is not logged in, so no request is sent.
		if ("".equals(Tools.getToken(PointsApplyActivity.this))) {
			Toast.makeText(PointsApplyActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent loginIntent = new Intent(PointsApplyActivity.this, LoginActivity.class);
			startActivityForResult(loginIntent, 2);
		}else{
		// Every value travels in the query string, for example a score of "03:25:40" and the bib
		// number exactly as typed.
		String url = Constants.SERVER_URL + "?method=shm.member.points.other.apply&os_type=android&os_version="+Tools.getOSVersion()+"&app_version="+Tools.getVersion(PointsApplyActivity.this)+"&app_language="+getResources().getConfiguration().locale.getLanguage()+"&channel=android"+"&token="+ Tools.getToken(PointsApplyActivity.this) + "&otherCompetitionCode=" + code +"&score="+input_score_et.getText().toString() +"&competitionNumber="+input_number_et2.getText().toString(); 				
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = null;
		// Left empty because the URL already carries all the data.
		params = new RequestParams(); 
		Tools.showProgress(PointsApplyActivity.this, "正在提交，请稍后...");
		client.get(PointsApplyActivity.this, url,params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] response) {
				// The progress is cancelled before parsing, so a bad encoding, which is only
				// printed, or bad JSON, which shows the failure, does not leave it showing.
				Tools.cancelProgress();
				try {
					String str = new String(response, "UTF-8");
					Log.d("response", str);
					JSONObject resultObj = new JSONObject(str);
					// A missing "successful" key throws JSONException and shows the failure toast.
					if (resultObj.getBoolean("successful")) {
						Tools.cancelProgress();
						Intent pointApplyIntent = new Intent(PointsApplyActivity.this, PointsApplyResultActivity.class);
						startActivityForResult(pointApplyIntent, 1);
					} else { 
						Tools.cancelProgress();
						// On a false result no screen is opened; the whole response object is
						// passed to Tools.TokenIsValid.
						Tools.TokenIsValid(PointsApplyActivity.this, resultObj);
					}
				}  catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PointsApplyActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				Tools.cancelProgress();
				Toast.makeText(PointsApplyActivity.this, "提交失败", Toast.LENGTH_SHORT)
				.show(); 
			}
		});
		}
	}
	
	/**
	 * Builds zero-padded labels whose index equals their value, e.g. index 7 gives "07", so
	 * parsing a label back to an int gives its wheel position.
	 */
	public void initContent() {
		hourContent = new String[24];
		for (int i = 0; i < 24; i++) {
			hourContent[i] = String.valueOf(i);
			if (hourContent[i].length() < 2)
				hourContent[i] = "0" + hourContent[i];
		}
		minuteContent = new String[60];
		for (int i = 0; i < 60; i++) {
			minuteContent[i] = String.valueOf(i);
			if (minuteContent[i].length() < 2)
				minuteContent[i] = "0" + minuteContent[i];
		}
		secondContent = new String[60];
		for (int i = 0; i < 60; i++) {
			secondContent[i] = String.valueOf(i);
			if (secondContent[i].length() < 2)
				secondContent[i] = "0" + secondContent[i];
		}
	}

	@Override
	public void onClick(View v) {
		// The score text is only ever written by the dialog, so "01:05:09" splits into "01", "05",
		// "09" and maps to wheel positions 1, 5 and 9.
		if (!"".equals(input_score_et.getText().toString())) {
			times = input_score_et.getText().toString().split(":");
		} else {
			// An empty field opens the wheels at 00:00:00.
			times[0] = "00";
			times[1] = "00";
			times[2] = "00";
		}
		LayoutInflater inflater = (LayoutInflater) PointsApplyActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View textEntryView = inflater.inflate(R.layout.time_picker, null);
		hourWheel = (WheelView) textEntryView.findViewById(R.id.hourwheel);
		minuteWheel = (WheelView) textEntryView.findViewById(R.id.minutewheel);
		secondWheel = (WheelView) textEntryView.findViewById(R.id.secondwheel);
		// Dismissing the old dialog keeps repeated taps from stacking dialogs.
		if (dialog != null) {
			dialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(PointsApplyActivity.this);
		builder.setView(textEntryView);
		hourWheel.setAdapter(new StrericWheelAdapter(hourContent));
		// parseInt("07") gives 7, which is the array index of the label "07".
		hourWheel.setCurrentItem(Integer.parseInt(times[0]));
		// Cyclic wheels wrap, so scrolling past 23 hours goes back to 00.
		hourWheel.setCyclic(true);
		hourWheel.setInterpolator(new AnticipateOvershootInterpolator());

		minuteWheel.setAdapter(new StrericWheelAdapter(minuteContent));
		minuteWheel.setCurrentItem(Integer.parseInt(times[1]));
		minuteWheel.setCyclic(true);
		minuteWheel.setInterpolator(new AnticipateOvershootInterpolator());

		secondWheel.setAdapter(new StrericWheelAdapter(secondContent));
		secondWheel.setCurrentItem(Integer.parseInt(times[2]));
		secondWheel.setCyclic(true);
		secondWheel.setInterpolator(new AnticipateOvershootInterpolator());

		builder.setTitle("比赛成绩时长");
		builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						// The wheel values are the padded labels, so the field receives e.g.
						// "02:30:05", the same form that the split above reads back.
						sb.append(hourWheel.getCurrentItemValue()).append(":").append(minuteWheel.getCurrentItemValue()).append(":").append(secondWheel.getCurrentItemValue());
						input_score_et.setText(sb);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		// show returns the dialog it builds, which is kept so that the next tap can dismiss it.
		dialog = builder.show();
		
	}
	
	@Override
	public void onBackPressed() {
		// The back key uses the same sliding close as the on-screen back icon, not the default
		// finish.
		scrollToFinishActivity();
	}
	
}
