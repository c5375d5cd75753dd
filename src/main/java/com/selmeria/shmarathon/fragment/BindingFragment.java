/*
 * Verifies the account's current phone or email before it is changed. The user enters that
 * address, requests a verification code, then submits the code. The host activity's "code" extra
 * selects phone (1 or 4) or email (2 or 3), which sets istype and type for both requests.
 * Requesting a code starts a 60-second TimeCount that locks the button, and failures cancel it so
 * a new request can be made. A successful verify hands the server's verification token to
 * NextActivity, whose result closes the host.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selmeria.shmarathon.LoginActivity;
import com.selmeria.shmarathon.NextActivity;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingFragment extends Fragment {

	private Button bt_binding,bt_bingding_esubmit;
	/**
	 * True for phone, false for email. It is sent as byMobile in both requests and chooses which
	 * validator and messages apply.
	 */
	private boolean istype;
	/**
	 * Parameter name under which the entered address is sent, "mobile" or "email".
	 */
	private String type;
	private TimeCount time;
	private int code;
	private EditText ed_binding,ed_new;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = View.inflate(getActivity(), R.layout.binding_fragment, null);
		 ed_binding = (EditText) view.findViewById(R.id.ed_binding);
		 bt_binding = (Button) view.findViewById(R.id.bt_binding);
		 bt_bingding_esubmit = (Button) view.findViewById(R.id.bt_bingding_esubmit);
		 ed_new = (EditText) view.findViewById(R.id.ed_new);
		 // 60000 ms in total, ticking every 1000 ms. It is made once per view and started again by
		 // each code request.
		 time = new TimeCount(60000, 1000);
		 code = getActivity().getIntent().getIntExtra("code", 0);
		 // codes 1 and 4 verify by mobile, codes 2 and 3 by email
		 if(code==1){
			 istype =true;
			 type ="mobile"; 
			 ed_new.setHint("请输入原手机");
		 }else if(code==4){
			 istype =true;
			 type ="mobile"; 
			 ed_new.setHint("请输入账号绑定的手机");
		 }else if(code ==2 ){
			 istype =false;
			 type ="email"; 
			 ed_new.setHint("请输入原邮箱");
		 }else if(code==3){
			 istype = false;
			 type="email";
			 ed_new.setHint("请输入账号绑定的邮箱");
		 }
		 bt_binding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				// The address is checked by format before any request. The countdown starts before
				// the server answers, so the button locks at once.
				if(istype){
					if(!Tools.isMobileNO(ed_new.getText().toString())){
						Toast.makeText(getActivity(), "请填写正确的手机号", Toast.LENGTH_SHORT).show();
					}else{
						time.start();
						AsyncGenerateCode();
					}
				}else{
					if(!Tools.isEmail(ed_new.getText().toString())){
						Toast.makeText(getActivity(), "请填写正确的邮箱", Toast.LENGTH_SHORT).show();
					}else{
						time.start();
						AsyncGenerateCode();
					}
				}
			}
		});
		 
		 bt_bingding_esubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only emptiness is checked here. The verify call does not send the address in
				// ed_new; it sends only byMobile and the code.
				if(istype){
					//绑定的手机
					if("".equals(ed_binding.getText().toString())){
						Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
					}else if ("".equals(ed_new.getText().toString())) {
						Toast.makeText(getActivity(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
					}else{
						AsyncOriginalVerify();
					}
				}else{
					//绑定的邮箱
					if("".equals(ed_binding.getText().toString())){
						Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_SHORT).show();
					}else if ("".equals(ed_new.getText().toString())) {
						Toast.makeText(getActivity(), "邮箱不能为空", Toast.LENGTH_SHORT).show();
					}else{
						AsyncOriginalVerify();
					}
				}
			}
		});
		return view;
	}
	/*
	 * 获取验证码
	 */
	private void AsyncGenerateCode() {
		// An empty token means no login: LoginActivity opens with request code 2 and no request is
		// sent.
		if("".equals(Tools.getToken(getActivity()))){
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, 2);
			return;
		}
		String url = Constants.SERVER_URL + "?method=shm.member.profile.binding.original.generateCode&os_type=android&os_version="
				+ android.os.Build.VERSION.RELEASE
				+"&app_version="
				+ Tools.getVersion(getActivity())
				+"&app_language=zh&channel=android&token="+Tools.getToken(getActivity());
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The address goes under the key held in type, so code 1 sends mobile=<number> and code 2
		// sends email=<address>.
		params.put(type,ed_new.getText().toString());		
		Log.v("byMobile",ed_new.getText().toString());
		params.put("byMobile", istype);
		// Authorization is a signature over the query after "?", joined by "&" to the encoded
		// params. It must therefore be built after every put and before the request.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") +1)+"&"+params.toString()));
		Log.d("value",istype+"..."+code);
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
				// A network failure frees the button early so the user can ask again.
				if (time!=null) {
					time.cancel();
					bt_binding.setText("重新验证");
					bt_binding.setClickable(true);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String response = new String(responseBody, "UTF-8");
					Log.d("response", response);
					JSONObject data = new JSONObject(response);
					Boolean successful = data.getBoolean("successful");
					if (successful) {
						String message = data.getString("msg");
						Toast.makeText(getActivity(),message,
								Toast.LENGTH_SHORT).show();
					} else {
						// When the server reports failure, the button is freed only if
						// Tools.TokenIsValid returns true. Otherwise the countdown runs on.
						boolean tokenIsValid = Tools.TokenIsValid(getActivity(), data);
						if(tokenIsValid)
						{
							if (time!=null) {
								time.cancel();
								bt_binding.setText("重新验证");
								bt_binding.setClickable(true);
							}
						}
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// A body that is not UTF-8 text or is not JSON frees the button as a failure
					// does.
					if (time!=null) {
						time.cancel();
						bt_binding.setText("重新验证");
						bt_binding.setClickable(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (time!=null) {
						time.cancel();
						bt_binding.setText("重新验证");
						bt_binding.setClickable(true);
					}
				}
				
			}
		});
	}
	
	/*
	 * 验证原邮箱 手机
	 */
	private void AsyncOriginalVerify() {
			
		if("".equals(Tools.getToken(getActivity()))){
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, 2);
			return;
		}
		// Both callbacks close this progress through Tools.cancelProgress, before the body is
		// parsed.
		Tools.showProgress(getActivity(), "正在验证，请稍候...");
		String url = Constants.SERVER_URL + "?method=shm.member.profile.binding.original.verify&os_type=android&os_version="
				+ android.os.Build.VERSION.RELEASE
				+"&app_version="
				+ Tools.getVersion(getActivity())
				+"&app_language=zh&channel=android&token="+Tools.getToken(getActivity());
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("byMobile", istype);
		params.put("verificationCode", ed_binding.getText().toString());
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") +1)+"&"+params.toString()));
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(getActivity(),
						getResources().getString(R.string.failure_desc),
						Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	
				Tools.cancelProgress();
				try {
					String response = new String(responseBody, "UTF-8");
					JSONObject data = new JSONObject(response);
					Boolean successful = data.getBoolean("successful");
					if (successful) {
						// Success stops the countdown and frees the button before moving on to
						// NextActivity.
						if (time!=null) {
							time.cancel();
							bt_binding.setText("重新验证");
							bt_binding.setClickable(true);
						}					
						String memberVerificationToke = data.getString("memberVerificationToken");
						Intent intent = new Intent(getActivity(), NextActivity.class);
						intent.putExtra("memberVerificationToken", memberVerificationToke);
						intent.putExtra("code", code);
						// Request code 1 matches the case handled in onActivityResult.
						getActivity().startActivityForResult(intent, 1);
						
						Toast.makeText(getActivity(), "验证成功", Toast.LENGTH_SHORT).show();
					} else {
						Tools.TokenIsValid(getActivity(), data);
					}
					
				} catch (UnsupportedEncodingException e) {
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
		// For request 1 the host always finishes. An OK result is first passed on with the same
		// data; otherwise the host's previous result stands.
		if(requestCode ==1 ){
			if(resultCode ==Activity.RESULT_OK){
				getActivity().setResult(Activity.RESULT_OK,data);
			}
				getActivity().finish();			
		}
	}
	
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_binding.setText("重新验证");
			bt_binding.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示				
			// Each tick shows the whole seconds left, rounded down: 59400 ms left shows "59秒".
			bt_binding.setClickable(false);
			bt_binding.setText(millisUntilFinished / 1000 +"秒");
		}
	}
}
