/*
 * Shows the signed-in member's points applications in three tabs, numbered 0 to 2, each with its
 * own pull-to-refresh list, adapter, backing list of maps and loaded flag. applyType holds the
 * visible tab. ResetView switches the highlighting and visibility, and AsynLoadList fetches that
 * tab's rows with a signed GET, replacing the backing list before notifying the adapter. Tabs load
 * lazily on first selection, and a pull reloads the current tab. Tapping an available item opens
 * PointsApplyActivity for a result, which either closes this screen with the same result or
 * reloads data.
 */
package com.selmeria.shmarathon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.adapter.PointsApplyListAdapter;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsApplyListActivity extends SwipeBackActivity {

	private Button btn_apply_available,btn_apply_waiting,btn_apply_finish;
	private LinearLayout applyAvailableContent,applyWaitingContent,applyFinishContent;
	private PullToRefreshListView listviewAvailable,listviewWaiting,listviewFinish;
	private PointsApplyListAdapter adapterAvailable,adapterWaiting,adapterFinish;
	private SwipeBackLayout mSwipeBackLayout;
	
	/**
	 * The loaders clear and refill these same instances in place and then notify the adapter that
	 * was constructed with each one.
	 */
	List<Map<String, Object>> listAvailable = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> listWaiting = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> listFinish = new ArrayList<Map<String, Object>>();
	
	/**
	 * Set true once a response for that tab parses far enough to read successful, whether it was
	 * true or false; a tab button fetches only while its flag is false. Only listWaitingLoaded is
	 * ever set back to false, in onActivityResult.
	 */
	private boolean listAvailableLoaded=false,listWaitingLoaded = false,listFinishLoaded = false;
	
	/**
	 * Index of the visible tab: 0 available, 1 waiting, 2 finish; it is also sent to the server as
	 * the status parameter.
	 */
	int applyType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_apply_list);
		ImageView back = (ImageView) findViewById(R.id.btn_back);
		btn_apply_available = (Button)findViewById(R.id.btn_apply_available);
		btn_apply_waiting = (Button)findViewById(R.id.btn_apply_waiting);
		btn_apply_finish = (Button)findViewById(R.id.btn_apply_finish);
		applyAvailableContent = (LinearLayout)findViewById(R.id.applyAvailableContent);
		applyWaitingContent = (LinearLayout)findViewById(R.id.applyWaitingContent);
		applyFinishContent = (LinearLayout)findViewById(R.id.applyFinishContent);
		listviewAvailable = (PullToRefreshListView)findViewById(R.id.listview_available);
		listviewWaiting = (PullToRefreshListView)findViewById(R.id.listview_waiting);
		listviewFinish = (PullToRefreshListView)findViewById(R.id.listview_finish);
		
		// Each adapter gets its tab index as the third argument and its own backing list.
		adapterAvailable = new PointsApplyListAdapter(PointsApplyListActivity.this, listAvailable,0,true);
		adapterWaiting = new PointsApplyListAdapter(PointsApplyListActivity.this, listWaiting,1,false);
		adapterFinish = new PointsApplyListAdapter(PointsApplyListActivity.this, listFinish,2,false);
		
		listviewAvailable.setAdapter(adapterAvailable);
		listviewWaiting.setAdapter(adapterWaiting);
		listviewFinish.setAdapter(adapterFinish);
		
		// Swipe-back from the left edge, with no dimming drawn behind the page.
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);  
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		// applyType starts at 0, so the available tab is shown and fetched on start; the other
		// tabs wait until their buttons are tapped.
		ResetView(applyType);
		AsynLoadList(applyType);
		
		listviewAvailable.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listviewAvailable.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Reloads only for a pull from the header; applyType is the visible tab, so the
				// list being pulled is the one refetched.
				if (listviewAvailable.isHeaderShown()) {
					AsynLoadList(applyType);
				}
			}
				
		});
		
		listviewAvailable.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(PointsApplyListActivity.this,PointsApplyActivity.class);
				// The clicked position is one ahead of the list index, so a click at position 1
				// reads listAvailable element 0. Request code 1 routes the answer to case 1 in
				// onActivityResult.
				intent.putExtra("code", listAvailable.get(position-1).get("otherCompetitionCode").toString());
				startActivityForResult(intent, 1);
			}
		});
		
		listviewWaiting.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listviewWaiting.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Same pull handling as the available list, refetching the current tab.
				if (listviewWaiting.isHeaderShown()) {
					AsynLoadList(applyType);
				}
			}
				
		});
		
		listviewFinish.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listviewFinish.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (listviewFinish.isHeaderShown()) {
					AsynLoadList(applyType);
				}
			}
				
		});
		
		btn_apply_available.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restyles only on a real tab change, and ResetView runs before applyType is
				// updated. The fetch depends on the flag, not on the change: tapping the current
				// tab again refetches only if its last load never parsed, for example after a
				// network failure.
				if(applyType!=0) {
					ResetView(0);
					applyType = 0;
				}
				if(!listAvailableLoaded) {
					AsynLoadList(applyType);
				}
			}
		});
		
		btn_apply_waiting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same switch-then-lazy-load pattern for the waiting tab.
				if(applyType!=1) {
					ResetView(1);
					applyType = 1;
				}
				if(!listWaitingLoaded) {
					AsynLoadList(applyType);
				}
			}
		});
		
		btn_apply_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern for the finish tab, whose flag is never cleared once set.
				if(applyType!=2) {
					ResetView(2);
					applyType = 2;
				}
				if(!listFinishLoaded) {
					AsynLoadList(applyType);
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Closes through the swipe layout's slide-out, as the back key does.
				scrollToFinishActivity();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from an available-item click; the login screen started with code 2
		// falls to default, so returning from login triggers no reload by itself.
		switch (requestCode) {
		case 1:
			// RESULT_FIRST_USER (1) is passed on to this activity's caller and closes the list.
			// RESULT_OK reloads the current tab and marks the waiting list stale, so it is
			// fetched again when that tab is next opened.
			if(resultCode==RESULT_FIRST_USER) {
				this.setResult(RESULT_FIRST_USER);
				finish();
			}else if(resultCode==RESULT_OK) {
				listWaitingLoaded = false;
				AsynLoadList(applyType);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Highlights the chosen tab's button with default_color text and the select background, turns
	 * the other two white on the plain background, and shows only that tab's content. The others
	 * become INVISIBLE, so they keep their layout space. A type other than 0, 1 or 2 changes
	 * nothing. setBackground needs API level 16, which the NewApi suppression covers.
	 */
	@SuppressLint("NewApi")
	private void ResetView(int type) {
		
		if(type==0) {
			btn_apply_available.setTextColor(getResources().getColor(R.color.default_color));
			btn_apply_waiting.setTextColor(getResources().getColor(R.color.white));
			btn_apply_finish.setTextColor(getResources().getColor(R.color.white));
			btn_apply_available.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_apply_waiting.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_apply_finish.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			
			applyAvailableContent.setVisibility(View.VISIBLE);
			applyWaitingContent.setVisibility(View.INVISIBLE);
			applyFinishContent.setVisibility(View.INVISIBLE);
		}else if(type==1) {
			btn_apply_waiting.setTextColor(getResources().getColor(R.color.default_color));
			btn_apply_available.setTextColor(getResources().getColor(R.color.white));
			btn_apply_finish.setTextColor(getResources().getColor(R.color.white));
			btn_apply_waiting.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_apply_available.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_apply_finish.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			applyWaitingContent.setVisibility(View.VISIBLE);
			applyAvailableContent.setVisibility(View.INVISIBLE);
			applyFinishContent.setVisibility(View.INVISIBLE);
		}else if(type==2) {
			btn_apply_finish.setTextColor(getResources().getColor(R.color.default_color));
			btn_apply_available.setTextColor(getResources().getColor(R.color.white));
			btn_apply_waiting.setTextColor(getResources().getColor(R.color.white));
			btn_apply_finish.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_apply_available.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_apply_waiting.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			applyFinishContent.setVisibility(View.VISIBLE);
			applyAvailableContent.setVisibility(View.INVISIBLE);
			applyWaitingContent.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Fetches one tab's rows; status selects both the server's status parameter and which list,
	 * adapter, flag and view the response updates. With no stored token it shows a prompt and
	 * opens LoginActivity with request code 2 instead, sending nothing. The progress dialog shown
	 * before the request is cancelled first in both response handlers.
	 */
	private void AsynLoadList(final int status) {
		if ("".equals(Tools.getToken(PointsApplyListActivity.this))) {
			Toast.makeText(PointsApplyListActivity.this, "请先登录", Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(PointsApplyListActivity.this,LoginActivity.class);
			startActivityForResult(intent, 2);
			return;
		}
		
		Tools.showProgress(PointsApplyListActivity.this,"正在获取数据，请稍候...");
		// Parameters are appended in a fixed order: method, os_type, os_version, app_version,
		// app_language, channel, token, then status.
		StringBuilder sb = new StringBuilder(Constants.SERVER_URL + "?");
		sb.append("method").append("=").append("shm.member.points.other.competition").append("&")
				.append("os_type").append("=").append("android").append("&")
				.append("os_version").append("=")
				.append(Tools.getOSVersion()).append("&")
				.append("app_version").append("=")
				.append(Tools.getVersion(PointsApplyListActivity.this)).append("&")
				.append("app_language").append("=")
				.append(getResources().getConfiguration().locale.getLanguage())
				.append("&").append("channel").append("=")
				.append("android").append("&").append("token")
				.append("=").append(Tools.getToken(PointsApplyListActivity.this));
		sb.append("&status=").append(status);
		// token must stay ahead of status: the log line below cuts at &token=, so a URL ending in
		// &token=abc&status=1 is logged with both the token and the status dropped.
		final String url = sb.toString();
		// Log the request without the token
		Log.d("send", url.substring(0, url.indexOf("&token=")));
		// One branch per tab; the three differ only in the fields they touch and in how a false
		// successful is reported.
		if(status==0) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			// Signs everything after the first question mark. For SERVER_URL?method=...&status=0
			// the signed text runs from method= through status=0, so any parameter added to the
			// URL after this line would fall outside the signature.
			client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?")+1)));
			client.get(PointsApplyListActivity.this, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					// On a network or HTTP failure the flag stays false, so the next tap on this
					// tab fetches again; a running pull spinner is stopped.
					Tools.cancelProgress();
					Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					if(listviewAvailable.isRefreshing()){
						listviewAvailable.onRefreshComplete();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					// The dialog is closed before parsing, so a parse error still leaves no dialog
					// open.
					Tools.cancelProgress();
					
					try {
						String ret = new String(responseBody, "UTF-8");
						Log.d("response", ret);
						JSONObject jsonObject = new JSONObject(ret);
						// getBoolean throws JSONException if successful is missing or not a
						// boolean, which skips the flag below and lands in the catch.
						boolean result = jsonObject.getBoolean("successful");
						listAvailableLoaded = true;
						if(!result)
						{
							// For this tab a false successful goes to Tools.TokenIsValid with the
							// whole response, while tabs 1 and 2 show errorDesc instead; in both
							// cases the old rows stay.
							Tools.TokenIsValid(PointsApplyListActivity.this, jsonObject);
						}else {
							// The list is replaced, not appended to: reloading ten rows over ten
							// shows ten, not twenty. If data is absent or not an array, the list
							// is left empty and the adapter is still notified.
							listAvailable.clear();
							JSONArray array = jsonObject.optJSONArray("data");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject o = array.getJSONObject(i);
									Log.d("array", o.toString());
									Map<String, Object> map = new HashMap<String, Object>();
									// Each array element becomes one row map, converted from its
									// JSON text by Tools.getMap.
									map = Tools.getMap(o.toString());
									listAvailable.add(map);
								}
							}
							adapterAvailable.notifyDataSetChanged();
						}
					} catch (UnsupportedEncodingException e) {
						// This can only come from decoding, before the flag is set, so the list
						// and the flag are left as they were.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}finally {
						// Runs after success, server refusal and parse error alike, so a pull's
						// spinner stops on every one of these paths.
						if(listviewAvailable.isRefreshing()){
							listviewAvailable.onRefreshComplete();
						}
					}
				}
			});
		}else if(status==1) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?")+1)));
			client.get(PointsApplyListActivity.this, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Tools.cancelProgress();
					Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					if(listviewWaiting.isRefreshing()){
						listviewWaiting.onRefreshComplete();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Tools.cancelProgress();
					
					try {
						String ret = new String(responseBody, "UTF-8");
						Log.d("response", ret);
						JSONObject jsonObject = new JSONObject(ret);
						boolean result = jsonObject.getBoolean("successful");
						// Marked loaded before the result check, so a refused request also stops
						// tap-triggered refetches until onActivityResult clears this flag.
						listWaitingLoaded = true;
						if(!result)
						{
							// The server's errorDesc is shown, and the existing rows are kept.
							Toast.makeText(PointsApplyListActivity.this, jsonObject.optString("errorDesc"), Toast.LENGTH_LONG).show();
						}else {
							listWaiting.clear();
							JSONArray array = jsonObject.optJSONArray("data");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject o = array.getJSONObject(i);
									Log.d("array", o.toString());
									Map<String, Object> map = new HashMap<String, Object>();
									map = Tools.getMap(o.toString());
									listWaiting.add(map);
								}
							}
							adapterWaiting.notifyDataSetChanged();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}finally {
						if(listviewWaiting.isRefreshing()){
							listviewWaiting.onRefreshComplete();
						}
					}
				}
			});
		}else if(status==2) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?")+1)));
			client.get(PointsApplyListActivity.this, url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					Tools.cancelProgress();
					Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					if(listviewFinish.isRefreshing()){
						listviewFinish.onRefreshComplete();
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					Tools.cancelProgress();
					
					try {
						String ret = new String(responseBody, "UTF-8");
						Log.d("response", ret);
						JSONObject jsonObject = new JSONObject(ret);
						boolean result = jsonObject.getBoolean("successful");
						// No code sets this back to false, so after its first parsed response this
						// tab refetches only through a pull or an AsynLoadList call made while it
						// is the current tab.
						listFinishLoaded = true;
						if(!result)
						{
							Toast.makeText(PointsApplyListActivity.this, jsonObject.optString("errorDesc"), Toast.LENGTH_LONG).show();
						}else {
							listFinish.clear();
							JSONArray array = jsonObject.optJSONArray("data");
							if (array != null) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject o = array.getJSONObject(i);
									Log.d("array", o.toString());
									Map<String, Object> map = new HashMap<String, Object>();
									map = Tools.getMap(o.toString());
									listFinish.add(map);
								}
							}
							adapterFinish.notifyDataSetChanged();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(PointsApplyListActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}finally {
						if(listviewFinish.isRefreshing()){
							listviewFinish.onRefreshComplete();
						}
					}
				}
			});
		}
	}
	

}
