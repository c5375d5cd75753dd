/*
 * A swipe-back screen that fetches the nationality list, shows it grouped by letter with a
 * QuickAlphabeticBar jump index, and returns the tapped entry's nationalityCode and name as
 * RESULT_OK extras. onCreate wires views and handlers, then AsynLoadList sends a signed GET.
 * onSuccess fills list, copying each item's alpha into Key for CityListAdapter, and then attaches
 * the adapter and the bar. The back button, back key and item click all leave through
 * scrollToFinishActivity, so the exit is animated.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selmeria.shmarathon.adapter.CityListAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.widget.QuickAlphabeticBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择国籍：返回 nationalityCode 与 name
 */
public class NationalityListActivity extends SwipeBackActivity {
	private ListView listview;
	private QuickAlphabeticBar alphabeticBar;
	/**
	 * Filled once from the response; item clicks index it by list position, which matches because
	 * the adapter holds this same list.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nationality_list_layout);
		listview = (ListView) findViewById(R.id.nationality_list);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
		SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
		// The scrim is transparent, and swipe-back is tracked from the left edge only.
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// An item missing either key throws a NullPointerException on toString.
				data.putExtra("nationalityCode", list.get(position).get("nationalityCode").toString());
				data.putExtra("name", list.get(position).get("name").toString());
				setResult(RESULT_OK, data);
				scrollToFinishActivity();
			}
		});
		AsynLoadList();
	}

	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}

	private void AsynLoadList() {
		// Client details are appended to the query string, which is what gets signed below.
		String url = Constants.SERVER_URL + Constants.NATIONALITY_URL + "&os_type=android&os_version=" + Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(this) + "&app_language=zh&channel=android";
		AsyncHttpClient client = new AsyncHttpClient();
		// The Authorization header holds Tools.CreateSign of everything after the first '?'.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1)));
		Tools.showProgress(this, "加载中，请稍候...");
		// Empty RequestParams send the URL exactly as it was built and signed.
		client.get(this, url, new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Tools.cancelProgress();
				Toast.makeText(NationalityListActivity.this, R.string.nationality_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Tools.cancelProgress();
				try {
					JSONObject object = new JSONObject(new String(responseBody, "UTF-8"));
					// When successful is false, the object goes to Tools.TokenIsValid and the list
					// stays empty.
					if (object.getBoolean("successful")) {
						JSONArray array = object.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							Map<String, Object> map = Tools.getMap(array.getJSONObject(i).toString());
							// Key is copied from alpha because CityListAdapter groups rows and
							// builds the letter index from Key.
							map.put("Key", map.get("alpha"));
							list.add(map);
						}
						listview.setAdapter(new CityListAdapter(NationalityListActivity.this, list, alphabeticBar));
						alphabeticBar.setListView(listview);
					} else {
						Tools.TokenIsValid(NationalityListActivity.this, object);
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
