/*
 * Drives a phone-number registration screen: it wires up the inflated layout's inputs, lets the
 * user request a verification code, and submits the registration once the agreement checkbox is
 * ticked. Requesting a code chains two server calls: a uniqueness check for the number and then,
 * only if that succeeds, a generate-code call. Meanwhile a 60-second TimeCount disables the code
 * button, and every failure path cancels it and re-enables the button. Submission checks the
 * phone, code and password locally, posts them, stores the returned token and opens the success
 * screen with request code 1; a RESULT_OK from that screen finishes the host activity.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.RegisterSuccessActivity;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册
 * 
 */
public class PhoneRegFragment extends Fragment {

	private Button bt_submit, bt_vcode;

	private EditText phoneReg_ed, gencode;

	/**
	 * Filled only when submit is pressed; the network methods read the EditTexts again instead of
	 * these fields.
	 */
	protected String phoneReg, password, gencodeString;

	private TextView phonepwd_ed, tx_xy;

	private ImageView btn_clear_phone, btn_clear_password, iv_check;

	/**
	 * Shared by both code requests and the submit callback, which cancel it and reset bt_vcode
	 * whenever the code flow ends early or registration succeeds.
	 */
	private TimeCount time = null;

	/**
	 * Tracks whether the agreement checkbox is ticked; it starts false, matching the non-clickable
	 * submit button set at the end of onCreateView.
	 */
	private boolean mIndex = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.phonereg_fragment,
				null);
		phoneReg_ed = (EditText) view.findViewById(R.id.phoneReg_ed);
		bt_vcode = (Button) view.findViewById(R.id.bt_vcode);
		bt_submit = (Button) view.findViewById(R.id.bt_submit);
		gencode = (EditText) view.findViewById(R.id.gencode);
		phonepwd_ed = (TextView) view.findViewById(R.id.phonepwd_ed);
		btn_clear_phone = (ImageView) view.findViewById(R.id.clear_phone);
		btn_clear_password = (ImageView) view.findViewById(R.id.clear_password);
		iv_check = (ImageView) view.findViewById(R.id.iv_check);
		tx_xy = (TextView) view.findViewById(R.id.tx_xy);

		// Opens the bundled agreement page in WebViewActivity with sharing turned off.
		tx_xy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("Url", "file:///android_asset/html/registration.html");
				intent.putExtra("Titlebar", getResources().getString(R.string.title_xy));
				intent.putExtra("Share", false);
				startActivity(intent);
			}
		});

		// 60000 ms total with 1000 ms ticks, so the code button counts down for about one minute
		// after each request.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		// 默认删除按钮隐藏
		btn_clear_phone.setVisibility(View.INVISIBLE);
		btn_clear_password.setVisibility(View.INVISIBLE);
		iv_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the state: ticking makes submit clickable and swaps in the active
				// background, and unticking reverses both.
				if (!mIndex) {
					bt_submit.setClickable(true);
					bt_submit.setBackgroundResource(R.drawable.shape);
					iv_check.setBackgroundResource(R.drawable.checkboxtrue);
					mIndex = true;
				} else {
					bt_submit.setClickable(false);
					bt_submit.setBackgroundResource(R.drawable.shape3);
					iv_check.setBackgroundResource(R.drawable.checkboxfalse);
					mIndex = false;
				}
			}
		});
		// 给手机号输入框添加监听器
		phoneReg_ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Hides the clear icon once the phone field is empty and shows it again on the
				// first character typed; the isShown check skips redundant visibility calls.
				if (phoneReg_ed.getText().toString().equals("")) {
					btn_clear_phone.setVisibility(View.INVISIBLE);
				} else if (!btn_clear_phone.isShown()) {
					btn_clear_phone.setVisibility(View.VISIBLE);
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
		// 给密码输入框添加监听器
		phonepwd_ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Applies the same show and hide rule for the password field's clear icon.
				if (phonepwd_ed.getText().toString().equals("")) {
					btn_clear_password.setVisibility(View.INVISIBLE);
				} else if (!btn_clear_password.isShown()) {
					btn_clear_password.setVisibility(View.VISIBLE);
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
		// 给删除按钮添加监听器
		btn_clear_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher above, which hides the icon too; the
				// explicit hide keeps the result independent of that.
				phoneReg_ed.setText("");
				btn_clear_phone.setVisibility(View.INVISIBLE);
			}
		});
		btn_clear_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phonepwd_ed.setText("");
				btn_clear_password.setVisibility(View.INVISIBLE);
			}
		});
		bt_vcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a blank or whitespace-only number is refused here; the format check with
				// Tools.isMobileNO happens only on submit.
				if (!phoneReg_ed.getText().toString().trim().equals("")) {
					// The countdown starts before the request so the button is locked at once; the
					// response handlers cancel it if the flow fails.
					time.start();
					AsyncCheckUniqueData();
				} else {
					Toast.makeText(getActivity(), "请填写正确的手机号", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		bt_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read fresh on each press so the checks below see the current input.
				gencodeString = gencode.getText().toString();
				phoneReg = phoneReg_ed.getText().toString();
				password = phonepwd_ed.getText().toString();

				// 依次校验手机号、验证码和密码
				if (!"".equals(phoneReg) && phoneReg != null) {
					// Checks run in order: phone, code, password. Only the first failure is
					// reported, so each press shows at most one toast.
					if (!Tools.isMobileNO(phoneReg)) {
						Toast.makeText(getActivity(), "请填写正确的手机号",
								Toast.LENGTH_SHORT).show();
					} else {
						if (!"".equals(gencodeString) && gencodeString != null) {
							// The code must be exactly 6 characters; for example, "12345" or
							// "1234567" are rejected, while "123456" passes to the password check.
							if (gencodeString.length() != 6) {
								Toast.makeText(getActivity(), "请输入正确验证码",
										Toast.LENGTH_SHORT).show();
							} else {
								if (!"".equals(password) && password != null) {
									// The accepted length is 6 to 16 inclusive: 5 characters gets
									// the too-short toast, 16 passes, and 17 gets the too-long
									// toast.
									if (password.length() < 6) {
										Toast.makeText(getActivity(), "密码长度不得少于6",
												Toast.LENGTH_SHORT).show();
									} else if (password.length() > 16) {
										Toast.makeText(getActivity(), "密码长度不得多于16",
												Toast.LENGTH_SHORT).show();
									} else {
										AsyncSubmit();
									}
								} else {
									Toast.makeText(getActivity(), "密码不能为空",
											Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							Toast.makeText(getActivity(), "验证码不得为空",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(getActivity(), "手机号不能为空",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// 设置监听会使按钮可点，勾选协议前不可提交
		bt_submit.setClickable(false);
		// Submit stays disabled until the checkbox is ticked, because setOnClickListener above had
		// made the button clickable.
		return view;
	}

	/**
	 * 检查手机号是否已被注册，可用时请求发送验证码
	 */
	private void AsyncCheckUniqueData() {
		String url = Constants.SERVER_URL + "?method="
				+ "shm.member.registration.checkUniqueData"
				+ "&os_type=android&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=zh&channel=android";

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		
		// The signed string is everything after "?" in the URL, followed by "&" and the parameters
		// as RequestParams renders them, so the header covers the same values that are sent.
		String query = url.substring(url.indexOf("?") + 1);
		params.put("dataValue", phoneReg_ed.getText().toString());
		params.put("dataType", "mobile");

		query += ("&" + params.toString());
		client.addHeader("Authorization", Tools.CreateSign(query));

		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The response may arrive after the fragment is detached, when getActivity() is
				// null and getResources() would throw, so the handler does nothing then.
				if (!isAdded()) {
					return;
				}
				// Any failure stops the countdown early and offers a retry, rather than leaving
				// the button locked for the rest of the minute.
				if (time != null) {
					time.cancel();
					bt_vcode.setText("重新验证");
					bt_vcode.setClickable(true);
				}

				String string = getResources().getString(R.string.failure_desc);
				Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(responseBody, "UTF-8");
					Log.d("response", str);

					JSONObject json = new JSONObject(str);
					// getBoolean throws JSONException if "successful" is missing, and that path
					// resets the timer in the catch below.
					boolean success = json.getBoolean("successful");
					if (success) {
						// A code is requested only after the server accepts the number, so the
						// second call runs inside this callback.
						AsyncGENERATECODE();
					} else {
						if (time != null) {
							time.cancel();
							bt_vcode.setText("重新验证");
							bt_vcode.setClickable(true);
						}

						// On refusal, such as an already-registered number, the server's own
						// errorDesc text is shown to the user.
						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_vcode.setText("重新验证");
						bt_vcode.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_vcode.setText("重新验证");
						bt_vcode.setClickable(true);
					}
				}
			}
		});
	}

	/**
	 * 请求向手机号发送注册验证码
	 */
	private void AsyncGENERATECODE() {
		String url = Constants.SERVER_URL + "?method="
				+ "shm.member.registration.generateCode"
				+ "&os_type=android&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=zh&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String query = url.substring(url.indexOf("?") + 1);
		params.put("mobile", phoneReg_ed.getText().toString());
		// byMobile marks the code as going to the phone number; the submit request sends the same
		// flag.
		params.put("byMobile", "true");

		query += ("&" + params.toString());
		client.addHeader("Authorization", Tools.CreateSign(query));
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if (!isAdded()) {
					return;
				}
				if (time != null) {
					time.cancel();
					bt_vcode.setText("重新验证");
					bt_vcode.setClickable(true);
				}

				String string = getResources().getString(R.string.failure_desc);
				Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(responseBody, "UTF-8");
					Log.d("response", str);

					JSONObject json = new JSONObject(str);
					boolean success = json.getBoolean("successful");
					// On success the countdown keeps running, so the user cannot request another
					// code until onFinish re-enables the button.
					if (success) {
						String msg = json.getString("msg");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					} else {
						if (time != null) {
							time.cancel();
							bt_vcode.setText("重新验证");
							bt_vcode.setClickable(true);
						}

						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_vcode.setText("重新验证");
						bt_vcode.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_vcode.setText("重新验证");
						bt_vcode.setClickable(true);
					}
				}
			}
		});
	}
	

	/**
	 * 提交手机号注册，成功后保存 token 并跳转注册成功页
	 */
	private void AsyncSubmit() {
		// The progress dialog is dismissed in both callbacks before the isAdded check, so it
		// closes even if the fragment has left.
		Tools.showProgress(getActivity(), "正在注册，请稍候...");
		String url = Constants.SERVER_URL + "?method="
				+ "shm.member.registration.submit"
				+ "&os_type=android&os_version=" + Build.VERSION.RELEASE
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=zh&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String query = url.substring(url.indexOf("?") + 1);
		params.put("registrationCode", gencode.getText().toString());
		params.put("byMobile", "true");
		params.put("mobile", phoneReg_ed.getText().toString());
		// The plain password is never sent; the request carries Tools.md5 of the password with a
		// fixed suffix added.
		params.put("password", Tools.md5(phonepwd_ed.getText().toString() + "!@#$"));		

		query += ("&" + params.toString());
		client.addHeader("Authorization", Tools.CreateSign(query));

		// Submission uses POST, while the two code requests use GET.
		client.post(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				String string = getResources().getString(R.string.failure_desc);
				Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(responseBody, "UTF-8");

					JSONObject json = new JSONObject(str);
					boolean success = json.getBoolean("successful");
					if (success) {
						// Registration succeeded, so the countdown stops and the code button is
						// reset.
						if (time != null) {
							time.cancel();
							bt_vcode.setText("重新验证");
							bt_vcode.setClickable(true);
						}
						
						String msg = json.getString("msg");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
								.show();
						
						// The token is saved through the application context before the next
						// screen opens.
						String token = json.getString("token");
						Tools.setToken(getActivity().getApplicationContext(), token);
						Intent mIntent = new Intent(getActivity(), RegisterSuccessActivity.class);
						mIntent.putExtra("dataValue", phoneReg_ed.getText().toString());
						mIntent.putExtra("dataType", "mobile");
						// Request code 1 is the one that onActivityResult checks for.
						startActivityForResult(mIntent, 1);						
					} else {

						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Inner class, so it can update bt_vcode directly; the fragment uses a single instance, and
	 * start() restarts it.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends the button becomes a retry button again.
			bt_vcode.setText("重新验证");
			bt_vcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt_vcode.setClickable(false);
			// Integer division truncates the seconds: 59999 ms left shows "59秒", and the last
			// ticks before onFinish can show "0秒".
			bt_vcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reacts only to the success screen started with request code 1; other codes and non-OK
		// results leave the activity open.
		if (requestCode ==  1) {
			if (resultCode == getActivity().RESULT_OK) {
				// Forwards the success screen's result data to whatever started the host activity,
				// then closes registration.
				getActivity().setResult(getActivity().RESULT_OK, data);				
				getActivity().finish();
			}
		}

	}
}
