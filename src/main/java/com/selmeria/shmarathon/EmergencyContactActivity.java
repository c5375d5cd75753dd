/*
 * Lets a signed-in user view and edit an emergency contact's name, relation, mobile, fixed phone
 * and address. On create the views are bound and the current values are fetched with a signed GET.
 * Tapping a row opens ChangeNichen to edit that value, and onActivityResult writes the returned
 * text back into the row. Saving checks the required rows, sends all five values and closes the
 * screen on success. Both requests read the stored token first and open LoginActivity when it is
 * empty.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.personal.ChangeNichen;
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
 * 紧急联系人
 */
public class EmergencyContactActivity extends SwipeBackActivity implements View.OnClickListener {
	/**
	 * Each editable row opens ChangeNichen with its own request code. onActivityResult maps the
	 * code back to a row: 1 name, 2 mobile, 3 phone, 5 address, 6 relation. The login screen opens with 7
	 * before loading (a successful login then loads the contacts) and with 8 before saving.
	 */
	private ImageView em_back;
	private TextView bt_em_save;
	private RelativeLayout em_name_layout, em_relation_layout, em_mobile_layout, em_phone_layout, em_address_layout;
	private TextView tv_em_name, tv_em_relation, tv_em_mobile, tv_em_phone, tv_em_address;
	private SwipeBackLayout mSwipeBackLayout;
	/**
	 * Re-read from Tools before each request, so a login made in between is picked up.
	 */
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.emergency_layout);

		// Views must be bound before the fetch, because its callback writes into the text views.
		init();
		AsyncEMinfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.em_back:
			// Uses the same exit as onBackPressed.
			scrollToFinishActivity();
			break;

		case R.id.em_name_layout:
			intentChange(tv_em_name.getText().toString(), "紧急联系人姓名", "姓名", 1);
			break;
		case R.id.em_relation_layout:
			intentChange(tv_em_relation.getText().toString(), "紧急联系人与参赛者关系", "关系", 6);
			break;
		case R.id.em_mobile_layout:
			intentChange(tv_em_mobile.getText().toString(), "紧急联系人手机", "手机号", 2);
			break;
		case R.id.em_phone_layout:
			intentChange(tv_em_phone.getText().toString(), "紧急联系人固定电话", "固定电话", 3);
			break;
		case R.id.em_address_layout:
			intentChange(tv_em_address.getText().toString(), "紧急联系人地址", "地址", 5);
			break;
		case R.id.bt_em_save:
			AsyncUPEM();
			break;
		}
	}

	/**
	 * Passes the current text as NICHEN together with a title and prompt. The edited value comes
	 * back in the extra NewNICHEN under the given request code.
	 */
	private void intentChange(String con, String title, String prompt, int RequestCode) {
		Intent intent = new Intent(EmergencyContactActivity.this, ChangeNichen.class);
		intent.putExtra("NICHEN", con);
		intent.putExtra("TITLE", title);
		intent.putExtra("prompt", prompt);
		startActivityForResult(intent, RequestCode);
	}

	/**
	 * 获取紧急联系人信息
	 */
	private void AsyncEMinfo() {
		token = Tools.getToken(getApplicationContext());
		// An empty token means not signed in. The fetch is skipped and login opens with code 7, so
		// onActivityResult repeats this fetch after a successful login.
		if ("".equals(token)) {
			Toast.makeText(EmergencyContactActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(EmergencyContactActivity.this, LoginActivity.class), 7);
			return;
		}
		Tools.showProgress(this, "正在获取数据，请稍候...");
		String url = Constants.SERVER_URL
				+ "?method=shm.member.profile.applicantMandatoryInfo.get&os_type=android&os_version="
				+ Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this) + "&app_language="
				+ getResources().getConfiguration().locale.getLanguage() + "&channel=android&token=" + token;
		// Logs only the part before "&token=", which keeps the token out of the log.
		Log.v("urlEMinfo", url.substring(0, url.indexOf("&token=")));
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		// The Authorization header signs the query string after "?", token included. rp is empty
		// here, so nothing else is signed.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1)));
		client.get(EmergencyContactActivity.this, url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the fields keep whatever they already showed.
				Tools.cancelProgress();
				Toast.makeText(EmergencyContactActivity.this,
						EmergencyContactActivity.this.getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The dialog is dismissed before parsing, so a parse error still leaves no dialog
				// on screen.
				Tools.cancelProgress();
				try {
					String response = new String(responseBody, "UTF-8");
					Log.d("response", response);
					JSONObject all = new JSONObject(response);
					Boolean successful = all.getBoolean("successful");
					// org.json's getString turns a JSON null into the text "null", which is why
					// checkInput also rejects "null".
					if (successful) {
						String msg = all.getString("msg");
						JSONObject data = all.getJSONObject("data");
						String urgentName = data.getString("urgentName");
						String urgentRelation = data.getString("urgentRelation");
						String urgentMobile = data.getString("urgentMobile");
						String urgentPhone = data.getString("urgentPhone");
						String urgentAddress = data.getString("urgentAddress");
						tv_em_name.setText(urgentName);
						tv_em_relation.setText(urgentRelation);
						tv_em_mobile.setText(urgentMobile);
						tv_em_phone.setText(urgentPhone);
						tv_em_address.setText(urgentAddress);
					} else {
						// When "successful" is false, the whole response is handed to
						// Tools.TokenIsValid.
						Tools.TokenIsValid(EmergencyContactActivity.this, all);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private boolean checkInput(TextView et, String str) {
		// Empty text or the literal "null" counts as missing. In that case str is shown as a toast
		// and the caller stops.
		if (et.getText().toString().length() == 0 || "null".equals(et.getText().toString())) {
			Toast.makeText(EmergencyContactActivity.this, str, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 保存紧急联系人信息
	 */
	private void AsyncUPEM() {
		token = Tools.getToken(getApplicationContext());
		if ("".equals(token)) {
			Toast.makeText(EmergencyContactActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
			// Code 8 falls to onActivityResult's default branch, which does nothing.
			startActivityForResult(new Intent(EmergencyContactActivity.this, LoginActivity.class), 8);
			return;
		}
		// Name, relation, mobile and address are required and are checked in that order, stopping
		// at the first blank one. The fixed phone may be empty.
		if (!checkInput(tv_em_name, "请输入紧急联系人姓名"))
			return;
		if (!checkInput(tv_em_relation, "请输入紧急联系人与参赛者关系"))
			return;
		if (!checkInput(tv_em_mobile, "请输入紧急联系人手机"))
			return;
		if (!checkInput(tv_em_address, "请输入紧急联系人地址"))
			return;
		Tools.showProgress(this, "正在提交，请稍候...");
		String url = Constants.SERVER_URL
				+ "?method=shm.member.profile.applicantMandatoryInfo.update&os_type=android&os_version="
				+ Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this) + "&app_language="
				+ getResources().getConfiguration().locale.getLanguage() + "&channel=android&token=" + token;
		Log.v("urlEMinfo", url.substring(0, url.indexOf("&token=")));
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("urgentName", tv_em_name.getText().toString());
		rp.put("urgentRelation", tv_em_relation.getText().toString());
		rp.put("urgentMobile", tv_em_mobile.getText().toString());
		rp.put("urgentPhone", tv_em_phone.getText().toString());
		rp.put("urgentAddress", tv_em_address.getText().toString());
		// The signed text is the query string, then "&", then rp.toString(), so the five values
		// are part of the signature. Any change to the parameters changes the signed text.
		client.addHeader("Authorization",
				Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&" + rp.toString()));
		// Sent as a GET, so AsyncHttpClient appends the parameters to the URL after the signed
		// query.
		client.get(EmergencyContactActivity.this, url, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(EmergencyContactActivity.this,
						EmergencyContactActivity.this.getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String response = new String(responseBody, "UTF-8");
					Log.d("response", response);
					JSONObject all = new JSONObject(response);
					Boolean successful = all.getBoolean("successful");
					if (successful) {
						String msg = all.getString("msg");
						Toast.makeText(EmergencyContactActivity.this, msg, Toast.LENGTH_SHORT).show();
						// On success the server's message is shown and the screen closes.
						scrollToFinishActivity();
					} else {
						Tools.TokenIsValid(EmergencyContactActivity.this, all);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally so the dialog closes even when decoding or parsing throws.
					Tools.cancelProgress();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled edits or logins change nothing, and data is read only for OK results.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 1:
			// These codes match the ones intentChange receives in onClick; code 4 is never sent.
			tv_em_name.setText(data.getStringExtra("NewNICHEN"));
			break;
		case 2:
			tv_em_mobile.setText(data.getStringExtra("NewNICHEN"));
			break;
		case 3:
			tv_em_phone.setText(data.getStringExtra("NewNICHEN"));
			break;
		case 5:
			tv_em_address.setText(data.getStringExtra("NewNICHEN"));
			break;
		case 6:
			tv_em_relation.setText(data.getStringExtra("NewNICHEN"));
			break;
		// Reached only after a successful login started from the fetch path.
		case 7:
			AsyncEMinfo();
			break;

		default:
			break;
		}
	}

	private void init() {
		em_back = (ImageView) findViewById(R.id.em_back);
		em_back.setOnClickListener(this);
		bt_em_save = (TextView) findViewById(R.id.bt_em_save);
		bt_em_save.setOnClickListener(this);

		em_name_layout = (RelativeLayout) findViewById(R.id.em_name_layout);
		em_name_layout.setOnClickListener(this);
		tv_em_name = (TextView) findViewById(R.id.tv_em_name);
		em_relation_layout = (RelativeLayout) findViewById(R.id.em_relation_layout);
		em_relation_layout.setOnClickListener(this);
		tv_em_relation = (TextView) findViewById(R.id.tv_em_relation);
		em_mobile_layout = (RelativeLayout) findViewById(R.id.em_mobile_layout);
		em_mobile_layout.setOnClickListener(this);
		tv_em_mobile = (TextView) findViewById(R.id.tv_em_mobile);
		em_phone_layout = (RelativeLayout) findViewById(R.id.em_phone_layout);
		em_phone_layout.setOnClickListener(this);
		tv_em_phone = (TextView) findViewById(R.id.tv_em_phone);
		em_address_layout = (RelativeLayout) findViewById(R.id.em_address_layout);
		em_address_layout.setOnClickListener(this);
		tv_em_address = (TextView) findViewById(R.id.tv_em_address);

		mSwipeBackLayout = getSwipeBackLayout();
		// The scrim is transparent, and only a swipe from the left edge closes the screen.
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		// 设置可以滑动的范围
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
	}

	/**
	 * 点击返回键
	 */
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
}
