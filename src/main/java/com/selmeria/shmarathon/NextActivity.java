/*
 * Binds a new mobile number or email address for a logged-in member in two steps: it requests a
 * verification code for the entered target, then submits that code to bind it. The int extra
 * "code" picks the target, with 1 or 3 for mobile and 2 or 4 for email, and sets the field hint,
 * the parameter name type and the istype flag. Both requests read the stored token, open
 * LoginActivity if it is empty, build a method URL with device query parameters, and sign that
 * query plus the request parameters with Tools.CreateSign. A 60-second TimeCount locks the code
 * button; it is cancelled and the button re-enabled when a code request fails or binding succeeds.
 * On success the bound value goes back to the caller as "binding" with RESULT_OK.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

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

public class NextActivity extends SwipeBackActivity {

	private Button bt_next_esubmit;// 绑定提交
	private Button bt_nextcode;// 获取验证码按钮
	private EditText ed_code;// 验证码
	private EditText ed_next;// 绑定的手机号码/邮箱地址
	private ImageView btn_next_back;
	/**
	 * True for a mobile number and false for an email. The same value is sent as the byMobile
	 * parameter when a code is requested.
	 */
	private boolean istype;// 判断是邮箱还是手机

	private String type;// 邮箱还是手机的标识
	private String memberVerificationToken;// 安全验证
	private TimeCount time;
	private String url;// 拼接请求的网址
	private String token;
	private int code;// 上个界面传过来的标识

	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.next_activity);
		ed_code = (EditText) this.findViewById(R.id.ed_code);
		bt_next_esubmit = (Button) this.findViewById(R.id.bt_next_esubmit);
		bt_nextcode = (Button) this.findViewById(R.id.bt_nextcode);
		btn_next_back = (ImageView) this.findViewById(R.id.btn_next_back);
		ed_next = (EditText) this.findViewById(R.id.ed_next_new);
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		// Counts down 60000 ms in 1000 ms ticks; only start and cancel are used, and each start
		// restarts it from the full minute.
		time = new TimeCount(60000, 1000);
		memberVerificationToken = getIntent().getStringExtra(
				"memberVerificationToken");
		// Defaults to 0 when the extra is absent. For any value other than 1 to 4, type stays null
		// and istype stays false, so input is checked as an email.
		code = getIntent().getIntExtra("code", 0);

		// 改变提示语
		if (code == 1 || code == 3) {
			ed_next.setHint("请输入要绑定的手机号码");
			type = "mobile";
			istype = true;
		} else if (code == 2 || code == 4) {
			ed_next.setHint("请输入要绑定的邮箱地址");
			type = "email";
			istype = false;
		}

		bt_nextcode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 判断输入数据的正确性以及发送验证码的请求
				if (!istype) {
					if (!Tools.isEmail(ed_next.getText().toString())) {
						Toast.makeText(NextActivity.this, "请填写正确的邮箱",
								Toast.LENGTH_SHORT).show();
					} else {

						// The countdown starts before the request is sent, so the button is locked
						// at once; the failure paths cancel it and restore the button.
						time.start();
						AsyncGenerateCode();
					}

				} else {
					if (!Tools.isMobileNO(ed_next.getText().toString())) {
						Toast.makeText(NextActivity.this, "请填写正确的手机号",
								Toast.LENGTH_SHORT).show();
					} else {

						time.start();
						AsyncGenerateCode();
					}

				}
			}
		});

		bt_next_esubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 判断输入数据的正确性以及再请求之前的数据处理
				if (!istype) {
					// Submitting only checks that both fields are non-empty; the mobile or email
					// format is checked only when a code is requested.
					if ("".equals(ed_code.getText().toString())) {
						Toast.makeText(NextActivity.this, "验证码不能为空",
								Toast.LENGTH_SHORT).show();
					} else if ("".equals(ed_next.getText().toString())) {
						Toast.makeText(NextActivity.this, "绑定邮箱不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						AsyncBindingVerify();
					}
				} else {
					if ("".equals(ed_code.getText().toString())) {
						Toast.makeText(NextActivity.this, "验证码不能为空",
								Toast.LENGTH_SHORT).show();
					} else if ("".equals(ed_next.getText().toString())) {
						Toast.makeText(NextActivity.this, "绑定手机号码不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						AsyncBindingVerify();
					}
				}

			}
		});

		btn_next_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});

	}

	private void AsyncGenerateCode() {
		token = Tools.getToken(getApplicationContext());
		// An empty token means no login, so the login screen is opened with request code 1 and the
		// countdown stopped.
		if ("".equals(token)) {
			Toast.makeText(NextActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(NextActivity.this, LoginActivity.class);
			startActivityForResult(intent, 1);
			time.cancel();

		} else {

			String requestUrl = Constants.SERVER_URL + "?method=shm.member.profile.binding.new.generateCode"
					+ "&os_type=android" + "&os_version="
					+ Tools.getOSVersion() + "&app_version="
					+ Tools.getVersion(this) + "&app_language=zh"
					+ "&channel=android" + "&token=" + token;

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// The target is sent under the key held in type, "mobile" or "email", next to the
			// byMobile flag and the token handed over from the previous screen.
			params.put("byMobile", istype);
			params.put(type, ed_next.getText().toString());
			params.put("memberVerificationToken", memberVerificationToken);

			// The signed string is the query after '?' joined with '&' to the encoded params, so
			// the signature covers every field the GET request carries.
			String getUrl = requestUrl.substring(requestUrl.indexOf("?") + 1) + "&"
					+ params.toString();
			client.addHeader("Authorization", Tools.CreateSign(getUrl));
			client.get(NextActivity.this, requestUrl,
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String str = new String(responseBody, "UTF-8");
								Log.d("response", str);
								JSONObject jsonobj = new JSONObject(str);
								Boolean successful = jsonobj
										.getBoolean("successful");
								if (successful) {
									Toast.makeText(NextActivity.this, "验证码已发送",
											Toast.LENGTH_SHORT).show();

								} else {

									// After an error response, the countdown is stopped and the
									// button restored only when Tools.TokenIsValid returns true
									// for that response.
									if (Tools.TokenIsValid(NextActivity.this,
											jsonobj)) {
										if (time != null) {
											time.cancel();
											bt_nextcode.setText("重新验证");
											bt_nextcode.setClickable(true);
										}

									}

								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();

								// A body that cannot be decoded or parsed also stops the
								// countdown, so the user can ask for a new code.
								if (time != null) {
									time.cancel();
									bt_nextcode.setText("重新验证");
									bt_nextcode.setClickable(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (time != null) {
									time.cancel();
									bt_nextcode.setText("重新验证");
									bt_nextcode.setClickable(true);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Toast.makeText(
									NextActivity.this,
									getResources().getString(
											R.string.network_fail),
									Toast.LENGTH_SHORT).show();
							if (time != null) {
								time.cancel();
								bt_nextcode.setText("重新验证");
								bt_nextcode.setClickable(true);
							}
						}
					});
		}

	}

	private void AsyncBindingVerify() {

		token = Tools.getToken(getApplicationContext());
		if ("".equals(token)) {
			Toast.makeText(NextActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(NextActivity.this, LoginActivity.class);
			startActivityForResult(intent, 1); 

		} else {

			Tools.showProgress(NextActivity.this, "正在绑定，请稍候...");

			// The bind endpoint follows the same code values as the hint: bindMobile for 1 or 3
			// and bindEmail for 2 or 4.
			if (code == 1 || code == 3) {
				url = Constants.SERVER_URL + "?method=shm.member.profile.binding.bindMobile"
						+ "&os_type=android"
						+ "&os_version=" + Tools.getOSVersion()
						+ "&app_version=" + Tools.getVersion(this)
						+ "&app_language=zh" + "&channel=android" + "&token="
						+ token;

			} else if (code == 2 || code == 4) {

				url = Constants.SERVER_URL + "?method=shm.member.profile.binding.bindEmail"
						+ "&os_type=android"
						+ "&os_version=" + Tools.getOSVersion()
						+ "&app_version=" + Tools.getVersion(this)
						+ "&app_language=zh" + "&channel=android" + "&token="
						+ token;

			}

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// The verification code and the target are signed the same way as in
			// AsyncGenerateCode.
			params.put("verificationCode", ed_code.getText().toString());
			params.put(type, ed_next.getText().toString());

			// 生成请求签名
			String getUrl = url; 
			getUrl = getUrl.substring(getUrl.indexOf("?") + 1) + "&"
					+ params.toString();
			client.addHeader("Authorization", Tools.CreateSign(getUrl));

			client.get(NextActivity.this, url, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							// The progress dialog is closed before parsing, so it closes on every
							// path through onSuccess.
							Tools.cancelProgress();

							try {
								String str = new String(responseBody, "UTF-8");
								Log.d("response", str);
								JSONObject jsonobj = new JSONObject(str);
								Boolean successful = jsonobj
										.getBoolean("successful");
								if (successful) {
									// The countdown is stopped and the button restored before the
									// screen finishes.
									if (time != null) {
										time.cancel();
										bt_nextcode.setText("重新验证");
										bt_nextcode.setClickable(true);
									}

									Toast.makeText(NextActivity.this, "绑定成功!",
											Toast.LENGTH_SHORT).show();

									// The caller gets the value that was just bound under the
									// "binding" extra.
									Intent intent = new Intent();
									intent.putExtra("binding", ed_next
											.getText().toString());
									NextActivity.this.setResult(RESULT_OK,
											intent);
									scrollToFinishActivity();

								} else {

									// Only the token check runs here; its return value is not used
									// and the screen stays open.
									Tools.TokenIsValid(NextActivity.this,
											jsonobj);

								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
								// A JSON error shows the network-failure message, while an
								// encoding error shows nothing.
								Toast.makeText(NextActivity.this, getResources().getString(R.string.network_fail),
										Toast.LENGTH_SHORT).show();
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							Tools.cancelProgress();
							Toast.makeText(
									NextActivity.this,
									getResources().getString(
											R.string.network_fail),
									Toast.LENGTH_SHORT).show();

						}
					});
		}

	}

	/**
	 * An inner class, so its callbacks can change bt_nextcode on the enclosing activity directly.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Re-enables the button when the full minute has passed without a cancel.
			bt_nextcode.setText("重新验证");
			bt_nextcode.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The button is set unclickable again on each tick, so it stays locked for the whole
			// countdown.
			bt_nextcode.setClickable(false);
			// Whole seconds left, rounded down: 45500 ms shows "45秒".
			bt_nextcode.setText((millisUntilFinished / 1000) + "秒");
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves through the swipe-back exit, as the back button does.
		scrollToFinishActivity();

	}

}
