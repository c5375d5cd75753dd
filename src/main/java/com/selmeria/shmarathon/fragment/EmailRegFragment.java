/*
 * Runs an email sign-up form. The user enters an email, requests a six-character code, enters a
 * password, ticks the agreement box and submits. Pressing the code button checks the email, starts
 * a 60-second countdown and asks the server whether the email is unique. Only a unique email leads
 * to the code-generation request, and any failure stops the countdown. Submit checks every field
 * locally and then posts the form. On success it stores the returned token and opens the success
 * screen for a result. A RESULT_OK from that screen finishes the host activity. The callbacks
 * share the input views, the countdown timer and the agreement flag.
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
import com.selmeria.shmarathon.util.SecurityUtils;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailRegFragment extends Fragment {
	/**
	 * Each click handler refills these fields from the inputs. The request methods read the
	 * EditTexts again when they build their parameters.
	 */
	protected String emailReg;
	protected String gencode;
	protected String password;
	/**
	 * One countdown timer, created in onCreateView, drives the code button for the whole request
	 * chain. Every failure path and a successful submit cancel it.
	 */
	private TimeCount time;
	private EditText emailReg_ed;
	private EditText password_ed;
	private EditText em_gencode;
	private ImageView btn_clear_email;
	private ImageView btn_clear_password;
	private ImageView iv_check;
	private TextView tx_xy;
	private Button bt_evcode;
	private Button bt_esubmit;
	/**
	 * Holds the agreement checkbox state. It starts false, matching the unclickable submit button
	 * set at the end of onCreateView.
	 */
	private boolean mIndex = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.emailreg_fragment, null);
		emailReg_ed = (EditText) v.findViewById(R.id.emailReg_ed);
		password_ed = (EditText) v.findViewById(R.id.password_ed);
		em_gencode = (EditText) v.findViewById(R.id.em_gencode);
		bt_evcode = (Button) v.findViewById(R.id.bt_evcode);
		bt_esubmit = (Button) v.findViewById(R.id.bt_esubmit);
		iv_check = (ImageView) v.findViewById(R.id.iv_check);
		btn_clear_email = (ImageView) v.findViewById(R.id.clear_email);
		btn_clear_password = (ImageView) v.findViewById(R.id.clear_password);
		btn_clear_email.setVisibility(View.INVISIBLE);
		btn_clear_password.setVisibility(View.INVISIBLE);
		// 60000 ms total with 1000 ms ticks. The code button therefore stays locked for about a
		// minute unless a failure callback cancels the timer first.
		time = new TimeCount(60000, 1000);
		tx_xy = (TextView) v.findViewById(R.id.tx_xy);
		tx_xy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						WebViewActivity.class);

				// Opens the agreement page from the app's bundled assets in the in-app web view,
				// with sharing turned off.
				intent.putExtra("Url", "file:///android_asset/html/registration.html");

				intent.putExtra("Titlebar", getResources().getString(R.string.title_xy));

				intent.putExtra("Share", false);

				startActivity(intent);
			}
		});

		emailReg_ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				// Shows the clear icon only while the field holds text. The isShown check skips
				// setting VISIBLE when the icon is already on screen.
				if (emailReg_ed.getText().toString().equals("")) {
					btn_clear_email.setVisibility(View.INVISIBLE);
				} else if (!btn_clear_email.isShown()) {
					btn_clear_email.setVisibility(View.VISIBLE);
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

		password_ed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

				if (password_ed.getText().toString().equals("")) {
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

		btn_clear_email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires onTextChanged, which hides the icon. Hiding it here
				// as well keeps the state right whatever order the calls run in.
				emailReg_ed.setText("");
				btn_clear_email.setVisibility(View.INVISIBLE);
			}
		});

		btn_clear_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				password_ed.setText("");
				btn_clear_password.setVisibility(View.INVISIBLE);
			}
		});

		iv_check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the flag. It also switches the submit button between clickable
				// and unclickable and swaps both backgrounds, so the form can be sent only while
				// the box is ticked.
				if (!mIndex) {
					bt_esubmit.setClickable(true);
					bt_esubmit.setBackgroundResource(R.drawable.shape);
					iv_check.setBackgroundResource(R.drawable.checkboxtrue);
					mIndex = true;
				} else {
					bt_esubmit.setClickable(false);
					bt_esubmit.setBackgroundResource(R.drawable.shape3);
					iv_check.setBackgroundResource(R.drawable.checkboxfalse);
					mIndex = false;

				}
			}
		});

		bt_evcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emailReg = emailReg_ed.getText().toString();
				if (emailReg.equals("") || emailReg.equals(null)) {
					Toast.makeText(getActivity(),
							"请正确填入邮箱!", Toast.LENGTH_SHORT)
							.show();
				} else {
					boolean isEmail = Tools.isEmail(emailReg_ed.getText()
							.toString());
					if (isEmail) {
						// The timer starts before the request is sent. Its first tick locks the
						// button, which stops repeat requests while the check and code calls run.
						time.start();
						AsyncCheckUniqueData();
					} else {
						Toast.makeText(getActivity(), "请填写正确的邮箱",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		bt_esubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure, each showing its own
				// toast. The order is: email present, email format, code present and exactly 6
				// characters long, password 8 to 16 characters, then the SecurityUtils rules. For
				// example, a 7-character password stops at the "少于8" message.
				gencode = em_gencode.getText().toString();
				emailReg = emailReg_ed.getText().toString();
				password = password_ed.getText().toString();
				if ("".equals(emailReg) || emailReg == null) {
					Toast.makeText(getActivity(),
							"邮箱不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (!Tools.isEmail(emailReg)) {
					Toast.makeText(getActivity(),
							"请填写正确的邮箱", Toast.LENGTH_SHORT).show();
					return;
				}

				if ("".equals(gencode) || gencode == null) {
					Toast.makeText(getActivity(), "验证码不得为空",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (gencode.length() != 6) {
						Toast.makeText(getActivity(), "请输入正确验证码",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if ("".equals(password) || password == null) {
					Toast.makeText(getActivity(), "新密码不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (password.length() < 8) {
						Toast.makeText(getActivity(), "密码长度不得少于8",
								Toast.LENGTH_SHORT).show();
						return;
					} else if (password.length() > 16) {
						Toast.makeText(getActivity(),
								"密码长度不得多于16", Toast.LENGTH_SHORT).show();
						return;
					} else if (SecurityUtils.checkPassword(password)) {
						if (SecurityUtils.isKeyBoardContinuousChar(password)) {
							Toast.makeText(getActivity(),
									"密码必须包含数字、字母、特殊符号中的两种字符,不连续3个字符及以上",
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							AsyncSubmit();
						}

					} else {
						Toast.makeText(getActivity(),
								"密码必须包含数字、字母、特殊符号中的两种字符,不连续3个字符及以上",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		});
		// 设置监听会使按钮可点，勾选协议前不可提交
		bt_esubmit.setClickable(false);
		return v;
	}

	/**
	 * Ties the countdown to bt_evcode. Every tick locks the button and shows the seconds left.
	 * When the countdown finishes, the button is unlocked with the retry label, the same state the
	 * failure callbacks restore by hand.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			bt_evcode.setText("重新验证");
			bt_evcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			bt_evcode.setClickable(false);
			// Integer division drops the fraction, so 59500 ms left shows as "59秒".
			bt_evcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Sends a signed GET asking whether the email is already registered. On success it chains
	 * straight into AsyncGENERATECODE. Every failure path cancels the countdown and unlocks the
	 * code button.
	 */
	private void AsyncCheckUniqueData() {
		String url = Constants.SERVER_URL + "?method=shm.member.registration.checkUniqueData"
				+ "&os_type=android"
				+ "&os_version="
				+ android.os.Build.VERSION.RELEASE
				+ "&app_version="
				+ Tools.getVersion(getActivity())
				+ "&app_language=zh"
				+ "&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("dataValue", emailReg_ed.getText().toString());
		params.put("dataType", "email");

		// The signed string is the query after '?', then '&', then the encoded params. For
		// example, "method=...&channel=android" becomes "method=...&channel=android&" plus the
		// params text. It is sent as the Authorization header.
		int i = url.indexOf("?");
		String string = url.substring((i + 1)) + "&" + params.toString();

		// Authorization
		client.addHeader("Authorization", Tools.CreateSign(string));
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable error) {
				// The response can arrive after the fragment has left its activity. getActivity()
				// and getResources() need an attached fragment, so the callback returns early.
				if (!isAdded()) {
					return;
				}
				if (time != null) {
					time.cancel();
					bt_evcode.setText("重新验证");
					bt_evcode.setClickable(true);
				}
				Toast.makeText(getActivity(),
						getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(response, "UTF-8");
					Log.d("response", str);
					JSONObject json = new JSONObject(str);
					// getBoolean throws JSONException when the key is missing. That path only
					// resets the button and shows no toast.
					Boolean successful = json.getBoolean("successful");
					if (successful) {
						// A code is requested only after the server confirms the email is unused.
						AsyncGENERATECODE();
					} else {
						if (time != null) {
							time.cancel();
							bt_evcode.setText("重新验证");
							bt_evcode.setClickable(true);
						}
						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_evcode.setText("重新验证");
						bt_evcode.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_evcode.setText("重新验证");
						bt_evcode.setClickable(true);
					}
				}
			}
		});
	}

	/**
	 * Asks the server to send the registration code by email, signed the same way as the
	 * uniqueness check. On success the countdown keeps running, so the user waits out the rest of
	 * the minute before asking again.
	 */
	private void AsyncGENERATECODE() {
		String url = Constants.SERVER_URL + "?method=shm.member.registration.generateCode"
				+ "&os_type=android"
				+ "&os_version="
				+ android.os.Build.VERSION.RELEASE
				+ "&app_version="
				+ Tools.getVersion(getActivity())
				+ "&app_language=zh"
				+ "&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("email", emailReg_ed.getText().toString());
		params.put("byMobile", false);

		int i = url.indexOf("?");
		String string = url.substring((i + 1)) + "&" + params.toString();

		// Authorization
		client.addHeader("Authorization", Tools.CreateSign(string));
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable error) {
				if (!isAdded()) {
					return;
				}
				if (time != null) {
					time.cancel();
					bt_evcode.setText("重新验证");
					bt_evcode.setClickable(true);
				}
				Toast.makeText(getActivity(),
						getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(response, "UTF-8");
					Log.d("response", str);
					JSONObject json = new JSONObject(str);
					// A false result cancels the countdown and shows the server's errorDesc. A
					// body that cannot be parsed only resets the button.
					Boolean successful = json.getBoolean("successful");
					if (successful) {
						json.getString("msg");
						Toast.makeText(getActivity(), "激活码发送成功",
								Toast.LENGTH_SHORT).show();
					} else {
						if (time != null) {
							time.cancel();
							bt_evcode.setText("重新验证");
							bt_evcode.setClickable(true);
						}
						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_evcode.setText("重新验证");
						bt_evcode.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (time != null) {
						time.cancel();
						bt_evcode.setText("重新验证");
						bt_evcode.setClickable(true);
					}
				}
			}
		});
	}

	/**
	 * Shows a progress dialog and posts the form. Both callbacks dismiss the dialog before
	 * checking isAdded, so it closes even if the fragment has been detached.
	 */
	private void AsyncSubmit() {
		Tools.showProgress(getActivity(), "正在注册，请稍候...");
		String url = Constants.SERVER_URL + "?method=shm.member.registration.submit"
				+ "&os_type=android"
				+ "&os_version="
				+ android.os.Build.VERSION.RELEASE
				+ "&app_version="
				+ Tools.getVersion(getActivity())
				+ "&app_language=zh"
				+ "&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("registrationCode", em_gencode.getText().toString());
		params.put("byMobile", "false");
		// The password parameter is the md5 of the typed password with a fixed suffix appended, so
		// the raw password is never put into the params.
		params.put("password",
				Tools.md5(password_ed.getText().toString() + "!@#$"));
		params.put("email", emailReg_ed.getText().toString());

		int i = url.indexOf("?");
		String string = url.substring((i + 1)) + "&" + params.toString();

		// Authorization
		client.addHeader("Authorization", Tools.CreateSign(string));
		client.post(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] response, Throwable error) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				Toast.makeText(getActivity(),
						getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				String str;
				try {
					str = new String(response, "UTF-8");
					JSONObject json = new JSONObject(str);
					Boolean successful = json.getBoolean("successful");
					if (successful) {
						// On success the countdown is cancelled so the code button is usable again
						// if the user comes back to this form.
						if (time != null) {
							time.cancel();
							bt_evcode.setText("重新验证");
							bt_evcode.setClickable(true);
						}
						String token = json.getString("token");
						Toast.makeText(getActivity(), "注册成功",
								Toast.LENGTH_SHORT).show();
						// The token is saved under the application context before the success
						// screen starts, so it is in place whatever that screen does.
						Tools.setToken(getActivity().getApplicationContext(),
								token);
						Intent intent = new Intent(getActivity(),
								RegisterSuccessActivity.class);
						intent.putExtra("dataValue", emailReg_ed.getText()
								.toString());
						intent.putExtra("dataType", "email");
						// Request code 1 is the value onActivityResult matches.
						startActivityForResult(intent, 1);
					} else {
						String errorDesc = json.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc,
								Toast.LENGTH_SHORT).show();
					}
				} catch (UnsupportedEncodingException e) {
					// Parse errors here only print the stack trace. The dialog is already gone and
					// the user sees no toast.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// Only RESULT_OK is passed on, with its data, to the host activity, which then
				// finishes. Any other result leaves the user on this form.
				if (resultCode == getActivity().RESULT_OK) {
					getActivity().setResult(getActivity().RESULT_OK, data);
					getActivity().finish();
				}
				break;
		}
	}
}
