/*
 * Changes the email bound to the signed-in account. The user enters an old address (not asked for
 * when the "type" extra is 1) and a new one, and both are checked locally. The click handler
 * stores the checked values in fields and then calls AsynSubmit, which sends them with type as a
 * signed GET to the bindEmailNoAuth method. On success the handler returns newEmail under the
 * "binding" extra with RESULT_OK and slides the screen closed. A server error description is shown
 * as a toast and the screen stays open.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class ChangeEmailActivity extends SwipeBackActivity {

	private EditText et_old_email,et_new_email;
	
	private ImageView btn_clear_old_email;
	
	private ImageView btn_clear_new_email;
	
	private SwipeBackLayout mSwipeBackLayout;
	/**
	 * Read once from the intent, defaulting to 2; it decides whether the old-address row is shown
	 * and required, and it is sent to the server as is.
	 */
	private int type;
	
	/**
	 * Both start empty and hold the trimmed values from the last click that passed validation;
	 * AsynSubmit and its success callback read them from here.
	 */
	private String oldEmail = "";	
    private String newEmail = ""; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.bind_email_activity);
		Intent intent = getIntent();
		type = intent.getIntExtra("type", 2);
		RelativeLayout oldEmailLayout = (RelativeLayout) findViewById(R.id.oldEmailLayout);
		et_old_email = (EditText) findViewById(R.id.bind_old_email_ed);
		et_new_email = (EditText) findViewById(R.id.bind_new_email_ed);
		btn_clear_old_email = (ImageView) findViewById(R.id.bind_clear_old_email);
		btn_clear_new_email = (ImageView) findViewById(R.id.bind_clear_new_email);
		
		ImageView btn_bind_email_back = (ImageView) findViewById(R.id.bind_email_back);
		Button btn_bind_email_ok_bt = (Button) findViewById(R.id.bind_email_ok_bt);
		/**
		 * 左滑停止当前Activity
		 */
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		// Only type 1 hides the old-address row; every other value, including the default 2, shows
		// it.
		if(type==1){
			oldEmailLayout.setVisibility(View.GONE);
		}else{
			oldEmailLayout.setVisibility(View.VISIBLE);
		}
		
		et_old_email.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear icon is hidden while the field is empty and shown once it holds any
				// character, spaces included, since no trim happens here.
				if (et_old_email.getText().toString().equals("")) {// 当删除完后，设置清空按钮为不可见
					btn_clear_old_email.setVisibility(View.INVISIBLE);
				} else {// 设置清空按钮可见
					if (!btn_clear_old_email.isShown()) {
						btn_clear_old_email.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_new_email.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (et_new_email.getText().toString().equals("")) {// 当删除完后，设置清空按钮为不可见
					btn_clear_new_email.setVisibility(View.INVISIBLE);
				} else {// 设置清空按钮可见
					if (!btn_clear_new_email.isShown()) {
						btn_clear_new_email.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		btn_clear_old_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text also triggers the watcher, which sees an empty field and
				// hides the icon as well.
				et_old_email.setText("");
				btn_clear_old_email.setVisibility(View.INVISIBLE);
			}
		});
		btn_clear_new_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_new_email.setText("");
				btn_clear_new_email.setVisibility(View.INVISIBLE);
			}
		});
		
		btn_bind_email_ok_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击事件
	            if (type == 1) {
	                oldEmail = "";
	            } else {
	                oldEmail = et_old_email.getText().toString().trim();
	                if (oldEmail.equals("")) {
	                    Toast.makeText(ChangeEmailActivity.this, "请填写原邮箱", Toast.LENGTH_SHORT).show();
	                    return;
	                }
	            }

	            newEmail = et_new_email.getText().toString().trim();
	            if (newEmail.equals("")) {
	                Toast.makeText(ChangeEmailActivity.this, "请填写新邮箱", Toast.LENGTH_SHORT).show();
	                return;
	            } else
	               if(!Tools.isEmail(newEmail)){
	                Toast.makeText(ChangeEmailActivity.this, "请填写正确的邮箱格式", Toast.LENGTH_SHORT).show();
		            return;
	               }
	            
	            AsynSubmit();
			}
		});
		
		btn_bind_email_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
	
	private void AsynSubmit(){
		// Request metadata (method name, OS, versions, UI language, channel and stored token) goes
		// in the URL query, and the three form values go in RequestParams, which the client adds
		// to the GET.
		String method = "shm.member.profile.binding.bindEmailNoAuth";
		String APP_LANGUAGE = getResources().getConfiguration().locale.getLanguage();
		String TOKEN = Tools.getToken(this);
		String CHANNEL = "android";
    	String OS_TYPE = "android";
		String OS_VERSION = Tools.getOSVersion();
		String APP_VERSION = Tools.getVersion(this);
		String url = Constants.SERVER_URL + "?method=" + method + "&os_type=" + OS_TYPE + "&os_version=" + OS_VERSION + "&app_version=" + APP_VERSION
				+ "&app_language=" + APP_LANGUAGE + "&channel=" + CHANNEL + "&token=" + TOKEN;
		AsyncHttpClient hc = new AsyncHttpClient();
		RequestParams rp = new RequestParams();
		rp.put("oldEmail", oldEmail);
		rp.put("newEmail", newEmail);
		rp.put("type", type);
		// CreateSign receives the URL's query text after the "?", joined by "&" to the params' own
		// encoding, so the signed string covers the metadata as well as oldEmail, newEmail and
		// type.
		String queryParam = url.substring(url.indexOf("?") + 1) + "&" + rp.toString();
		hc.addHeader("Authorization", Tools.CreateSign(queryParam));
		Tools.showProgress(this, "正在提交，请稍候...");
		hc.get(this, url, rp, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(ChangeEmailActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Tools.cancelProgress();
					// The body is decoded as UTF-8 and read as a JSON object with a boolean
					// "successful"; when that is false, "errorDesc" gives the toast text.
					String str=new String(responseBody,"UTF-8");
	            	Log.d("response", str);
	                JSONObject ob1 = new JSONObject(str);
					boolean flag = ob1.getBoolean("successful");//状态标志位successful
					
					if (flag) {
						Intent data = new Intent();
						data.putExtra("binding", ChangeEmailActivity.this.newEmail);
						ChangeEmailActivity.this.setResult(RESULT_OK, data);
						// Finishing here delivers the result intent to whoever started this
						// activity for a result.
						ChangeEmailActivity.this.scrollToFinishActivity();
					}else{
						String error_message=ob1.getString("errorDesc");// errorDesc错误描述
						Toast.makeText(ChangeEmailActivity.this, error_message, Toast.LENGTH_SHORT).show();
						return;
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
