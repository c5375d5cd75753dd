/*
 * Lets the user pick a city and returns it as the activity result. AsynLoadList fetches the city
 * index with a signed GET, or opens login when no token is stored and reloads through
 * onActivityResult once login succeeds. The success callback fills hotList and list, lays out the
 * hot-city header with initHotList, and attaches the adapter and QuickAlphabeticBar. Tapping a
 * hot-city label or a list row puts "cityCode" and "name" extras into the result and finishes with
 * RESULT_OK. The click handlers read list and hotList at click time.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.adapter.CityListAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.widget.QuickAlphabeticBar;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityActivity extends SwipeBackActivity {
	private String token;
	private ListView listview;
	/**
	 * Rows in server order, each map holding the city fields plus "Key", the first letter of its
	 * group; index i is ListView position i + 1 because of the header.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Hot-city maps carry an empty "Key" because they are not grouped by letter.
	 */
	List<Map<String, Object>> hotList = new ArrayList<Map<String, Object>>();
	/**
	 * Subtracted from the remaining row width after each label; it equals the left and right label
	 * margins, 20 + 20.
	 */
	final int itemMargins = 40;
	final int itemLeftMargins = 20;
	final int itemRightMargins = 20;
	final int lineMargins = 20;
	private ViewGroup container = null;
	private QuickAlphabeticBar alphabeticBar;
	private LinearLayout list_headview;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_layout);
		ImageView backButton = (ImageView) findViewById(R.id.btn_back);
		listview = (ListView) findViewById(R.id.city_list);
		alphabeticBar = (QuickAlphabeticBar) findViewById(R.id.city_fast_scroller);
		// 通过 LayoutInflater获取ListView 头
		list_headview = (LinearLayout) getLayoutInflater().inflate(R.layout.list_headview, null);
		// 通过ListView 头获取热门城市标签
		container = (ViewGroup) list_headview.findViewById(R.id.hotLayout);
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		AsynLoadList();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CityActivity.this.scrollToFinishActivity();
			}

		});
	}

	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}

	/**
	 * Flows hot-city labels into rows greedily. For example, a list width of 1000 leaves 910; a
	 * label measuring 100 text plus 30 padding leaves round(910 - 130) - 40 = 740 for the next
	 * one, and a label that doesn't fit starts a new row.
	 */
	private void initHotList() {

		// Reads the measured width, which exists because this runs from the network callback after
		// the layout has been drawn; 45 is taken off each side.
		int listImageMaxWidth = listview.getMeasuredWidth() - 45 * 2;// listview的宽度
		LayoutInflater inflater = getLayoutInflater();
		Paint paint = new Paint();
		// This view is never shown; it supplies the padding and text size so that Paint measures
		// text the same way the real labels render it.
		TextView testView = (TextView) inflater.inflate(R.layout.label_item, null);// 用于测量 TextView的paddingLeft、paddingRight以及一些其他与实例相关的参数。
		int itemPadding = testView.getCompoundPaddingLeft() + testView.getCompoundPaddingRight();

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(itemLeftMargins, 0, itemRightMargins, 0);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.setMargins(itemLeftMargins, 0, itemRightMargins, 0);
		paint.setTextSize(testView.getTextSize());

		LinearLayout currentLayout = new LinearLayout(this);
		currentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		currentLayout.setOrientation(LinearLayout.HORIZONTAL);
		container.addView(currentLayout);
		// 子View的新布局
		LinearLayout.LayoutParams newLineParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		newLineParm.setMargins(0, lineMargins, 0, 0);
		int currentTotalContentWidth = listImageMaxWidth;
		boolean isFirstItem = true;

		for (int i = 0; i < hotList.size(); i++) {

			String name = hotList.get(i).get("name").toString();

			float itemTextWidth = paint.measureText(name);

			float totalCurrentViewWidth = itemTextWidth + itemPadding;

			// The first label is always placed even if it is wider than the row, so an overlong
			// name can't leave an empty first row.
			if (currentTotalContentWidth > totalCurrentViewWidth || isFirstItem) {// 可以放得下，第一个总放在第一行
				if (isFirstItem) {
					addItemView(inflater, currentLayout, params1, name, i);
					isFirstItem = false;
				} else {
					addItemView(inflater, currentLayout, params2, name, i);
				}

			} else {// 放不下时

				// Before a new row starts, the last label on the full row gets plain WRAP_CONTENT
				// params, which drops both of its margins.
				resetTextViewMarginsRight(currentLayout);// 重新设置侄子节点的布局，主要是MarginRight

				currentLayout = new LinearLayout(CityActivity.this);
				currentLayout.setLayoutParams(newLineParm);
				currentLayout.setOrientation(LinearLayout.HORIZONTAL);

				addItemView(inflater, currentLayout, params1, name, i);
				container.addView(currentLayout);

				// The row width resets to the full width; the line after the if-else then
				// subtracts the label just placed on the new row.
				currentTotalContentWidth = listImageMaxWidth;// 新换了一行，因此宽度要重置回去
			}

			// Adding 0.5f rounds to the nearest int before truncation: 910 - 129.6 + 0.5 = 780.9
			// gives 780, and minus 40 leaves 740.
			currentTotalContentWidth = (int) (currentTotalContentWidth - totalCurrentViewWidth + 0.5f) - itemMargins;

		}

	}

	private void resetTextViewMarginsRight(ViewGroup viewGroup) {// viewGroup为LinearLayout

		TextView textView = (TextView) viewGroup.getChildAt(viewGroup.getChildCount() - 1);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		textView.setLayoutParams(params);
	}

	/**
	 * i is final so the click handler looks up hotList at that index when it is tapped.
	 */
	private void addItemView(LayoutInflater inflater, final ViewGroup viewGroup, ViewGroup.LayoutParams params, String name, final int i) {

		TextView textView = (TextView) inflater.inflate(R.layout.label_item, null);

		textView.setText(name);

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, Object> mapobj = hotList.get(i);
				Intent data = new Intent();
				data.putExtra("cityCode", (String) mapobj.get("cityCode"));
				data.putExtra("name", (String) mapobj.get("name"));
				setResult(RESULT_OK, data);
				CityActivity.this.scrollToFinishActivity();
			}
		});

		viewGroup.addView(textView, params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 登录成功后加载城市列表
		if (requestCode == 1 && resultCode == RESULT_OK) {
			AsynLoadList();
		}
	}

	private void AsynLoadList() {
		// The token is re-read on every call so a reload after login picks up the newly stored
		// token.
		token = Tools.getToken(getApplicationContext());
		if ("".equals(token)) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
		} else {
			String url = Constants.SERVER_URL + Constants.CITYList_URL + "&os_type=" + Constants.CHANNEL + "&os_version="
					+ Tools.getOSVersion() + "&app_version=" + Tools.getVersion(this) + "&app_language="
					+ this.getResources().getConfiguration().locale.getLanguage() + "&channel=" + Constants.CHANNEL + "&token=" + token;
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// The signature covers only the query string, because this GET sends no form params.
			String sign = Tools.CreateSign(url.substring(url.indexOf("?") + 1));
			client.addHeader("Authorization", sign);
			Tools.showProgress(this, "加载中，请稍候...");
			client.get(this, url, params, new AsyncHttpResponseHandler() {
				private CityListAdapter adapter;

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(CityActivity.this, "获取城市列表失败", Toast.LENGTH_SHORT).show();
					Tools.cancelProgress();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					try {
						String data = new String(response, "UTF-8");
						Log.d("response", data);
						JSONObject object = new JSONObject(data);
						if (object.getBoolean("successful")) {
							// Both lists are cleared before refilling so that a reload doesn't
							// duplicate entries.
							list.clear();
							hotList.clear();
							JSONObject indexs = object.optJSONObject("data");
							JSONArray array = indexs.optJSONArray("cityIndex");
							JSONArray hots = indexs.optJSONArray("hotCities");
							Log.d("array", array.toString());
							if (hots != null) {
								for (int index = 0; index < hots.length(); index++) {
									JSONObject obj = hots.getJSONObject(index);
									Map<String, Object> map = new HashMap<String, Object>();
									map = Tools.getMap(obj.toString());
									map.put("Key", "");
									hotList.add(map);
								}
							}
							for (int i = 0; i < array.length(); i++) {
								JSONObject arrayobj = array.getJSONObject(i);
								// 取key
								String Key = arrayobj.optString("cityFirstAlphabet");
								Log.d("key", Key);
								// 拿到cities数组
								JSONArray cities = arrayobj.optJSONArray("cities");
								if (cities != null) {
									for (int index = 0; index < cities.length(); index++) {
										JSONObject obj = cities.getJSONObject(index);
										Map<String, Object> map = new HashMap<String, Object>();
										map = Tools.getMap(obj.toString());
										map.put("Key", Key);
										list.add(map);
									}
								}
							}
							initHotList();
							// The header is added as not selectable and sits at position 0, which
							// is why the row click handler subtracts one.
							listview.addHeaderView(list_headview, null, false);
							adapter = new CityListAdapter(CityActivity.this, list, alphabeticBar);
							listview.setAdapter(adapter);
							alphabeticBar.setListView(listview);
							alphabeticBar.setHight(alphabeticBar.getHeight());
							alphabeticBar.setVisibility(View.VISIBLE);
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									// Position 0 is the header, so only positions 1 and above map
									// to list.get(position - 1).
									if (position > 0) {
										Map<String, Object> mapobj = list.get(position - 1);
										Intent data = new Intent();
										data.putExtra("cityCode", (String) mapobj.get("cityCode"));
										data.putExtra("name", (String) mapobj.get("name"));
										setResult(RESULT_OK, data);
										CityActivity.this.scrollToFinishActivity();
									}

								}
							});
						} else {
							Tools.TokenIsValid(CityActivity.this, object);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs after the try block, including after a caught exception, so the dialog
					// also closes when parsing fails.
					Tools.cancelProgress();
				}
			});
		}
	}

}
