/*
 * Shows a login form with username, password and an image verification code, fetches the code
 * image from the server on start, and posts the credentials with the image token to the server's
 * login method. imageToken is shared state: it stays null until the first image response succeeds,
 * and both the refresh link and the login request read it. A server-accepted login whose password
 * also passes the local strength checks stores the token and returns RESULT_OK, passing back any
 * map the caller supplied. Otherwise ChangePwdActivity is opened, and this screen closes only when
 * that screen reports RESULT_OK through onActivityResult.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.extend.SerializableMap;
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

public class LoginActivity extends SwipeBackActivity
{
	private ImageView login_back;
	private EditText login_user, login_password;
	private TextView forgetpw;
	private Button btn_register;
	private Button btn_login;
	private ImageView btn_clear_user;
	private ImageView btn_clear_pwd;
	/**
	 * Filled from the form on each login click and read again by the async response handler, whose
	 * strength check uses the raw password.
	 */
	protected String user;
	protected String password;
	private SwipeBackLayout mSwipeBackLayout;
	private EditText picverifi_gencode;
	private TextView changepic_text;
	private ImageView img_piccode;
	/**
	 * Copy of the code field taken at click time, used only for the empty check; the request reads
	 * the field again.
	 */
	private String gencodeString;
	/**
	 * Set only by a successful first-image response; regenerate requests reuse it and the login
	 * request sends it with the typed code.
	 */
	private String imageToken;
	private String registrationCodeImage;
	/**
	 * Optional map taken from the caller's "map" extra; when present it is put into every
	 * RESULT_OK intent so the caller gets it back after login.
	 */
	private SerializableMap serializableMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_layout);
		// 初始化控件
		init();
		// The left-edge swipe closes the activity; the transparent scrim keeps the screen below
		// undimmed while dragging.
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		Bundle bundle = getIntent().getExtras();// 获得传递的参数
		if (bundle != null)
		{
			// The map extra is optional; without it serializableMap stays null and results carry
			// no map.
			if (bundle.get("map")!=null) {
				serializableMap = (SerializableMap) bundle.get("map");
			}
		}
		// Starts the first code-image request; until it succeeds imageToken is null.
		AsyncGetPicCode();
		
		login_user.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// The clear icon shows only while the field has text; the isShown check skips
				// setting VISIBLE when the icon is already showing.
				if (login_user.getText().toString().equals(""))
				{
					btn_clear_user.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (!btn_clear_user.isShown())
					{
						btn_clear_user.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		login_password.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Same rule as the username field, applied to the password clear icon.
				if (login_password.getText().toString().equals(""))
				{
					btn_clear_pwd.setVisibility(View.INVISIBLE);
				}
				else
				{
					if (!btn_clear_pwd.isShown())
					{
						btn_clear_pwd.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		
		btn_clear_user.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setText also fires the text watcher, which hides the icon as well.
				login_user.setText("");
				btn_clear_user.setVisibility(View.INVISIBLE);
			}
		});
		
		btn_clear_pwd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				login_password.setText("");
				btn_clear_pwd.setVisibility(View.INVISIBLE);
			}
		});
		
		forgetpw.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LoginActivity.this,
						ForgetpwActivity.class);
				// Request code 2 has no branch in onActivityResult, so returning from the
				// forgot-password screen leaves this activity open.
				startActivityForResult(intent, 2);
			}
		});
		
		btn_register.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				// Request code 1 shares the RESULT_OK handling with the change-password screen: a
				// successful registration also closes this activity.
				startActivityForResult(intent, 1);
			}
		});
		
		btn_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				user = login_user.getText().toString();
				password = login_password.getText().toString();
				gencodeString = picverifi_gencode.getText().toString();
				// Checks run in the order username, password, code, so only the first empty field
				// gets a toast and no request is sent.
				if (user.equals("") || user.equals(null))
				{
					Toast.makeText(LoginActivity.this, "用户名不能为空!",
							Toast.LENGTH_SHORT).show();
				}
				else if ( password.equals("") || password.equals(null))
				{
					Toast.makeText(LoginActivity.this, "密码不能为空!",
							Toast.LENGTH_SHORT).show();
				}
				else if (gencodeString.equals("") || gencodeString.equals(null))
				{
					Toast.makeText(LoginActivity.this, "验证码不能为空!",
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					AsyncLogin();
				}
			}
		});
		
		login_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scrollToFinishActivity();
			}
		});
		
		changepic_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the current token; while it is still null or empty, AsyncGetPicCodeAngin
				// falls back to a fresh first request.
				AsyncGetPicCodeAngin(imageToken);
			}
		});
		
	}
	
	private void init()
	{
		login_back = (ImageView) findViewById(R.id.login_back);
		login_user = (EditText) findViewById(R.id.login_user);
		login_password = (EditText) findViewById(R.id.login_password);
		forgetpw = (TextView) findViewById(R.id.forgetpw);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_clear_user = (ImageView) findViewById(R.id.clear_user);
		btn_clear_pwd = (ImageView) findViewById(R.id.clear_password);
		btn_clear_user.setVisibility(View.INVISIBLE);
		btn_clear_pwd.setVisibility(View.INVISIBLE);
		picverifi_gencode = (EditText)findViewById(R.id.picverifi_gencode);
		// Numeric keyboard for the code field.
		picverifi_gencode.setInputType(InputType.TYPE_CLASS_NUMBER);
		changepic_text = (TextView)findViewById(R.id.changepic_text);
		changepic_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		changepic_text.getPaint().setAntiAlias(true);//抗锯齿 
		
		img_piccode = (ImageView)findViewById(R.id.img_piccode);
	}
	
	private void AsyncLogin()
	{
		// The query carries the method name plus client metadata; the language here comes from the
		// device locale, while the image requests send a fixed value.
		final String url = Constants.SERVER_URL + "?method=shm.member.login&os_type=android&os_version="
				+ Tools.getOSVersion() + "&app_version="
				+ Tools.getVersion(this) + "&app_language="
				+ this.getResources().getConfiguration().locale.getLanguage()
				+ "&channel=android";
				
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("username", user);
		// Only an MD5 hash of the password with a fixed suffix appended is sent; the raw password
		// stays in the field for the local strength check after the response.
		params.put("password", Tools.md5(password + "!@#$")); // MD5加密
		params.put("deviceToken", Tools.getDeviceToken(this));
		// The code is read straight from the field again, not from gencodeString.
		params.put("registrationCode", picverifi_gencode.getText().toString());
		params.put("imageToken", imageToken);
		// The signed text is the query string after '?', then '&', then the encoded form params,
		// e.g. "method=shm.member.login&...&channel=android&" followed by the params; any change
		// to the URL or params changes the signature.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&" + params.toString()));
		client.setTimeout(30000); // 设置超时
		// Both callbacks cancel the progress dialog first, so it clears even when parsing later
		// fails.
		Tools.showProgress(this, "正在登录");
		client.post(LoginActivity.this, url, params,
				new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response)
					{
						String responseStr;
						try
						{
							Tools.cancelProgress();
							responseStr = new String(response, "UTF-8");
							JSONObject object = new JSONObject(responseStr);
							// A false "successful" flag shows the server's errorDesc; a missing
							// flag or a malformed body throws JSONException, which is only
							// printed.
							if (object.getBoolean("successful"))
							{
								
								String token = object.getString("token");
								// The server accepted the login either way; the typed password
								// must also pass checkPassword and not be a keyboard run,
								// otherwise the user is sent to change it with the new token,
								// which that path does not store.
								if(SecurityUtils.checkPassword(password) && ! SecurityUtils.isKeyBoardContinuousChar(password)){
									Toast.makeText(LoginActivity.this, "登录成功",
											Toast.LENGTH_SHORT).show();
									// The token is saved only on this path, before the result is
									// returned.
									Tools.setToken(getApplicationContext(), token);
									if (serializableMap == null) {
										Intent intent  = new Intent();
										setResult(RESULT_OK, intent);
									} else {
										Intent intent  = new Intent();
										intent.putExtra("map", serializableMap);
										setResult(RESULT_OK, intent);
									}
									finish();	
								}else{
									Toast.makeText(LoginActivity.this, "登录成功。为了您的帐号安全，请修改密码",
											Toast.LENGTH_SHORT).show();
									Intent intent = new Intent(LoginActivity.this,ChangePwdActivity.class);
									intent.putExtra("token", token);
									// Request code 1: when ChangePwdActivity returns RESULT_OK,
									// onActivityResult forwards its intent and closes this screen.
									startActivityForResult(intent, 1);
								}
							}
							else
							{
								String errorDesc = object.getString("errorDesc");
								Toast.makeText(LoginActivity.this, errorDesc,
										Toast.LENGTH_SHORT).show();
								
							}
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e)
					{
						Tools.cancelProgress();
						Toast.makeText(LoginActivity.this, "登录失败",
								Toast.LENGTH_SHORT).show();
					}
					
				});
	}
	

	
	/**
	 * 获取图验证码
	 */
	private void AsyncGetPicCode(){
		// Uses the build release string and a fixed "zh" language, and signs only the query string
		// because no params are sent.
		final String url = Constants.SERVER_URL + "?method=shm.member.registration.generateCodeImage&os_type=android&os_version=" +
				Build.VERSION.RELEASE + "&app_version=" + Tools.getVersion(this) + "&app_language=" + "zh" 
				+"&channel=android" ;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
	    client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1)));
		client.get(LoginActivity.this, url,
		          new AsyncHttpResponseHandler() {
		              @Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					    	String responseStr;
					    	try
							{
					    		responseStr = new String(response,"UTF-8");
					    		Log.d("response", responseStr);
					    		JSONObject object = new JSONObject(responseStr);
					    		if(object.getBoolean("successful"))
					    		{
					    			// getString throws JSONException when msg is missing, so such
					    			// a reply leaves the image and token unchanged.
					    			object.getString("msg");
					    			JSONObject dataobject = object.optJSONObject("data");
					    			// Stores the token that the regenerate and login requests
					    			// depend on.
					    			imageToken = dataobject.getString("imageToken");
					    		    registrationCodeImage = dataobject.getString("registrationCodeImage");
					    		    // The image arrives as a Base64 string; stringtoBitmap turns
					    		    // it into a bitmap, or null if decoding fails.
					    		    Bitmap bm = stringtoBitmap(registrationCodeImage);
					    			img_piccode.setImageBitmap(bm);
					    		    
					    		}
					    		else
					    		{
					    			String errorDesc = object.getString("errorDesc");
					    			Toast.makeText(LoginActivity.this, errorDesc,
											Toast.LENGTH_LONG).show();
								}
							} catch (UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
		              }
					@Override
					public void onFailure(int httpStatusCode, Header[] headers,
							byte[] errorResponse, Throwable e)
					{
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.failure_desc),
								Toast.LENGTH_SHORT).show();
					}
		          });
	}
	
	/**
	 * 刷新 重新获取图验证码
	 * @param picToken
	 */
	private void AsyncGetPicCodeAngin(String picToken){
		// With no token yet, there is nothing to regenerate against, so this falls back to a first
		// request, which also sets imageToken.
		if(picToken == null || picToken.equals(""))
		{
			AsyncGetPicCode(); // 第一次获取失败，还没有imageToken时重新获取
			return ;
		}
		final String url = Constants.SERVER_URL + "?method=shm.member.registration.regenerateCodeImage&os_type=android&os_version="
				+Build.VERSION.RELEASE+ "&app_version=" + Tools.getVersion(this) + "&app_language=" + "zh" 
				+"&channel=android" ;
		System.out.println(url);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("imageToken", picToken);
	    // Signed like the login: the query string, '&', then the imageToken param string.
	    client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&" + params.toString()));
		client.get(LoginActivity.this, url,params,
		          new AsyncHttpResponseHandler() {
		              @Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					    	String responseStr;
					    	try
							{
					    		responseStr = new String(response,"UTF-8");
					    		Log.d("response", responseStr);
					    		JSONObject object = new JSONObject(responseStr);
					    		if(object.getBoolean("successful"))
					    		{
					    			object.getString("msg");
					    			JSONObject dataobject = object.optJSONObject("data");
					    		    // Only the image is replaced; imageToken keeps its earlier
					    		    // value for the next login or refresh.
					    		    registrationCodeImage = dataobject.getString("registrationCodeImage");
					    		    Bitmap bm = stringtoBitmap(registrationCodeImage);
					    			img_piccode.setImageBitmap(bm);
					    		    
					    		}
					    		else
					    		{
					    			String errorDesc = object.getString("errorDesc");
					    			Toast.makeText(LoginActivity.this, errorDesc,
											Toast.LENGTH_LONG).show();
				    			}
							} catch (UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
		              }
					@Override
					public void onFailure(int httpStatusCode, Header[] headers,
							byte[] errorResponse, Throwable e)
					{
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.failure_desc), Toast.LENGTH_SHORT).show();
					}
		          });
	}
	
	
	/**
	 * base64转为bitmap
	 */
	public Bitmap stringtoBitmap(String string){
		// Stays null when Base64 decoding throws (caught below) or when the bytes are not a
		// decodable image, since decodeByteArray then returns null.
		Bitmap bitmap=null;
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 (registration or change-password) acts; code 2 from the
		// forgot-password screen falls through to default.
		switch (requestCode)
		{
			case 1:
				if (resultCode == RESULT_OK)
				{
					// Forwards the child's result intent, adding the caller's map when one came
					// in, so the original caller sees the same extras as after a direct login.
					if (serializableMap == null) {
						setResult(RESULT_OK, data);
					} else {
						data.putExtra("map", serializableMap);
						setResult(RESULT_OK, data);
					}	
					scrollToFinishActivity();
				}
			
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back uses the swipe-out close instead of the default finish.
		scrollToFinishActivity();
	}
	
}
