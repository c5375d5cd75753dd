/*
 * Shows the launch screen: six frame animations start one after another while a background task
 * waits and prepares paths, then the app asks the server for its latest version and may offer an
 * update before loading the app configuration. Control runs onCreate, then LoadMainTask, then the
 * version request, then either CheckUpdate's dialog or MainStart, then the configuration request,
 * and ends by opening the guide or tab screen and calling finish(). Configuration strings and
 * option arrays are written through Tools setters only when they differ from the stored copy. The
 * handler, the animation counter and the task are shared between onCreate, the runnable and
 * onDestroy, which stops both of them.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.util.ApkUpdater;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.message.PushAgent;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	
	/**
	 * Six image views whose backgrounds hold the same loading animation; runAutoSwitch starts them
	 * one at a time to give a staggered effect.
	 */
	ImageView aimageview1;
	ImageView aimageview2;
	ImageView aimageview3; 
	ImageView aimageview4;
	ImageView aimageview5;
	ImageView aimageview6;
	
	/**
	 * Main-thread handler created in onCreate; it schedules runAutoSwitch and is used in onDestroy
	 * to remove pending posts, so it must exist before either runs.
	 */
	Handler handler =null;
	/**
	 * Kept as a field so onDestroy can cancel the background wait and its follow-up network
	 * requests.
	 */
	LoadMainTask task = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The push agent and crash handler are set up before the layout is inflated, so they are
		// in place for the rest of startup.
		super.onCreate(savedInstanceState);
		
		// umeng start
		PushAgent.getInstance(this).onAppStart();
        // umeng end
		
		
		// 注册异常捕获
		{
			// Initialised with the application context rather than this activity, so it is not
			// tied to the lifetime of the splash screen.
			CrashHandler crashHandler = CrashHandler.getInstance();    
	        // 注册crashHandler    
			crashHandler.init(getApplicationContext());
		}
		
		
		setContentView(R.layout.splash_layout);

		aimageview1 = (ImageView) findViewById(R.id.AImageView01);// 拿到ImageView
		// Each background must be an AnimationDrawable, because runAutoSwitch casts
		// getBackground() to that type and would throw otherwise.
		aimageview1.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片

		aimageview2 = (ImageView) findViewById(R.id.AImageView02);// 拿到ImageView
		aimageview2.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片

		aimageview3 = (ImageView) findViewById(R.id.AImageView03);// 拿到ImageView
		aimageview3.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片

		aimageview4 = (ImageView) findViewById(R.id.AImageView04);// 拿到ImageView
		aimageview4.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片
		
		aimageview5 = (ImageView) findViewById(R.id.AImageView05);// 拿到ImageView
		aimageview5.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片
		
		aimageview6 = (ImageView) findViewById(R.id.AImageView06);// 拿到ImageView
		aimageview6.setBackgroundResource(R.drawable.loadanimation);// 设置动画所需的图片
		
		handler=new Handler();
		// The first animation starts 500 ms after creation; each later one follows 400 ms after
		// the previous, so the sixth starts at about 2500 ms.
		handler.postDelayed(runAutoSwitch, 500);
		
		LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		// A pool of exactly one thread with an unbounded queue runs the single task off the main
		// thread instead of the shared default AsyncTask executor.
		final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0,
				TimeUnit.MILLISECONDS, workQueue);
		task = new LoadMainTask(this);
		task.executeOnExecutor(threadPool);
		// shutdown() only stops new submissions; the task already handed over still runs to
		// completion, after which the thread exits.
		threadPool.shutdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removing the pending post stops the animation chain from touching views after the
		// activity is destroyed.
		handler.removeCallbacks(runAutoSwitch);
		// Cancelling with interruption breaks the 1500 ms sleep; a cancelled AsyncTask does not
		// call onPostExecute, so no server request starts after destruction.
		task.cancel(true);
	}

	// 依次启动六个加载动画
	int count = 1;
	/**
	 * Each run starts one animation, reposts itself after 400 ms and advances count. Cases 1 to 6
	 * repost; case 6 still reposts once, so a seventh run lands in default, bumps count to 8 and
	 * posts nothing more, ending the chain.
	 */
	Runnable runAutoSwitch = new Runnable() {
		@Override
		public void run() {
			switch (count) {
			case 1:
				AnimationDrawable animation1 = (AnimationDrawable) aimageview1.getBackground();// 放回AnimationDrawable
				animation1.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			case 2:
				AnimationDrawable animation2 = (AnimationDrawable) aimageview2.getBackground();// 放回AnimationDrawable
				animation2.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			case 3:
				AnimationDrawable animation3 = (AnimationDrawable) aimageview3.getBackground();// 放回AnimationDrawable
				animation3.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			case 4:
				AnimationDrawable animation4 = (AnimationDrawable) aimageview4.getBackground();// 放回AnimationDrawable
				animation4.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			case 5:
				AnimationDrawable animation5 = (AnimationDrawable) aimageview5.getBackground();// 放回AnimationDrawable
				animation5.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			case 6:
				AnimationDrawable animation6 = (AnimationDrawable) aimageview6.getBackground();// 放回AnimationDrawable
				animation6.start();// 动画开始
				handler.postDelayed(runAutoSwitch, 400);
				count++;
				break;
			default:
				count++;
				break;
			}
		}
	};
	
	/**
	 * Waits in the background, then hands control to the main thread, where onPostExecute starts
	 * the version check; the View result type is unused and always null.
	 */
	private class LoadMainTask extends AsyncTask<Object, Object, View>{
		public LoadMainTask(Context context) {
		}
		
		@Override
		protected View doInBackground(Object... arg0) {
			try {
				Thread.sleep(1500);
				Tools.initPath(SplashActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(View result) {
			try {
				Tools.showProgress(SplashActivity.this,
						getResources().getString(R.string.splash_check));
				// Query parameters carry OS type, OS version, app version and the device locale
				// language; the same string after "?" is signed for the header below, so the two
				// must stay consistent.
				String urlPath = Constants.SERVER_URL + "?method=shm.common.appLatestVersion"+
						"&os_type=android"+
						"&os_version=" + Tools.getOSVersion() +
						"&app_version=" + Tools.getVersion(SplashActivity.this) +
						"&app_language=" + getResources().getConfiguration().locale.getLanguage() +
						"&channel=android";
				Log.d("send", urlPath);
				AsyncHttpClient client = new AsyncHttpClient();				
				new ByteArrayEntity("".getBytes("UTF-8"));
				// The Authorization value is computed from the query string only, i.e. everything
				// after the first "?", by Tools.CreateSign.
				client.addHeader("Authorization", Tools.CreateSign(urlPath.substring(urlPath.indexOf("?")+1)));
				// Sent as POST with a null body and a text/plain content type; the response is
				// handled on the main thread through the handler callbacks.
				client.post(SplashActivity.this, urlPath, null, "text/plain", new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// The progress indicator is removed before parsing, so it is gone
						// whichever branch follows.
						Tools.cancelProgress();
						JSONObject jsonObj;
						try {
							String response = new String(responseBody, "UTF-8");
							Log.d("response", response);
							
							jsonObj = new JSONObject(response);
							// getBoolean throws if "successful" is missing or not boolean, which
							// lands in the JSONException branch and still continues with
							// MainStart.
							if (jsonObj.getBoolean("successful") == false) {
								Toast.makeText(SplashActivity.this, "ERROR:" + jsonObj.optString("msg").toString(), Toast.LENGTH_LONG).show();
								MainStart();
							} else {
								JSONObject data = jsonObj.getJSONObject("data");
								// optString returns an empty string, not null, for a missing key,
								// so only the length test decides whether a version was sent.
								if(data.optString("version") != null && data.optString("version").length() > 0)
								{
									// link, isForce and forceMsg are read with getters that throw
									// when absent; a missing field sends control to the
									// JSONException branch and MainStart instead of the dialog. A
									// true result means the dialog now owns the next step.
									if(CheckUpdate(data.optString("version"),
											data.getString("link"),
											data.getBoolean("isForce"),
											data.getString("forceMsg")) == false) {
										MainStart();
									}
								} else {
									MainStart();
								}
							}
						} catch (JSONException e) {
							MainStart();
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							MainStart();
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// A failed request is not fatal: startup proceeds to the configuration
						// request without an update check.
						MainStart();
						Tools.cancelProgress();
					}					
				});
			} catch (UnsupportedEncodingException e1) {
				Tools.cancelProgress();
				e1.printStackTrace();
				MainStart();
			}	
		}
	}
		
	/**
	 * Fetches the app configuration with a signed GET and caches returned values through Tools;
	 * both success and failure end by opening the next screen and finishing this one, so it must
	 * be called at most once per launch.
	 */
	private void MainStart() {
		String urlPath = Constants.SERVER_URL + "?method=shm.common.appConfiguration"+
				"&os_type=android"+
				"&os_version=" + Tools.getOSVersion() +
				"&app_version=" + Tools.getVersion(SplashActivity.this) +
				"&app_language=zh" +
				"&channel=android";
		
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("Content-Type", "text/plain");
		Log.d("send", urlPath);
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		// Signed the same way as the version query: the signature covers the text after "?".
		client.addHeader("Authorization", Tools.CreateSign(urlPath.substring(urlPath.indexOf("?")+1)));
		client.get(SplashActivity.this, urlPath, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				JSONObject jsonObj;
				String sResponse = "";
				try {
					// A decoding failure leaves sResponse as an empty string, which then fails
					// JSON parsing and falls through to the finally block.
					sResponse = new String(responseBody, "UTF-8");
				} catch (Exception e) {
				}
				Log.d("response", sResponse);
				try {
					jsonObj = new JSONObject(sResponse);
					// An unsuccessful reply only shows the server message; the finally block below
					// still moves on to the next screen.
					if (jsonObj.getBoolean("successful") == false) {
						Toast.makeText(SplashActivity.this, "ERROR:" + jsonObj.optString("msg").toString(), Toast.LENGTH_LONG).show();
					} else {
						// optJSONObject returns null when "urls" is absent or not an object, so
						// the whole block of nested URLs is skipped in that case.
						JSONObject urls = jsonObj.optJSONObject("urls");
						if(urls != null)
						{
							// optString never yields null, so each of these checks always passes;
							// an absent key yields an empty string, which is stored whenever it
							// differs from the cached value.
							if (jsonObj.optString("alertMessage") != null)
							{
								// Comparing first means the setter runs only when the server value
								// changed, e.g. stored "a" and received "a" writes nothing.
								if (!Tools.getAlertMessage(SplashActivity.this).equals(jsonObj.optString("alertMessage")))
								{
									Tools.setAlertMessage(SplashActivity.this, jsonObj.optString("alertMessage"));
								}
							}
							
							if(urls.optString("myCompRegistrationUrl") != null)
							{
								if (!Tools.getCompRegistrationUrl(SplashActivity.this).equals(urls.optString("myCompRegistrationUrl"))){
									Tools.setCompRegistrationUrl(SplashActivity.this, urls.optString("myCompRegistrationUrl"));
								}
							}
							
							if(urls.optString("thirdpartyBindingUrlNike") != null)
							{
								if (!Tools.getThirdPartyBindingUrl(SplashActivity.this).equals(urls.optString("thirdpartyBindingUrlNike"))){
									Tools.setThirdPartyBindingUrl(SplashActivity.this, urls.optString("thirdpartyBindingUrlNike"));
								}
							}
							
							if(urls.optString("myScoreUrl") != null)
							{
								if (!Tools.getScoreUrl(SplashActivity.this).equals(urls.optString("myScoreUrl"))){
									Tools.setScoreUrl(SplashActivity.this, urls.optString("myScoreUrl"));
								}
							}
							
							if(urls.optString("myPhotoUrl") != null)
							{
								if (!Tools.getPhotoUrl(SplashActivity.this).equals(urls.optString("myPhotoUrl"))){
									Tools.setPhotoUrl(SplashActivity.this, urls.optString("myPhotoUrl"));
								}
							}
							
							if(urls.optString("myCertificateUrl") != null)
							{
								if (!Tools.getCertificateUrl(SplashActivity.this).equals(urls.optString("myCertificateUrl"))){
									Tools.setCertificateUrl(SplashActivity.this, urls.optString("myCertificateUrl"));
								}
							}
						}
						
						// These top-level keys are read from the root object, not from "urls", and
						// are cached even when "urls" was missing.
						if(jsonObj.optString("wonderfulRecommendedUrl") != null)
						{
							if (!Tools.getWonderfulRecommendedUrl(SplashActivity.this).equals(jsonObj.optString("wonderfulRecommendedUrl"))){
								Tools.setWonderfulRecommendedUrl(SplashActivity.this, jsonObj.optString("wonderfulRecommendedUrl"));
							}
						}
						if(jsonObj.optString("integralRuleUrl") != null)
						{
							if (!Tools.getIntegralRuleUrl(SplashActivity.this).equals(jsonObj.optString("integralRuleUrl"))){
								Tools.setIntegralRuleUrl(SplashActivity.this, jsonObj.optString("integralRuleUrl"));
							}
						}
						if(jsonObj.optString("registrationInstructionsUrl") != null)
						{
							if (!Tools.getRegistrationInstructionsUrl(SplashActivity.this).equals(jsonObj.optString("registrationInstructionsUrl"))){
								Tools.setRegistrationInstructionsUrl(SplashActivity.this, jsonObj.optString("registrationInstructionsUrl"));
							}
						}
						if(jsonObj.optString("sharingDynamicUrl") != null)
						{
							if (!Tools.getSharingDynamicUrl(SplashActivity.this).equals(jsonObj.optString("sharingDynamicUrl"))){
								Tools.setSharingDynamicUrl(SplashActivity.this, jsonObj.optString("sharingDynamicUrl"));
							}
						}
						
						// The two verification-mode strings are cached in the same
						// compare-then-write way as the URLs.
						if(jsonObj.optString("verificationModeForBindingMobile") != null)
						{
							if (!Tools.getVerificationModeForBindingMobile(SplashActivity.this).equals(jsonObj.optString("verificationModeForBindingMobile"))){
								Tools.setVerificationModeForBindingMobile(SplashActivity.this, jsonObj.optString("verificationModeForBindingMobile"));
							}
						}
						if(jsonObj.optString("verificationModeForReg") != null)
						{
							if (!Tools.getVerificationModeForReg(SplashActivity.this).equals(jsonObj.optString("verificationModeForReg"))){
								Tools.setVerificationModeForReg(SplashActivity.this, jsonObj.optString("verificationModeForReg"));
							}
						}
						
						// getJSONArray throws when a key is missing or not an array, so the null
						// test never fails; a missing array aborts the remaining arrays and jumps
						// to finally.
						JSONArray blood = jsonObj.getJSONArray("blood");
						if (blood != null) {
							// The array is compared and stored as its JSON text under its own key
							// name, e.g. "blood"; any change in order or formatting counts as a
							// difference and rewrites it.
							if(!Tools.getArray(SplashActivity.this, "blood").equals(blood.toString())) {
								Tools.setArray(SplashActivity.this, "blood", blood.toString());
							}
						}
						
						JSONArray profession = jsonObj.getJSONArray("profession");
						if (profession != null) {
							if(!Tools.getArray(SplashActivity.this, "profession").equals(profession.toString())) {
								Tools.setArray(SplashActivity.this, "profession", profession.toString());
							}
						}
						
						JSONArray physicalCondition = jsonObj.getJSONArray("physicalCondition");
						if (physicalCondition != null) {
							if(!Tools.getArray(SplashActivity.this, "physicalCondition").equals(physicalCondition.toString())) {
								Tools.setArray(SplashActivity.this, "physicalCondition", physicalCondition.toString());
							}
						}
						
						JSONArray yearsForRunning = jsonObj.getJSONArray("yearsForRunning");
						if (yearsForRunning != null) {
							if(!Tools.getArray(SplashActivity.this, "yearsForRunning").equals(yearsForRunning.toString())) {
								Tools.setArray(SplashActivity.this, "yearsForRunning", yearsForRunning.toString());
							}
						}
						
						JSONArray brand = jsonObj.getJSONArray("brand");
						if (brand != null) {
							if(!Tools.getArray(SplashActivity.this, "brand").equals(brand.toString())) {
								Tools.setArray(SplashActivity.this, "brand", brand.toString());
							}
						}
						
						JSONArray education = jsonObj.getJSONArray("education");
						if (education != null) {
							if(!Tools.getArray(SplashActivity.this, "education").equals(education.toString())) {
								Tools.setArray(SplashActivity.this, "education", education.toString());
							}
						}
						
						JSONArray yearlySalaries = jsonObj.getJSONArray("yearlySalaries");
						if (yearlySalaries != null) {
							if(!Tools.getArray(SplashActivity.this, "yearlySalaries").equals(yearlySalaries.toString())) {
								Tools.setArray(SplashActivity.this, "yearlySalaries", yearlySalaries.toString());
							}
						}
						
						JSONArray industry = jsonObj.getJSONArray("industry");
						if (industry != null) {
							if(!Tools.getArray(SplashActivity.this, "industry").equals(industry.toString())) {
								Tools.setArray(SplashActivity.this, "industry", industry.toString());
							}
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs after success, an unsuccessful reply or a JSON error, so the user
					// always leaves the splash once a response arrives.
					Intent intent = null;
					// First launch goes to the guide pages; later launches go straight to the tab
					// screen.
					if(Tools.isFirstStartup(SplashActivity.this))
					{
						intent = new Intent(SplashActivity.this, PageGuideActivity.class);
					}
					else
					{
						intent = new Intent(SplashActivity.this, MarathonTabActivity.class);
					}
					startActivity(intent);
					// finish() removes the splash from the back stack, so Back from the next
					// screen does not return here.
					finish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On network failure the cached values from earlier launches are kept and the same
				// first-startup choice picks the next screen.
				Toast.makeText(SplashActivity.this, R.string.failure_desc, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(SplashActivity.this, Tools.isFirstStartup(SplashActivity.this) ? PageGuideActivity.class : MarathonTabActivity.class));
				finish();
			}

		});
	}
	
	/**
	 * Returns false when no update is needed, letting the caller continue with MainStart; returns
	 * true after showing the update dialog, whose buttons then decide whether startup continues or
	 * the activity closes.
	 */
	private boolean CheckUpdate(String newVersion, String urlPath, 
			boolean isForce, String forceMsg) {
		// The literal "null" is treated like an empty version, as a JSON null can arrive as that
		// text.
		if (newVersion == null || newVersion.equals("") || newVersion.equals("null")) {			
			return false;
		}

		String s_Version = Tools.getVersion(this);
		if (s_Version.equals(newVersion)) {
			return false;
		} else {
			// Versions are compared segment by segment over the shorter length. Example: installed
			// 1.2.3 and offered 1.3.0 give 0 at index 0 and -1 at index 1, so the loop breaks and
			// the dialog is shown.
			String[] s_Arr = s_Version.split("\\.");
			String[] a_Arr = newVersion.split("\\.");			
			int a_Length = (s_Arr.length > a_Arr.length) ? a_Arr.length : s_Arr.length;
			for (int i = 0; i < a_Length; i++) {
				int i_Result = compareNum(s_Arr[i], a_Arr[i]);
				if (i_Result == -1) {
					break;
				} else if (i_Result == 1 || (i == a_Length - 1 && s_Arr.length >= a_Arr.length)) {
					return false;
				}
			}
		}
		
		LayoutInflater flater_payType;
		final Dialog dialog_payType = new Dialog(this, R.style.myDialogTheme);
		flater_payType = getLayoutInflater();
		View currentView = flater_payType.inflate(
				R.layout.yes_no_dialog, null);
		TextView tv_msg = (TextView) currentView.findViewById(R.id.tv_msg);
		Button btn_confirm = (Button) currentView.findViewById(R.id.btn_confirm);
		Button btn_cancel = (Button) currentView.findViewById(R.id.btn_cancel);
		
		dialog_payType.setContentView(currentView);
		
		// A forced update shows the server's message; otherwise a fixed prompt string asks whether
		// to update.
		if(isForce==true) {
			tv_msg.setText(forceMsg);
		} else {
			tv_msg.setText(R.string.splash_if_update);
		}
		
		WindowManager.LayoutParams p_payType = dialog_payType.getWindow().getAttributes(); // 获取对话框当前的参数值
		// The dialog width is 80 percent of the display width, e.g. 864 pixels on a
		// 1080-pixel-wide screen.
		p_payType.width = (int) (dialog_payType.getWindow().getWindowManager().getDefaultDisplay().getWidth() * 0.8f);
		
		// Copied to a final local so the listeners below can read it.
		final boolean bForce = isForce;
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Confirming opens a horizontal 0 to 100 progress dialog for the download, which
				// can be cancelled but not by touching outside it.
				ProgressDialog pDialog = new ProgressDialog(SplashActivity.this);		
				pDialog.setProgress(0);		 
				pDialog.setMax(100);		 
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的形式为水平
				pDialog.setTitle(getResources().getString(R.string.splash_download));		 
				pDialog.setMessage(getResources().getString(R.string.splash_wait));
				pDialog.setCanceledOnTouchOutside(false);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// 如果下载线程存在并且已经启动
						if (ApkUpdater.getDownThread() != null && 
								ApkUpdater.getDownThread().isAlive()) {
							ApkUpdater.setDownFlag(false);
						}
						ApkUpdater.setDownThread(null);
						
						// A non-forced update lets startup carry on; a forced one closes the app
						// screen instead, since the old version should not be used.
						if(bForce == false) {
							MainStart();
						} else {
							finish();
						}
						
						dialog_payType.dismiss();					
					}
				});
		        // The progress dialog is handed over through a static field before downFile
		        // starts, so the download can report progress to it.
		        ApkUpdater.pBar = pDialog;		        
		        ApkUpdater.downFile(SplashActivity.this, urlPath);
			}
		});
		
		// Declining behaves like cancelling the download: continue startup if optional, finish if
		// forced.
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(bForce == false) {
					MainStart();
				} else {
					finish();
				}
				dialog_payType.dismiss();
			}
		});
		
		// The Back key cancels the dialog and follows the same optional or forced rule as the
		// cancel button.
		dialog_payType.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(bForce == false) {
					MainStart();
				} else {
					finish();
				}	
				dialog.dismiss();	
			}
		});
		
		// Touches outside are ignored so the user must choose a button or press Back.
		dialog_payType.setCanceledOnTouchOutside(false);
		dialog_payType.show();
		
		return true;
	}
	
	/**
	 * Returns 1, 0 or -1 as the first number is greater, equal or smaller. If either segment is
	 * not a plain integer, such as "2beta", the exception is printed and 0 is returned, so that
	 * segment counts as equal.
	 */
	private int compareNum(String str1, String str2) {
		int reval = 0;
		try {
			int n1 = Integer.parseInt(str1);
			int n2 = Integer.parseInt(str2);
			if (n1 > n2) {
				reval = 1;
			} else if (n1 == n2) {
				reval = 0;
			} else {
				reval = -1;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return reval;
	}
	
	/**
	 * Parses a configuration reply passed as the String in msg.obj and caches it the same way
	 * MainStart's success callback does, then opens the next screen. A null obj skips parsing and
	 * always opens the tab screen, without the first-startup check.
	 */
	private Handler handler_appConfig = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String strResult = (String) msg.obj;
			if (strResult != null) {			
				Log.d("response", strResult);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(strResult);
					if (jsonObj.getBoolean("successful") == false) {
						Toast.makeText(SplashActivity.this, "ERROR:" + jsonObj.optString("msg").toString(), Toast.LENGTH_LONG).show();
					} else {
						// Unlike MainStart, this path does not store "alertMessage"; only the
						// nested URLs are cached here.
						JSONObject urls = jsonObj.optJSONObject("urls");
						if(urls != null)
						{
							if(urls.optString("myCompRegistrationUrl") != null)
							{
								if (!Tools.getCompRegistrationUrl(SplashActivity.this).equals(urls.optString("myCompRegistrationUrl"))){
									Tools.setCompRegistrationUrl(SplashActivity.this, urls.optString("myCompRegistrationUrl"));
								}
							}
							
							if(urls.optString("thirdpartyBindingUrlNike") != null)
							{
								if (!Tools.getThirdPartyBindingUrl(SplashActivity.this).equals(urls.optString("thirdpartyBindingUrlNike"))){
									Tools.setThirdPartyBindingUrl(SplashActivity.this, urls.optString("thirdpartyBindingUrlNike"));
								}
							}
							
							if(urls.optString("myScoreUrl") != null)
							{
								if (!Tools.getScoreUrl(SplashActivity.this).equals(urls.optString("myScoreUrl"))){
									Tools.setScoreUrl(SplashActivity.this, urls.optString("myScoreUrl"));
								}
							}
							
							if(urls.optString("myPhotoUrl") != null)
							{
								if (!Tools.getPhotoUrl(SplashActivity.this).equals(urls.optString("myPhotoUrl"))){
									Tools.setPhotoUrl(SplashActivity.this, urls.optString("myPhotoUrl"));
								}
							}
							
							if(urls.optString("myCertificateUrl") != null)
							{
								if (!Tools.getCertificateUrl(SplashActivity.this).equals(urls.optString("myCertificateUrl"))){
									Tools.setCertificateUrl(SplashActivity.this, urls.optString("myCertificateUrl"));
								}
							}
						}
						
						if(jsonObj.optString("wonderfulRecommendedUrl") != null)
						{
							if (!Tools.getWonderfulRecommendedUrl(SplashActivity.this).equals(jsonObj.optString("wonderfulRecommendedUrl"))){
								Tools.setWonderfulRecommendedUrl(SplashActivity.this, jsonObj.optString("wonderfulRecommendedUrl"));
							}
						}
						if(jsonObj.optString("integralRuleUrl") != null)
						{
							if (!Tools.getIntegralRuleUrl(SplashActivity.this).equals(jsonObj.optString("integralRuleUrl"))){
								Tools.setIntegralRuleUrl(SplashActivity.this, jsonObj.optString("integralRuleUrl"));
							}
						}
						if(jsonObj.optString("registrationInstructionsUrl") != null)
						{
							if (!Tools.getRegistrationInstructionsUrl(SplashActivity.this).equals(jsonObj.optString("registrationInstructionsUrl"))){
								Tools.setRegistrationInstructionsUrl(SplashActivity.this, jsonObj.optString("registrationInstructionsUrl"));
							}
						}
						if(jsonObj.optString("sharingDynamicUrl") != null)
						{
							if (!Tools.getSharingDynamicUrl(SplashActivity.this).equals(jsonObj.optString("sharingDynamicUrl"))){
								Tools.setSharingDynamicUrl(SplashActivity.this, jsonObj.optString("sharingDynamicUrl"));
							}
						}
						
						if(jsonObj.optString("verificationModeForBindingMobile") != null)
						{
							if (!Tools.getVerificationModeForBindingMobile(SplashActivity.this).equals(jsonObj.optString("verificationModeForBindingMobile"))){
								Tools.setVerificationModeForBindingMobile(SplashActivity.this, jsonObj.optString("verificationModeForBindingMobile"));
							}
						}
						if(jsonObj.optString("verificationModeForReg") != null)
						{
							if (!Tools.getVerificationModeForReg(SplashActivity.this).equals(jsonObj.optString("verificationModeForReg"))){
								Tools.setVerificationModeForReg(SplashActivity.this, jsonObj.optString("verificationModeForReg"));
							}
						}
						
						// As above, a missing array throws and skips the rest, but the finally
						// block still starts the next activity.
						JSONArray blood = jsonObj.getJSONArray("blood");
						if (blood != null) {
							if(!Tools.getArray(SplashActivity.this, "blood").equals(blood.toString())) {
								Tools.setArray(SplashActivity.this, "blood", blood.toString());
							}
						}
						
						JSONArray profession = jsonObj.getJSONArray("profession");
						if (profession != null) {
							if(!Tools.getArray(SplashActivity.this, "profession").equals(profession.toString())) {
								Tools.setArray(SplashActivity.this, "profession", profession.toString());
							}
						}
						
						JSONArray physicalCondition = jsonObj.getJSONArray("physicalCondition");
						if (physicalCondition != null) {
							if(!Tools.getArray(SplashActivity.this, "physicalCondition").equals(physicalCondition.toString())) {
								Tools.setArray(SplashActivity.this, "physicalCondition", physicalCondition.toString());
							}
						}
						
						JSONArray yearsForRunning = jsonObj.getJSONArray("yearsForRunning");
						if (yearsForRunning != null) {
							if(!Tools.getArray(SplashActivity.this, "yearsForRunning").equals(yearsForRunning.toString())) {
								Tools.setArray(SplashActivity.this, "yearsForRunning", yearsForRunning.toString());
							}
						}
						
						JSONArray brand = jsonObj.getJSONArray("brand");
						if (brand != null) {
							if(!Tools.getArray(SplashActivity.this, "brand").equals(brand.toString())) {
								Tools.setArray(SplashActivity.this, "brand", brand.toString());
							}
						}
						
						JSONArray education = jsonObj.getJSONArray("education");
						if (education != null) {
							if(!Tools.getArray(SplashActivity.this, "education").equals(education.toString())) {
								Tools.setArray(SplashActivity.this, "education", education.toString());
							}
						}
						
						JSONArray yearlySalaries = jsonObj.getJSONArray("yearlySalaries");
						if (yearlySalaries != null) {
							if(!Tools.getArray(SplashActivity.this, "yearlySalaries").equals(yearlySalaries.toString())) {
								Tools.setArray(SplashActivity.this, "yearlySalaries", yearlySalaries.toString());
							}
						}
						JSONArray industry = jsonObj.getJSONArray("industry");
						if (industry != null) {
							if(!Tools.getArray(SplashActivity.this, "industry").equals(industry.toString())) {
								Tools.setArray(SplashActivity.this, "industry", industry.toString());
							}
						}						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					Intent intent = null;
					if(Tools.isFirstStartup(SplashActivity.this))
					{
						intent = new Intent(SplashActivity.this, PageGuideActivity.class);
					}
					else
					{
						intent = new Intent(SplashActivity.this, MarathonTabActivity.class);
					}
					startActivity(intent);
					finish();
				}
			} else {
				// This branch ignores first startup and always goes to the tab screen.
				Intent intent = new Intent(SplashActivity.this, MarathonTabActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};
}
