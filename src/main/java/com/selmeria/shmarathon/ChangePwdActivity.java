/*
 * Lets the user change their password. onCreate decides the mode from the launching Intent: a
 * "token" extra means a forced change, and no extra means a voluntary change using the stored
 * token. The submit listener checks the three fields in a fixed order and stops at the first
 * failure with a toast. Only then does AsyncGenerateCode post the MD5-hashed old and new passwords
 * with a signed Authorization header. isOldPassword is set once in onCreate and decides how back
 * navigation behaves and whether the token is saved and RESULT_OK returned on success.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.util.SecurityUtils;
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

public class ChangePwdActivity extends SwipeBackActivity {
	private ImageView btn_changepwd_back;
	private EditText ed_oldpwd, ed_newpwd, ed_qrnewpwd;
	private Button bt_pwdsubmit;
	private TextView tv_tips;
	private int code = 0;
	private String token;
	/**
	 * True only when the caller passed a "token" extra; in that mode the back icon only shows a
	 * toast and the back key moves the task to the background.
	 */
	private boolean isOldPassword = false;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd_layout);
		btn_changepwd_back = (ImageView) findViewById(R.id.btn_changepwd_back);
		ed_oldpwd = (EditText) findViewById(R.id.ed_oldpwd);
		ed_newpwd = (EditText) findViewById(R.id.ed_newpwd);
		ed_qrnewpwd = (EditText) findViewById(R.id.ed_qrnewpwd);
		bt_pwdsubmit = (Button) findViewById(R.id.bt_pwdsubmit);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		tv_tips.setText("请根据以下规则修改密码：\n"
				+ "   1、密码长度8位至16位；\n"
				+ "   2、密码必须包含字母大写、字母小写、特殊符号、数字四类中的三类；\n"
				+ "   3、密码必须避免连续3位的键盘排序（如123，qwe）；");
		
		// A passed-in token is used for the request but is stored through Tools.setToken only
		// after the server reports success.
		String oldtoken = getIntent().getStringExtra("token");
		if(oldtoken == null){
			token = Tools.getToken(getApplicationContext());
			isOldPassword = false;
		}else{
			token = oldtoken;
			isOldPassword = true;
		}
		
		btn_changepwd_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOldPassword) {
					Toast.makeText(ChangePwdActivity.this, "为了您的帐号安全，请修改密码!", Toast.LENGTH_SHORT).show();
				} else {
					ChangePwdActivity.this.scrollToFinishActivity();
				}
			}
		});

		bt_pwdsubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: old password empty, new or confirm empty (trimmed), length,
				// strength, match. For example, "abc" stops at the length check before
				// SecurityUtils is ever called.
				if (ed_oldpwd.getText().toString().trim().equals("")) {
					Toast.makeText(ChangePwdActivity.this, "原密码不能为空!", Toast.LENGTH_SHORT).show();
					code = 1;
					return;
				}
				if (ed_newpwd.getText().toString().trim().equals("") || ed_qrnewpwd.getText().toString().trim().equals("")) {
					Toast.makeText(ChangePwdActivity.this, "新密码不能为空!", Toast.LENGTH_SHORT).show();
					code = 1;
					return;
				}
				// Length is measured on the untrimmed text, so leading or trailing spaces count
				// toward the 8 to 16 range.
				if (ed_newpwd.getText().toString().length() < 8) {
					Toast.makeText(ChangePwdActivity.this, "新密码长度不得少于8", Toast.LENGTH_SHORT).show();
					code = 1;
					return;
				}
				if (ed_newpwd.getText().toString().length() > 16) {
					Toast.makeText(ChangePwdActivity.this, "密码长度不得多于16", Toast.LENGTH_SHORT).show();
					code = 1;
					return;
				}
				if (!SecurityUtils.checkPassword(ed_newpwd.getText().toString())
						|| SecurityUtils.isKeyBoardContinuousChar(ed_newpwd.getText().toString())) {
					Toast.makeText(ChangePwdActivity.this, "密码至少为8位的字母、数字和特殊符号的组合,不连续3个字符及以上",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The confirmation is compared last, so a mismatch is reported only once the new
				// password has passed every rule.
				if (!ed_qrnewpwd.getText().toString().equals(ed_newpwd.getText().toString())) {
					Toast.makeText(ChangePwdActivity.this, "两次密码不匹配!", Toast.LENGTH_SHORT).show();
					code = 1;
					return;
				}
				AsyncGenerateCode();
			}

		});
	}

	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}

	private void AsyncGenerateCode() {
		// With an empty token nothing is posted; the user is sent to LoginActivity with request
		// code 1 instead.
		if ("".equals(token)) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
		} else {
			Tools.showProgress(this, "正在修改，请稍候...");
			String url = Constants.SERVER_URL + Constants.PASSWORD_MODIFY_URL + "&os_type=" + Constants.CHANNEL + "&os_version="
					+ Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this) + "&app_language=zh&channel=" + Constants.CHANNEL
					+ "&token=" + token;
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// Both passwords get the same suffix appended before Tools.md5, so the server receives
			// two hashes built the same way rather than plain text.
			String oldpassword = Tools.md5(ed_oldpwd.getText().toString() + "!@#$");
			String newpassword = Tools.md5(ed_newpwd.getText().toString() + "!@#$");
			params.put("originalPassword", oldpassword);
			params.put("newPassword", newpassword);
			// The signature covers the query string after '?' joined by '&' to the encoded form
			// params, so changing the url or params after this line would make the header disagree
			// with the request.
			String sign = Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&" + params.toString());
			client.addHeader("Authorization", sign);
			client.post(this, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Tools.cancelProgress();
					Toast.makeText(ChangePwdActivity.this, "修改密码失败", 3000).show();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					// The progress dialog is dismissed first so it closes whatever happens next,
					// including a parse failure caught below.
					Tools.cancelProgress();
					try {
						String data = new String(response, "UTF-8");
						Log.d("response", data);
						JSONObject object = new JSONObject(data);
						if (object.getBoolean("successful")) {
							// Only in forced mode is the token persisted and RESULT_OK set for the
							// caller; a voluntary change just finishes.
							if(isOldPassword){
								Tools.setToken(getApplicationContext(), token);
								Intent data1 = new Intent();
								ChangePwdActivity.this.setResult(RESULT_OK, data1);
							}
							// 取msg
							String msg = object.getString("msg");
							Toast.makeText(ChangePwdActivity.this, msg, Toast.LENGTH_SHORT).show();
							ChangePwdActivity.this.scrollToFinishActivity();
						} else {
							// On a false "successful" the whole response goes to
							// Tools.TokenIsValid and the activity stays open.
							Tools.TokenIsValid(ChangePwdActivity.this, object);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key here, so in forced mode it never reaches the
		// default handling that would finish the activity.
		if(isOldPassword && keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
