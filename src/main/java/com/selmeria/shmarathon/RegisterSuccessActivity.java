/*
 * Confirms registration and shows whether an email or a phone number was used, with its value from
 * the extras. The complete-profile button fetches the profile with the stored token, builds a User
 * and opens MyInforActivity for result with request code 1. Whatever that screen returns, and the
 * back key too, finishes this screen with RESULT_OK, so the caller always sees success.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.personal.MyInforActivity;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册成功，可去完善个人资料
 */
public class RegisterSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_success_layout);
		String dataType = getIntent().getStringExtra("dataType");
		TextView register_success_tv = (TextView) findViewById(R.id.register_success_tv);
		TextView register_success_tv2 = (TextView) findViewById(R.id.register_success_tv2);
		// Any dataType other than "email", including a missing one, is shown as a phone number.
		register_success_tv.setText("email".equals(dataType) ? "您的邮箱" : "您的手机号");
		register_success_tv2.setText(getIntent().getStringExtra("dataValue"));
		Button perfect_information_bt = (Button) findViewById(R.id.perfect_information_bt);
		perfect_information_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Asyncgetinfo();
			}
		});
	}

	/**
	 * 获取个人信息，打开个人资料页
	 */
	private void Asyncgetinfo() {
		String url = Constants.SERVER_URL + "?method=shm.member.profile.get&os_type=android"
				+ "&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + Tools.getVersion(this)
				+ "&app_language=zh&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String token = Tools.getToken(getApplicationContext());
		// The token is sent as a request parameter and also appended to the signed string, so the
		// signature covers the query as sent.
		params.put("token", token);
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&token=" + token));
		Tools.showProgress(this, "正在获取用户信息，请稍候...");
		client.get(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(RegisterSuccessActivity.this, "获取个人信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Tools.cancelProgress();
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
					// An unsuccessful reply goes to Tools.TokenIsValid, and the profile screen is
					// not opened.
					if (!jsonObject.getBoolean("successful")) {
						Tools.TokenIsValid(RegisterSuccessActivity.this, jsonObject);
						return;
					}
					JSONObject d = jsonObject.getJSONObject("data");
					User userInfo = User.fromProfile(d);
					Intent intent = new Intent(RegisterSuccessActivity.this, MyInforActivity.class);
					intent.putExtra("userinfo", userInfo);
					// Tells MyInforActivity which screen opened it.
					intent.putExtra("location", "RegisterSuccessActivity");
					startActivityForResult(intent, 1);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 is handled; null data is replaced with an empty Intent so the caller
		// always receives a non-null one.
		if (requestCode == 1) {
			// 个人资料页返回的内容交给注册页、登录页和首页
			setResult(RESULT_OK, data == null ? new Intent() : data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The back key also reports RESULT_OK, with an empty Intent.
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
