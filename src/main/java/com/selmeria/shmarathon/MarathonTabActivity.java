/*
 * Hosts three tab fragments in one container and switches among them by showing one and hiding the
 * others, creating each fragment lazily on first selection. On resume it runs a once-per-day
 * check-in request for a logged-in user, keyed by a stored date string. On the first tab it shows
 * a login prompt when an alert message is stored and no token is set. It needs two back presses
 * within two seconds to close, and it reads Tools.mIndex as a shared flag that forces the first
 * tab on the next resume when set to 1.
 */
package com.selmeria.shmarathon;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.fragment.HomepageFragment;
import com.selmeria.shmarathon.fragment.InformationFragment;
import com.selmeria.shmarathon.fragment.PersonageFragment;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MarathonTabActivity extends FragmentActivity implements
		View.OnClickListener {

	private LinearLayout la1, la2, la3;

	private ImageView iv_homepage, iv_infomation, iv_personage;
	private TextView tv_homepage, tv_infomation, tv_personage, tv_alert;

	private FragmentManager fragmentManager;
	private HomepageFragment hfragment;
	private InformationFragment ifragment;
	private PersonageFragment pfragment;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	long exitTime;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.marathon_layout);
		PushAgent.getInstance(this).onAppStart();
		initview();
		// Must be set before setTabSelection, which opens a transaction with it.
		fragmentManager = getSupportFragmentManager();
		setTabSelection(0);

		
	}

	private void initview() {
		iv_homepage = (ImageView) findViewById(R.id.iv_homepage);
		iv_infomation = (ImageView) findViewById(R.id.iv_infomation);
		iv_personage = (ImageView) findViewById(R.id.iv_personage);

		la1 = (LinearLayout) findViewById(R.id.la1);
		la2 = (LinearLayout) findViewById(R.id.la2);
		la3 = (LinearLayout) findViewById(R.id.la3);

		la1.setOnClickListener(this);
		la2.setOnClickListener(this);
		la3.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.la1:
			setTabSelection(0);
			break;
		case R.id.la2:
			setTabSelection(1);
			break;
		case R.id.la3:
			setTabSelection(2);
			break;
		}
	}

	private void setTabSelection(int index) {
		// Every tab icon is reset to its unselected image before the chosen one gets its selected
		// image.
		resetBtn();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 0:
			iv_homepage.setImageResource(R.drawable.homepage_true);
			if (hfragment == null) {
				hfragment = new HomepageFragment();
			}
			// A fragment is added to the container only the first time; later selections just show
			// it, keeping its view and state.
			if (hfragment.isAdded()) {
				transaction.show(hfragment);
			} else {
				transaction.add(R.id.fg_content, hfragment);
			}
			// Only visible siblings are hidden, so after the commit just the chosen fragment is
			// shown.
			if (ifragment != null && ifragment.isVisible()) {
				transaction.hide(ifragment);
			}
			if (pfragment != null && pfragment.isVisible()) {
				transaction.hide(pfragment);
			}

			// The login prompt appears only when an alert message is stored and the token is an
			// empty string; the check reruns each time this tab is picked.
			if(!Tools.getAlertMessage(MarathonTabActivity.this).equals("") && Tools.getToken(MarathonTabActivity.this).equals("")){
				AlertDialog();
			}
			
			break;
		case 1:
			iv_infomation.setImageResource(R.drawable.friend_true);
			if (ifragment == null) {
				ifragment = new InformationFragment();
			}
			if (ifragment.isAdded()) {
				transaction.show(ifragment);
				// An already-added fragment is refreshed on every reselection; a newly added one
				// loads through its own lifecycle.
				ifragment.refresh();
			} else {
				transaction.add(R.id.fg_content, ifragment);
			}
			if (hfragment != null && hfragment.isVisible()) {
				transaction.hide(hfragment);
			}
			if (pfragment != null && pfragment.isVisible()) {
				transaction.hide(pfragment);
			}

			break;
		case 2:
			iv_personage.setImageResource(R.drawable.my_true);
			if (pfragment == null) {
				pfragment = new PersonageFragment();
			}
			if (pfragment.isAdded()) {
				transaction.show(pfragment);
				// A pending user-info change flagged by HomepageFragment is consumed here: the
				// flag is cleared and refresh(true) runs once; otherwise refresh(false).
				if(HomepageFragment.isUserInfoModify){
					HomepageFragment.isUserInfoModify = false;
					pfragment.refresh(true);
				}else{
					pfragment.refresh(false);
				}
				
			} else {
				transaction.add(R.id.fg_content, pfragment);
			}
			if (hfragment != null && hfragment.isVisible()) {
				transaction.hide(hfragment);
			}
			if (ifragment != null && ifragment.isVisible()) {
				transaction.hide(ifragment);
			}
			break;
		}

		transaction.commit();
	}

	private void resetBtn() {
		iv_homepage.setImageResource(R.drawable.homepage_false);
		iv_infomation.setImageResource(R.drawable.friend_false);
		iv_personage.setImageResource(R.drawable.my_false);
	}

	@Override
	protected void onResume() {
		// Runs only for a logged-in user whose stored last check-in day differs from today;
		// success stores today, so later resumes that day skip the request.
		if(!Tools.getToken(MarathonTabActivity.this).equals("")){
			if(!Tools.getLastDate(MarathonTabActivity.this).equals(getToday())){
				AsynSign();
			}	
		}
		super.onResume();
	}

	/**
	 * 每日签到
	 */
	private void AsynSign() {
		final String url = Constants.SERVER_URL + "?method=shm.member.daily.checkin&os_type=android&os_version="
				+ Tools.getOSVersion() + "&app_version="
				+ Tools.getVersion(this) + "&app_language="
				+ this.getResources().getConfiguration().locale.getLanguage()
				+ "&channel=android" + "&token=" + Tools.getToken(this);

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The token sits in the query string, so it is part of the signed text; no params are
		// sent.
		client.addHeader("Authorization",Tools.CreateSign(url.substring(url.indexOf("?") + 1)));
		client.get(MarathonTabActivity.this, url, params,
				new AsyncHttpResponseHandler() {
					// Failures are ignored and no date is stored, so the next resume tries again.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable error) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						String responseStr;
						try {
							responseStr = new String(response, "UTF-8");
							Log.d("response", responseStr);
							JSONObject object = new JSONObject(responseStr);
							if (object.getBoolean("successful")) {
								Toast.makeText(MarathonTabActivity.this,
										R.string.points_dayscheckin,
										Toast.LENGTH_LONG).show();
								Tools.setLastDate(MarathonTabActivity.this, getToday());
							} else {
								String errorDesc = object.optString("errorDesc");
								// A server reply saying the user has already checked in also
								// stores today's date, so the request is not repeated that day.
								if(errorDesc.contains("您已签到")){
									Tools.setLastDate(MarathonTabActivity.this, getToday());
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	private String getToday(){
		// Gives an eight-digit day key in the default time zone, so the comparison changes at
		// local midnight.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(new Date());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: a first press at t stores t and shows the toast; a second press at t+1500
			// ms finishes, while one at t+2500 ms shows the toast again and restarts the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(MarathonTabActivity.this,
						getResources().getString(R.string.msg_close),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Returning true consumes the back key, so the default handling does not run.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPostResume() {
		// Only the value 1 is acted on: it selects tab 0 and resets the flag to -1, so the switch
		// happens once; other values are left as they are.
		if (1 == Tools.mIndex) {
			setTabSelection(Tools.mIndex-1);
			Tools.mIndex = -1;
		}
		super.onPostResume();
	}
	
	private void AlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View alert_layout = inflater.inflate(R.layout.alert_dialog, null);
		tv_alert = (TextView)alert_layout.findViewById(R.id.tv_alert);
		// Literal backslash-n sequences in the stored message become real line breaks before
		// display.
		tv_alert.setText(Tools.getAlertMessage(this).replace("\\n", "\n"));
		Button button =(Button)alert_layout.findViewById(R.id.btn_alert);
		builder.setView(alert_layout);
		final AlertDialog dialog = builder.create();
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses the dialog, then opens LoginActivity without waiting for a result.
				dialog.dismiss();
				Intent intent = new Intent(MarathonTabActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

}
