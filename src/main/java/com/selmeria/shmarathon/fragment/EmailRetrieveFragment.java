/*
 * Runs a two-step password reset by email. The first button checks the address, starts a 60-second
 * countdown that locks that button, and asks the server for a reset code. The second button checks
 * the code and new-password fields and posts them with the password hashed. Both requests sign the
 * query string plus the parameter string with Tools.CreateSign and send the result as the
 * Authorization header. The shared TimeCount is cancelled, and the code button re-enabled, on
 * either request's failure, on a rejected code request and on any parsed submit reply. A
 * successful submit finishes the hosting activity.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.app.Fragment;
import android.os.Build;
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

public class EmailRetrieveFragment extends Fragment{
	private EditText emailget_ed, passget_ed, countersign_ed, emget_gencode;
	private Button bt_getevcode, bt_getsubmit;
	/**
	 * Created in onCreateView, started by the code button and cancelled by the response handlers.
	 */
	private TimeCount time;
	/**
	 * Set by both click handlers from the email field and read by the code request; the submit
	 * request reads the field again itself.
	 */
	private String emailget;
	private String gencode;
	private String passget;
	protected String countersign;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.emailretrieve_fragment, null);
	    emailget_ed = (EditText) view.findViewById(R.id.emailget_ed);
	    passget_ed= (EditText) view.findViewById(R.id.passget_ed);
	    countersign_ed= (EditText) view.findViewById(R.id.countersign_ed);
	    emget_gencode =(EditText) view.findViewById(R.id.emget_gencode);
	    bt_getevcode = (Button) view.findViewById(R.id.bt_getevcode);
	    bt_getsubmit = (Button) view.findViewById(R.id.bt_getsubmit);
	    // 60000 ms at 1000 ms ticks gives a countdown from 60 down; onTick keeps the button
	    // unclickable until onFinish or a cancel path re-enables it.
	    time = new TimeCount(60000, 1000);
	    //生成验证码
	    bt_getevcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emailget = emailget_ed.getText().toString();
				// Empty or whitespace-only input goes to the else branch; the format check below
				// then runs on the untrimmed text.
				if (!"".equals(emailget.trim()) && !emailget.trim().equals(null)) {
					if (Tools.isEmail(emailget)) {
						// The timer starts before the request is sent, so the button locks at
						// once; the response handlers cancel it if the request fails.
						time.start();
						AsyncGenerateCode();
					}else {
						Toast.makeText(getActivity(), "请填写正确的邮箱", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getActivity(), "邮箱不能为空!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	    //提交生成新密码
	    bt_getsubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    gencode = emget_gencode.getText().toString();
			    emailget = emailget_ed.getText().toString();
			    passget = passget_ed.getText().toString();
			    countersign = countersign_ed.getText().toString();
			    // Checks run in order and only the first failing rule shows a message; nothing is
			    // sent unless every rule passes.
			    if ("".equals(emailget)|| emailget==null) {
			    	Toast.makeText(getActivity(), "绑定的邮箱不能为空!", Toast.LENGTH_SHORT).show();
				}else if ("".equals(gencode) || gencode==null) {
					Toast.makeText(getActivity(), "验证码不能为空!", Toast.LENGTH_SHORT).show();
				}else if ("".equals(passget) || passget==null) {
					Toast.makeText(getActivity(), "新密码不能为空!", Toast.LENGTH_SHORT).show();
				}else if ("".equals(countersign) || countersign==null) {
					Toast.makeText(getActivity(), "确认密码不能为空!", Toast.LENGTH_SHORT).show();
				}else if (passget.length() > 16) {
					Toast.makeText(getActivity(), "密码不能多于十六位!", Toast.LENGTH_SHORT).show();
					return;
				}else if (passget.length() < 8) {
					Toast.makeText(getActivity(), "密码不能少于八位!", Toast.LENGTH_SHORT).show();
					return;
				}else if (!SecurityUtils.checkPassword(passget) || SecurityUtils.isKeyBoardContinuousChar(passget)) {
				    Toast.makeText(getActivity(), "密码必须包含数字、字母、特殊符号中的两种字符,不连续3个字符及以上", Toast.LENGTH_SHORT).show();  
					return;
				}else if (!countersign.trim().equals(passget.trim())) {
					Toast.makeText(getActivity(), "两次密码不相同", Toast.LENGTH_SHORT).show();
				}else {
					// Reached only when all four fields are filled, the length is in range, both
					// SecurityUtils checks pass and the trimmed confirmation matches.
					AsyncSubmitNewPassword();
				}
			}
		});
		return view;
	}
	//生成验证码网络请求
	private void AsyncGenerateCode(){
		// 请求接口地址
		String mUrl = Constants.SERVER_URL + "?method=shm.member.password.reset.generateCode"
					  +"&os_type=android"+
					  "&os_version="+android.os.Build.VERSION.RELEASE+
					  "&app_version="+ Tools.getVersion(getActivity())+
					  "&app_language=zh"+
					  "&channel=android";
		Log.v("url", mUrl);
		AsyncHttpClient client = new AsyncHttpClient(); 
		RequestParams params = new RequestParams();
		params.put("email",emailget);
		Log.v("email", emailget);
		params.put("byMobile", false);
		// The signed string is the query after '?', then '&', then RequestParams' own string form,
		// so any change to the URL fields or parameters changes the signature.
		String temp =mUrl.substring(mUrl.indexOf("?")+1, mUrl.length());
		String prams = params.toString();
		String temp1 = temp+ "&" +prams;
		String sign = Tools.CreateSign(temp1);
		client.addHeader("Authorization",sign);
		client.get(getActivity(), mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// A reply can arrive after the fragment is detached, when getActivity() and
				// getResources() are not usable; returning early avoids touching them.
				if (!isAdded()) {
					return;
				}
				Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
				// Stops the countdown mid-way and restores the button so a new code can be
				// requested right after a failure.
				if (time!=null) {
					time.cancel();
					bt_getevcode.setText("重新验证");
					bt_getevcode.setClickable(true);
				}
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				if (!isAdded()) {
					return;
				}
				try {
					String str = new String(arg2,"UTF-8");
					Log.d("AsyncGenerateCode", str);
					JSONObject jsonobject = new JSONObject(str);
					// A missing or non-boolean field, or a non-JSON body, throws JSONException,
					// which is only logged and leaves the countdown running.
					Boolean successful = jsonobject.getBoolean("successful");
					if (successful) {
						String msg = jsonobject.getString("msg");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					}else {
						String errorDesc = jsonobject.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
						if (time!=null) {
							time.cancel();
							bt_getevcode.setText("重新验证");
							bt_getevcode.setClickable(true);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	//提交新密码网络请求
	private void AsyncSubmitNewPassword(){
		// The dialog is dismissed first in both callbacks, before the isAdded check, so it closes
		// even when the fragment is gone.
		Tools.showProgress(getActivity(), "正在修改，请稍候...");
		// 请求接口地址
		String mUrl = Constants.SERVER_URL + "?method=shm.member.password.reset.submitNewPassword"
					  +"&os_type=android&"+
					  "os_version="+android.os.Build.VERSION.RELEASE+
					  "&app_version="+Tools.getVersion(getActivity())+
					  "&app_language=zh&"+
					  "channel=android";
		AsyncHttpClient client = new AsyncHttpClient(); 
		RequestParams params = new RequestParams();
		// gencode was set by the submit click just before this call; the confirmation field is not
		// sent.
		params.put("email", emailget_ed.getText().toString());
		params.put("byMobile", "false");
		params.put("resetCode", gencode);
		// Only the MD5 of the entered password with a fixed suffix appended is sent.
		params.put("newPassword", Tools.md5(passget_ed.getText().toString() + "!@#$"));
		String temp =mUrl.substring(mUrl.indexOf("?")+1, mUrl.length());
		String prams = params.toString();
		String temp1 = temp+ "&" +prams;
		String sign = Tools.CreateSign(temp1);
		client.addHeader("Authorization",sign);
		// POST, unlike the GET of the code request; the signature is built the same way.
		client.post(getActivity(), mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				Toast.makeText(getActivity(), getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
				if (time!=null) {
					time.cancel();
					bt_getevcode.setText("重新验证");
					bt_getevcode.setClickable(true);
				}
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				Tools.cancelProgress();
				if (!isAdded()) {
					return;
				}
				try {
					String str = new String(arg2,"UTF-8");
					Log.d("AsyncSubmitNewPassword", str);
					JSONObject jsonobject = new JSONObject(str);
					Boolean successful = jsonobject.getBoolean("successful");
					if (successful) {
						String msg = jsonobject.getString("msg");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						// Finishes the hosting activity on success; the countdown reset below
						// still runs for both outcomes.
						getActivity().finish();
					}else {
						String errorDesc = jsonobject.getString("errorDesc");
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
					}
					// Runs for success and for a server error alike, unlike the code request,
					// which resets only on error.
					if (time!=null) {
						time.cancel();
						bt_getevcode.setText("重新验证");
						bt_getevcode.setClickable(true);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/* 定义一个倒计时的内部类 */  
    class TimeCount extends CountDownTimer {     
        public TimeCount(long millisInFuture, long countDownInterval) {        	super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔  //读秒函数
        }     
        //计时完毕时触发
        @Override     
        public void onFinish() {             
			// Reached only when the full countdown elapses without a cancel.
			bt_getevcode.setText("重新验证");             
			bt_getevcode.setClickable(true);     
		 }     
        //计时过程显示       
        @Override     
        public void onTick(long millisUntilFinished) {             
			bt_getevcode.setClickable(false);             
			// Integer division floors, so 59500 ms remaining shows 59.
			bt_getevcode.setText(millisUntilFinished /1000 +"秒");     
		} 
    }     
}
