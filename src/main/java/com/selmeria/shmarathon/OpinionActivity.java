/*
 * Lets a user send feedback text to the server, with name and email or phone also required when no
 * login token is stored. onCreate shows the contact section only when the token is empty and wires
 * the back and submit buttons. A submit click validates the fields and then calls submit with type
 * 1 (anonymous contact) or 2 (token in the URL). submit builds a signed GET request, and on
 * success the response shows a thank-you dialog that closes the screen. The back image asks for
 * confirmation first, while the system back key closes the screen straight away.
 */
package com.selmeria.shmarathon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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

/**
 * 意见反馈界面
 */
public class OpinionActivity extends SwipeBackActivity {
	/**
	 * Set up in onCreate with a transparent scrim and left-edge tracking, so a swipe from the left
	 * edge closes the screen.
	 */
	private SwipeBackLayout mSwipeBackLayout;
	
	private EditText et_opinion;//意见反馈详情
	private EditText opinion_email_et;//用户邮箱
	private EditText opinion_phone_et;//用户手机
	private EditText opinion_name_et;//用户姓名
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_layout);
		ImageView btn_goBack = (ImageView) findViewById(R.id.btn_back);
		et_opinion = (EditText) findViewById(R.id.et_opinion);
		opinion_email_et = (EditText) findViewById(R.id.opinion_email_et);
		opinion_phone_et = (EditText) findViewById(R.id.opinion_phone_et);
		opinion_name_et = (EditText) findViewById(R.id.opinion_name_et);
		
		Button btn_submit = (Button) findViewById(R.id.btn_submit);
		LinearLayout opinion_ll = (LinearLayout) findViewById(R.id.opinion_ll);
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		// The token is read once here to pick the layout, for example an empty token makes the
		// name, email and phone block visible.
		if (Tools.getToken(OpinionActivity.this).equals("")) {
			if (!opinion_ll.isShown()) {
				opinion_ll.setVisibility(View.VISIBLE);
			}
		} else {
			if (opinion_ll.isShown()) {
				opinion_ll.setVisibility(View.GONE);
			}
		}
		btn_goBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowPickDialog();//弹出对话框
			}
		});
		btn_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login state is read again on each click rather than reusing the result from
				// onCreate. The logged-in path only requires a non-blank opinion and sends type 2.
				if (!Tools.getToken(OpinionActivity.this).equals("")) {//登录状态下
					if (!"".equals(et_opinion.getText().toString())&&et_opinion.getText().toString().trim().length() != 0) {//意见框不能为空
						Tools.showProgress(OpinionActivity.this,getResources().getString(R.string.sub_mit));
						submit(2);
					} else {
						Toast.makeText(OpinionActivity.this, "意见框不能为空", Toast.LENGTH_LONG).show();
					}
				} else {//未登录状态下
					if (!"".equals(et_opinion.getText().toString()) && et_opinion.getText().toString().trim().length() != 0) {//意见框不能为空
						if (!"".equals(opinion_name_et.getText().toString()) && opinion_name_et.getText().toString().trim().length() != 0) {//姓名不能为空
							// At least one contact field must hold non-blank text; for example,
							// blank email and phone "13800000000" passes this check.
							if (!"".equals(opinion_email_et.getText().toString()) && opinion_email_et.getText().toString().trim().length() != 0||!"".equals(opinion_phone_et.getText().toString()) && opinion_phone_et.getText().toString().trim().length() != 0) {//用户邮箱或者用户手机不能为空，都为空的话不能提交
								if ("".equals(opinion_phone_et.getText().toString()) && Tools.isEmail(opinion_email_et.getText().toString()) != true) {//验证邮箱是否输入正确
									Toast.makeText(OpinionActivity.this, "请填写正确的邮箱", Toast.LENGTH_LONG).show();
								} else if ("".equals(opinion_email_et.getText().toString()) && Tools.isMobileNO(opinion_phone_et.getText().toString()) != true) {//验证手机是否输入正确
									Toast.makeText(OpinionActivity.this, "请填写正确的手机号码", Toast.LENGTH_LONG).show();
								} else {
									// When both contact fields are filled, both must be valid
									// before sending, email first and then phone.
									if ("".equals(opinion_email_et.getText().toString()) != true && "".equals(opinion_phone_et.getText().toString()) != true) {//都填写的情况
										if (Tools.isEmail(opinion_email_et.getText().toString()) != true) {
											Toast.makeText(OpinionActivity.this, "请填写正确的邮箱", Toast.LENGTH_LONG).show();
										} else  if (Tools.isMobileNO(opinion_phone_et.getText().toString())!=true) {
											Toast.makeText(OpinionActivity.this, "请填写正确的手机号码", Toast.LENGTH_LONG).show();
										} else {
											Tools.showProgress(OpinionActivity.this,getResources().getString(R.string.sub_mit));
											submit(1);//提交意见
										}												
									} else {
										Tools.showProgress(OpinionActivity.this,getResources().getString(R.string.sub_mit));
										submit(1);//提交意见
									}
								}
							} else {
								Toast.makeText(OpinionActivity.this, "邮箱或手机至少填写一个", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(OpinionActivity.this, "姓名不能为空", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(OpinionActivity.this, "意见框不能为空", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	/**
	 * 询问是否退出对话框
	 */
	public void ShowPickDialog() {
		// Choosing "继续编辑" only closes the dialog and keeps the typed text, while "退出" ends the
		// screen with the swipe animation.
		new AlertDialog.Builder(this)
		.setTitle(R.string.Dialogtitle)
		.setMessage(R.string.opinionMessage)
		.setNegativeButton("继续编辑", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				scrollToFinishActivity();
			}
		}).show();
	}
	/**
	 * 提交意见
	 * @param type   type:1代表未登录状态下提交，2代表已登录状态下提交
	 */
	private void submit(int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = null;
		RequestParams params = new RequestParams();
		String detail = et_opinion.getText().toString().trim();
		if (1 == type) {//提交用户添加的信息
			if (!("").equals(opinion_email_et.getText().toString())){//填写添加的邮箱
				url = Constants.SERVER_URL+"?method="
						+ "shm.suggestion.submit"
						+ "&os_type=android" + "&os_version="
						+ Tools.getOSVersion() + "&app_version="
						+ Tools.getVersion(OpinionActivity.this)
						+ "&app_language=zh&channel=android";
				params.put("email", opinion_email_et.getText().toString());
				params.put("name", opinion_name_et.getText().toString());
			} else {//填写添加的手机
				url = Constants.SERVER_URL+"?method="
						+ "shm.suggestion.submit"
						+ "&os_type=android" + "&os_version="
						+ Tools.getOSVersion() + "&app_version="
						+ Tools.getVersion(OpinionActivity.this)
						+ "&app_language=zh&channel=android";
				params.put("mobile", opinion_phone_et.getText().toString());
				params.put("name", opinion_name_et.getText().toString());
			}
		} else {//提交账号绑定的信息
			String token = Tools.getToken(getApplicationContext());
			// Type 2 is reached only after a non-empty token check in the click handler, but the
			// token is read again here, and if it is empty a login screen opens with request code
			// 1 and no request goes out.
			if ("".equals(token)) {
				Toast.makeText(OpinionActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
				Intent login = new Intent(OpinionActivity.this,
						LoginActivity.class);
				startActivityForResult(login, 1);
				return;
			}
			url = Constants.SERVER_URL+"?method="
					+ "shm.suggestion.submit" + "&"+"token=" + token
					+ "&os_type=android" + "&os_version="
					+ Tools.getOSVersion() + "&app_version="
					+ Tools.getVersion(OpinionActivity.this)
					+ "&app_language=zh" + "&channel=android";
		}
		// The detail text, like the name and contact, goes into RequestParams instead of being
		// concatenated into the URL, so the client appends and encodes it. It is trimmed first, so
		// the sent text has no leading or trailing blanks.
		params.put("detail", detail);
		// The signed string is the query part after "?" joined by "&" to the encoded params. For
		// example, "method=...&channel=android" plus "&" plus "email=...&name=...&detail=...", and
		// its signature goes in the Authorization header.
		String urlstr = url.substring(url.indexOf("?")+1)+"&"+params.toString();
		client.addHeader("Authorization", Tools.CreateSign(urlstr));
		client.get(OpinionActivity.this, url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Tools.cancelProgress();
						Toast.makeText(OpinionActivity.this, "提交失败", Toast.LENGTH_LONG).show();
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The progress indicator is dismissed before parsing, so a malformed body
						// or missing "successful" key only prints a stack trace and leaves the
						// user with no message.
						Tools.cancelProgress();
						try {
							String response = new String(responseBody, "UTF-8");
							JSONObject obj = new JSONObject(response);
							Boolean ok = obj.getBoolean("successful");
							if (ok) {
								success();
							} else {
								// A false "successful" flag passes the whole response object to
								// Tools.TokenIsValid rather than showing a message here.
								Tools.TokenIsValid(OpinionActivity.this,obj);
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
	 * 提交成功后提示对话框
	 */
	private void success() {
		// Builds a custom dialog from ok_dialog using myDialogTheme. Its confirm button both
		// dismisses the dialog and closes the screen.
		final Dialog dialog = new Dialog(OpinionActivity.this,
				R.style.myDialogTheme);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.ok_dialog, null);
		TextView tv_msg = (TextView) layout.findViewById(R.id.tv_msg);
		Button btn_confirm = (Button) layout.findViewById(R.id.btn_confirm);
		dialog.setContentView(layout);
		tv_msg.setText("感谢您的宝贵意见！");
		Window window = dialog.getWindow();
		WindowManager m = window.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
		// On a display 1080 pixels wide this gives (int)(1080 * 0.8) = 864 pixels.
		p.width = (int) (d.getWidth() * 0.8F); // 宽度设置为屏幕的0.8
		btn_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				scrollToFinishActivity();
			}
		});
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back goes straight to the swipe-out finish without the exit confirmation used by the
		// back image.
		scrollToFinishActivity();
	}
}
