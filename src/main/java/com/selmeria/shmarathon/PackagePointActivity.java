/*
 * Fetches the package-point links for the competition code passed in the intent and shows them as
 * two rows, outdoor and indoor. Each row carries a URL and title; a tap opens WebViewActivity with
 * those and sharing enabled. The request needs a stored token: without one, login opens, and
 * onActivityResult repeats the load after a successful login. The list is shared with the adapter,
 * so rows appended in the response callback appear after notifyDataSetChanged.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.selmeria.shmarathon.adapter.PackagePointAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打包点
 */
public class PackagePointActivity extends SwipeBackActivity {
	private SwipeBackLayout mSwipeBackLayout;
	private ListView listview;
	/**
	 * The same list instance is handed to the adapter, so rows appended here show up once the
	 * adapter is notified; nothing clears it, so each successful load adds two more rows.
	 */
	private List<Map<String, Object>> listInfo = new ArrayList<Map<String, Object>>();
	private PackagePointAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_point_layout);
		ImageView btn_goBack = (ImageView) this.findViewById(R.id.btn_back);
		listview=(ListView) findViewById(R.id.listview);
		adapter=new PackagePointAdapter(PackagePointActivity.this, listInfo);
		listview.setAdapter(adapter);
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		// Read from the intent extras each time; a null value is concatenated into the URL as the
		// text "null".
		String competitionCode=this.getIntent().getStringExtra("competitionCode");
		AsynLoadItem(competitionCode);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(PackagePointActivity.this, WebViewActivity.class);
				// Every row needs non-null "url" and "title" values because toString is called on
				// them. optString gives "" when the key is absent from the response.
				intent.putExtra("Url", listInfo.get(position).get("url").toString());
				intent.putExtra("Titlebar", listInfo.get(position).get("title").toString());
				intent.putExtra("Share", true);
				PackagePointActivity.this.startActivity(intent);
			}
		});
		btn_goBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
	}

	/**
	 * 获取打包点的导航链接
	 */
	private void AsynLoadItem(String competitionCode) {
		// With no token, the user goes to login with request code 1 and no request is sent; the
		// list is loaded in onActivityResult once the login succeeds.
		if("".equals(Tools.getToken(this))){
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			Intent login = new Intent(PackagePointActivity.this,
					LoginActivity.class);
			this.startActivityForResult(login, 1);
			return;
		}
		Tools.showProgress(PackagePointActivity.this, "正在获取数据，请稍候...");
		AsyncHttpResponseHandler response = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(PackagePointActivity.this, "获取导航链接失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				Tools.cancelProgress();
				try {
					String json = new String(responseBody, "UTF-8");
					Log.d("response", json);
					JSONObject obj = new JSONObject(json);
					Boolean ok = obj.getBoolean("successful");
					if (ok) {
						// A response without a "data" object raises JSONException here, which
						// lands in the catch below and adds no rows.
						JSONObject data = obj.getJSONObject("data");
						if(data != null){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("itemName", getResources().getString(R.string.guide_outdoor));
							// Rows are always added in the order outdoor then indoor, so list
							// position 0 is outdoor and 1 is indoor.
							map.put("url", data.optString("packagePoint_amapHref"));
							map.put("title", getResources().getString(R.string.guide_outdoor));
							map.put("type", "outdoor");
							listInfo.add(map);
							
							Map<String, Object> map1 = new HashMap<String, Object>();
							map1.put("itemName", getResources().getString(R.string.guide_indoor));
							map1.put("url", data.optString("packagePoint_IndoorHref"));
							map1.put("title", getResources().getString(R.string.guide_indoor));
							map1.put("type", "indoor");
							listInfo.add(map1);
							adapter.notifyDataSetChanged();
						}
					} else {
						Tools.TokenIsValid(PackagePointActivity.this,obj);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// The token is deliberately the last parameter, so cutting at "&token=" for the log drops
		// it and everything after it. The language comes from the device locale, for example "zh"
		// or "en".
		String url = Constants.SERVER_URL+"?method="+"shm.competition.packagePoint"+"&competitionCode="+competitionCode
				+ "&os_type=android" + "&os_version="+ Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(PackagePointActivity.this) 
				+ "&app_language="+ this.getResources().getConfiguration().locale.getLanguage() 
				+ "&channel=android"+"&token="+Tools.getToken(PackagePointActivity.this);
		// 日志中不输出token
		Log.d("send", url.substring(0, url.indexOf("&token=")));
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The signature covers the whole query after "?", token included. params is empty, so
		// nothing is appended to the signed string or the request.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?")+1)));
		client.get(this, url, params, response);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the login started with request code 1 repeats the load,
		// using the competition code still in this screen's intent.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			AsynLoadItem(getIntent().getStringExtra("competitionCode"));
		}
	}

	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
}
