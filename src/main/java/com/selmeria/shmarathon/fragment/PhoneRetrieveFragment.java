/*
 * Lets a user reset a password by phone. One button asks the server to send a reset code to the
 * entered number and starts a 60-second countdown that locks that button. A second button checks
 * the code and new password, then posts them. Both requests build a query string from the server
 * URL and client details, sign it together with the parameters, and send the signature in an
 * Authorization header. The click listeners fill the phone, code and password fields, and the
 * request methods then read them. A failure or rejection cancels the countdown and re-enables the
 * code button.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.SecurityUtils;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneRetrieveFragment extends Fragment {

	private EditText phoneget_ed;
	private EditText phonepassget_ed;
	private EditText pCountersign_ed;
	protected String phoneget;
	protected String phonepassget;
	private Button bt_pgetevcode;
	private EditText phoneget_gencode;
	private Button phone_getsubmit;
	/**
	 * One timer serves every code request; pressing the button again restarts the same instance.
	 */
	private TimeCount time;
	protected String gencode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.phoneretrieve_fragment,
				null);
		phoneget_ed = (EditText) view.findViewById(R.id.phoneget_ed);
		phonepassget_ed = (EditText) view
				.findViewById(R.id.phonepassget_ed);
		pCountersign_ed = (EditText) view.findViewById(R.id.pCountersign_ed);
		phoneget_gencode = (EditText) view
				.findViewById(R.id.phoneget_gencode);
		bt_pgetevcode = (Button) view.findViewById(R.id.bt_pgetevcode);
		phone_getsubmit = (Button) view.findViewById(R.id.phone_getsubmit);
		/* 定时器 */
		time = new TimeCount(60000, 1000);
		bt_pgetevcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneget = phoneget_ed.getText().toString();
				// Trimming makes a number made only of spaces count as empty, so no request is
				// sent and the timer is not started.
				if (("").equals(phoneget.trim())||
						phoneget.trim().equals(null)) {
					Toast.makeText(getActivity(), "手机不能为空!", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The timer starts before the request, so the button is locked while waiting.
					// The failure paths cancel it again.
					time.start();
					AsyncGenerateCode();
				}

			}
		});
		phone_getsubmit.setOnClickListener(new View.OnClickListener() {
			// Holds the confirmation text typed in the second password box, kept on this listener
			// rather than the fragment.
			String countersign;
			@Override
			public void onClick(View v) {
				gencode = phoneget_gencode.getText().toString();
				phoneget = phoneget_ed.getText().toString();
				phonepassget = phonepassget_ed.getText().toString();
				countersign = pCountersign_ed.getText().toString();
				// Fields are checked in order: phone, code, new password, confirmation. The first
				// empty one shows its own toast and stops. These checks do not trim, so spaces
				// alone pass.
				if (("").equals(phoneget) || phoneget == null) {
					Toast.makeText(getActivity(), "绑定的手机号不能为空!",
							Toast.LENGTH_SHORT).show();
				} else {
					if (("").equals(gencode) || gencode == null) {
						Toast.makeText(getActivity(), "验证码不能为空!",
								Toast.LENGTH_SHORT).show();
					} else {
						if (("").equals(phonepassget) || phonepassget == null) {
							Toast.makeText(getActivity(), "新密码不能为空!",
									Toast.LENGTH_SHORT).show();
						} else {
							if (("").equals(countersign) || countersign == null) {
								Toast.makeText(getActivity(), "确认密码不能为空!",
										Toast.LENGTH_SHORT).show();
							} else {
								// Accepted length is 8 to 16 inclusive, counted before trimming. A
								// 7-character or 17-character password is rejected here.
								if(phonepassget.length()>16){
									Toast.makeText(getActivity(), "密码不能多于十六位!",
											Toast.LENGTH_SHORT).show();
									return;
								}
								if(phonepassget.length()<8){
									Toast.makeText(getActivity(), "密码不能少于八位!",
											Toast.LENGTH_SHORT).show();
									return;
								}
								// The password must pass SecurityUtils.checkPassword and must not
								// be flagged by isKeyBoardContinuousChar. The toast gives the rule
								// shown to the user.
								if(!SecurityUtils.checkPassword(phonepassget)||SecurityUtils.isKeyBoardContinuousChar(phonepassget)){
									Toast.makeText(getActivity(), "密码至少为8位的字母、数字和特殊符号的组合,不连续3个字符及以上",
											Toast.LENGTH_SHORT).show();
									return;
								}
								// Both sides are trimmed for this comparison only, so "abc12345!"
								// and "abc12345! " count as equal.
								if(countersign.trim().equals(phonepassget.trim())){
									AsyncSubmitNewPassword();
								}else{
									Toast.makeText(getActivity(), "两次密码不相同",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
			}
		});
		return view;
	}

	private void AsyncGenerateCode() {
		// The method value selects the server operation. The other query fields describe the
		// client app and platform.
		String urlPath = Constants.SERVER_URL + "?"
				+ "method=shm.member.password.reset.generateCode&os_type="
				+ "android" + "&os_version=" + Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=" + "zh" + "&channel=" + "android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("mobile", phoneget);
		// This request sends byMobile as a boolean, while the submit request sends the string
		// "true".
		params.put("byMobile", true);

		// Sign the query string followed by the request parameters
		String temp = urlPath + "&" + params.toString();
		// The signed text is everything after the first "?": the query string, then "&" and the
		// parameters as RequestParams renders them. Any parameter added after this point would be
		// sent without being signed.
		String ClientSign4 = Tools.CreateSign((temp
				.substring(temp.indexOf("?") + 1)));
		client.addHeader("Authorization", ClientSign4);

		client.get(getActivity(), urlPath, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// The response can arrive after the fragment is detached. getActivity and
						// getResources would then be unusable, so the callback returns early.
						if (!isAdded()) {
							return;
						}
						 Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc),
						 Toast.LENGTH_SHORT).show();
						 // CountDownTimer does not call onFinish when cancelled, so this repeats
						 // its label and clickable reset to unlock the button at once.
						 if (time != null) {
								time.cancel();
								bt_pgetevcode.setText("重新验证");
								bt_pgetevcode.setClickable(true);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (!isAdded()) {
							return;
						}
						try {
							String response = new String(responseBody, "UTF-8");
							Log.d("response", response);
							JSONObject jsonObject = new JSONObject(response);
							// The reply must be JSON with a "successful" flag. A missing key
							// throws JSONException, which is only logged, and the countdown keeps
							// running.
							if (jsonObject.getBoolean("successful")) {
								String msg = jsonObject.getString("msg");
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							} else {
								if (time != null) {
									time.cancel();
									bt_pgetevcode.setText("重新验证");
									bt_pgetevcode.setClickable(true);
								}
								String errorDesc = jsonObject
										.getString("errorDesc");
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

	private void AsyncSubmitNewPassword() {
		// Both callbacks dismiss this progress indicator before the isAdded check, so it is
		// cleared even if the fragment has been detached.
		Tools.showProgress(getActivity(), "正在修改，请稍候...");
		String urlPath = Constants.SERVER_URL + "?"
				+ "method=shm.member.password.reset.submitNewPassword&os_type="
				+ "android" + "&os_version=" + Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=" + "zh" + "&channel=" + "android";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("mobile", phoneget);
		params.put("byMobile", "true");
		params.put("resetCode", gencode);
		// A fixed suffix is appended and the result is hashed with Tools.md5. Only that hash is
		// sent as newPassword.
		String md5 = phonepassget+"!@#$";
		params.put("newPassword", Tools.md5(md5));

		// Sign the query string followed by the request parameters
		String temp = urlPath + "&" + params.toString();
		String ClientSign4 = Tools.CreateSign((temp
				.substring(temp.indexOf("?") + 1)));
		client.addHeader("Authorization", ClientSign4);

		client.post(getActivity(), urlPath, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.cancelProgress();
						if (!isAdded()) {
							return;
						}
						 Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc),
						 Toast.LENGTH_SHORT).show();
						 if (time != null) {
								time.cancel();
								bt_pgetevcode.setText("重新验证");
								bt_pgetevcode.setClickable(true);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						Tools.cancelProgress();
						if (!isAdded()) {
							return;
						}
						try {
							String response = new String(responseBody, "UTF-8");
							Log.d("response", response);
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.getBoolean("successful")) {
								String msg = jsonObject.getString("msg");
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
								// Finishing the host activity closes the reset screen once the
								// server accepts the new password.
								getActivity().finish();
							} else {
								String errorDesc = jsonObject
										.getString("errorDesc");
								Toast.makeText(getActivity(), errorDesc,
										Toast.LENGTH_SHORT).show();
							}
							// The timer is reset after both success and rejection, so the user can
							// request a fresh code straight away.
							if (time != null) {
								time.cancel();
								bt_pgetevcode.setText("重新验证");
								bt_pgetevcode.setClickable(true);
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
	 * Drives the code button's countdown label and locks or unlocks the button.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_pgetevcode.setText("重新验证");
			bt_pgetevcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt_pgetevcode.setClickable(false);
			// Each tick disables the button again and writes the seconds left. onFinish restores
			// the retry text.
			bt_pgetevcode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
