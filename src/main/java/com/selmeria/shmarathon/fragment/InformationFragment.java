/*
 * Shows three paged ranking lists (today, this week, this month) in pull-to-refresh lists, one
 * visible at a time, behind a login and third-party binding check. Creating the view runs
 * BindingStatus, which asks the server whether the account is bound and toggles the binding link.
 * It then calls AsynLoadList for the selected tab. Tab buttons load a tab only the first time,
 * pulling down restarts a tab from rank 1, and pulling up fetches the next page. Each tab keeps
 * its own row list, rank cursor and loaded flag, while rankType, read by every callback, names the
 * tab shown. A missing token clears all of this and opens LoginActivity with request 1, and
 * onActivityResult restarts the check after login or after the binding web page (request 2).
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.LoginActivity;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.adapter.RankAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationFragment extends Fragment {
	
	/**
	 * Inflated once and kept across view re-creation, so the lists, adapters, cursors and flags
	 * survive when the fragment's view is rebuilt.
	 */
	private View rootView;
	private AsyncHttpClient client,bindClient;
	private TextView rank_bind_tv;
	private LinearLayout todayMsg,weekMsg,monthMsg,todayContent,weekContent,monthContent;
	private Button btn_today,btn_week,btn_month;
	private TextView tv_rank_today,tv_rank_week,tv_rank_month;
	private PullToRefreshListView listviewToday,listviewWeek,listviewMonth;
	private RankAdapter adapterToday,adapterWeek,adapterMonth;
	/**
	 * Row maps shared with the adapters by reference: the code here only adds to or clears these
	 * lists and then calls notifyDataSetChanged, so the adapters always see the current rows.
	 */
	List<Map<String,Object>> listToday=new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> listWeek=new ArrayList<Map<String,Object>>();
	List<Map<String,Object>> listMonth=new ArrayList<Map<String,Object>>();
	/**
	 * Inclusive rank window of the next page to request for each tab; after each parsed successful
	 * page both ends move forward by one page.
	 */
	private int rankStartToday=1,rankStartWeek=1,rankStartMonth=1;
	private int rankEndToday=10,rankEndWeek=10,rankEndMonth=10;
	/**
	 * rankInterval is fixed at 9 from the initial window 1..10, so every page spans 10 ranks: a
	 * reset gives 1..10 and the next page 11..20. rankType is the selected tab: 1 today, 2 week, 3
	 * month.
	 */
	private int rankType=1,rankInterval=rankEndToday-rankStartToday;
	
	/**
	 * Set once a tab's response is parsed, even when the server reports failure; tab buttons and
	 * BindingStatus(2) skip tabs already marked, and only the logged-out paths clear them again.
	 */
	private boolean hasTodayLoaded=false,hasWeekLoaded=false,hasMonthLoaded=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reuses the existing tree: a view still attached to its old parent must be detached
		// before the framework adds it again, or adding it throws.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = View.inflate(getActivity(), R.layout.rank_layout, null);
			initView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Binds widgets and gives each list its adapter with 1, 2 or 3 matching the tab. It then
	 * starts the binding check and highlights the today tab before wiring the listeners.
	 */
	private void initView(View view){
		ImageView btn_back=(ImageView)view.findViewById(R.id.btn_back);
		rank_bind_tv=(TextView)view.findViewById(R.id.rank_bind_tv);
		todayContent=(LinearLayout)view.findViewById(R.id.todayContent);
		weekContent=(LinearLayout)view.findViewById(R.id.weekContent);
		monthContent=(LinearLayout)view.findViewById(R.id.monthContent);
		todayMsg=(LinearLayout)view.findViewById(R.id.todayMsg);
		weekMsg=(LinearLayout)view.findViewById(R.id.weekMsg);
		monthMsg=(LinearLayout)view.findViewById(R.id.monthMsg);
		btn_today=(Button)view.findViewById(R.id.btn_today);
		btn_week=(Button)view.findViewById(R.id.btn_week);
		btn_month=(Button)view.findViewById(R.id.btn_month);
		tv_rank_today=(TextView)view.findViewById(R.id.tv_msg_today);
		tv_rank_week=(TextView)view.findViewById(R.id.tv_msg_week);
		tv_rank_month=(TextView)view.findViewById(R.id.tv_msg_month);
		listviewToday=(PullToRefreshListView)view.findViewById(R.id.listview_today);
		listviewWeek=(PullToRefreshListView)view.findViewById(R.id.listview_week);
		listviewMonth=(PullToRefreshListView)view.findViewById(R.id.listview_month);
		adapterToday=new RankAdapter(getActivity(),listToday,1);
		adapterWeek=new RankAdapter(getActivity(),listWeek,2);
		adapterMonth=new RankAdapter(getActivity(),listMonth,3);
		listviewToday.setAdapter(adapterToday);
		listviewWeek.setAdapter(adapterWeek);
		listviewMonth.setAdapter(adapterMonth);
		btn_back.setVisibility(View.INVISIBLE);
		// The binding check runs first; its successful reply reloads the selected tab, which here
		// is today because rankType starts at 1.
		BindingStatus(1);
		ResetView(1);
		
		// BOTH enables pull-down from the header and pull-up from the footer; the listener tells
		// them apart by which one is currently shown.
		listviewToday.setMode(PullToRefreshBase.Mode.BOTH);
		listviewToday.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Pull-down restarts at rank 1 and empties the list before sending, so the old
				// rows vanish at once and stay gone if the request fails.
				if (listviewToday.isHeaderShown()){
					rankStartToday=1;
					rankEndToday=rankStartToday+rankInterval;
					listToday.clear();
					adapterToday.notifyDataSetChanged();
					AsynLoadList(rankType);
				}
				else if (listviewToday.isFooterShown()){
					AsynLoadList(rankType);
				}
			}
		});
		
		// Same header and footer handling as the today list, applied to the week cursor and rows.
		listviewWeek.setMode(PullToRefreshBase.Mode.BOTH);
		listviewWeek.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (listviewWeek.isHeaderShown()){
					rankStartWeek=1;
					rankEndWeek=rankStartWeek+rankInterval;
					listWeek.clear();
					adapterWeek.notifyDataSetChanged();
					AsynLoadList(rankType);
				}
				else if (listviewWeek.isFooterShown()){
					AsynLoadList(rankType);
				}
			}
		});
		
		// Same header and footer handling as the today list, applied to the month cursor and rows.
		listviewMonth.setMode(PullToRefreshBase.Mode.BOTH);
		listviewMonth.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (listviewMonth.isHeaderShown()){
					rankStartMonth=1;
					rankEndMonth=rankStartMonth+rankInterval;
					listMonth.clear();
					adapterMonth.notifyDataSetChanged();
					AsynLoadList(rankType);
				}
				else if (listviewMonth.isFooterShown()){
					AsynLoadList(rankType);
				}
			}
		});
		
		btn_today.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Restyles only when switching tabs, and fetches only if this tab has never been
				// parsed, so repeated taps send no request.
				if (rankType!=1){
					ResetView(1);
					rankType=1;
				}
				if (!hasTodayLoaded){
					AsynLoadList(rankType);
				}
			}
		});
		btn_week.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Same switching rule as the today button, for the week tab.
				if (rankType!=2){
					ResetView(2);
					rankType=2;
				}
				if (!hasWeekLoaded){
					AsynLoadList(rankType);
				}
			}
		});
		btn_month.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Same switching rule as the today button, for the month tab.
				if (rankType!=3){
					ResetView(3);
					rankType=3;
				}
				if (!hasMonthLoaded){
					AsynLoadList(rankType);
				}
			}
		});
		rank_bind_tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				// Without a token only a toast appears here; this path does not open the login
				// screen. Otherwise the binding page opens with the token added to its URL, and
				// request code 2 makes onActivityResult re-check the binding whatever the result.
				if (Tools.getToken(getActivity()).equals("")) {
					Toast.makeText(getActivity(), "要实现数据关联功能请先登录", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(getActivity(),WebViewActivity.class);
					intent.putExtra("Url", Tools.addTokenUrl(getActivity(), Tools.getThirdPartyBindingUrl(getActivity())));
					intent.putExtra("Titlebar", getResources().getString(R.string.settings_datalink));
					intent.putExtra("Share", false);
					startActivityForResult(intent, 2);
				}
			}
		});
	}
	
	/**
	 * With index 1 the selected tab is reloaded unconditionally after the check; with 2 it is
	 * reloaded only if not yet loaded. With no token it opens LoginActivity with request 1 instead
	 * and sends no check.
	 */
	private void BindingStatus(final int index){
		if ("".equals(Tools.getToken(getActivity()))) {
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			// The progress dialog opened here is closed in both the success and the failure
			// callback.
			Tools.showProgress(getActivity(), "正在获取数据，请稍候...");
			String url = Constants.SERVER_URL
					+ "?method=shm.member.profile.thirdpartyAccounts.bindingStatus.nike&"
					+ "os_type=android"
					+ "&os_version=" + Tools.getOSVersion()
					+ "&app_version=" + Tools.getVersion(getActivity())
					+ "&app_language="
					+ getResources().getConfiguration().locale.getLanguage()
					+ "&channel=android" 
					+ "&token="+ Tools.getToken(getActivity());
			bindClient = new AsyncHttpClient();
			RequestParams params = new RequestParams();

			// The signature covers only the query string after the question mark, token included,
			// and travels in the Authorization header; the ranking requests are signed the same
			// way.
			String paraString = url.substring(url.indexOf("?") + 1);
			String autorizationString = Tools.CreateSign(paraString);

			bindClient.addHeader("Authorization", autorizationString);
			// All parameters are already in the URL, so the params object stays empty.
			bindClient.get(getActivity(), url, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							Tools.cancelProgress();
							try {
								String response = new String(responseBody,
										"UTF-8");
								Log.d("response",response);

								JSONObject jsonObject;
								jsonObject = new JSONObject(response);
								// getBoolean and getJSONObject throw JSONException when the key is
								// missing, which lands in the catch below and skips the ranking
								// reload.
								boolean isSuccessful = jsonObject
										.getBoolean("successful");
								if (isSuccessful) {
									JSONObject data=jsonObject.getJSONObject("data");
									if (data!=null){
										// An unbound account shows the binding link and a bound
										// one hides it.
										boolean nikeIsBinded=data.getBoolean("nikeIsBinded");
										if (!nikeIsBinded){
											if (!rank_bind_tv.isShown())
												rank_bind_tv.setVisibility(View.VISIBLE);
										}
										else{
											if (rank_bind_tv.isShown())
												rank_bind_tv.setVisibility(View.GONE);
										}
									}
								} else {
									// 检查Token是否失效
									Tools.TokenIsValid(getActivity(),
											jsonObject);
								}
								// 重新获取排行榜数据
								if (1==index){
									// The reload runs whether or not the server reported success,
									// and reads rankType as it is when the reply arrives.
									AsynLoadList(rankType);
								}
								else{
									// Any other value of rankType loads nothing.
									switch(rankType){
									case 1:{if (!hasTodayLoaded) AsynLoadList(rankType);}break;
									case 2:{if (!hasWeekLoaded) AsynLoadList(rankType);}break;
									case 3:{if (!hasMonthLoaded) AsynLoadList(rankType);}break;
									default:break;
									}
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On a failed check no ranking request is made, so the lists keep
							// whatever rows they already held.
							Tools.cancelProgress();
							Toast.makeText(getActivity(), "获取绑定数据失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}
	
	/**
	 * Logged out, it resets every tab as AsynLoadList does, also hides all three contents with
	 * GONE, and opens the login screen. Logged in, it re-highlights the selected tab and runs the
	 * check with index 2, so only tabs not yet loaded are fetched.
	 */
	public void refresh() {
		if (Tools.getToken(getActivity()).equals("")) {
			if (listviewToday.isRefreshing())
				listviewToday.onRefreshComplete();
			if (listviewWeek.isRefreshing())
				listviewWeek.onRefreshComplete();
			if (listviewMonth.isRefreshing())
				listviewMonth.onRefreshComplete();
			rankStartToday=1;rankEndToday=rankStartToday+rankInterval;
			listToday.clear();
			adapterToday.notifyDataSetChanged();
			hasTodayLoaded=false;
			rankStartWeek=1;rankEndWeek=rankStartWeek+rankInterval;
			listWeek.clear();
			adapterWeek.notifyDataSetChanged();
			hasWeekLoaded=false;
			rankStartMonth=1;rankEndMonth=rankStartMonth+rankInterval;
			listMonth.clear();
			adapterMonth.notifyDataSetChanged();
			hasMonthLoaded=false;
			todayContent.setVisibility(View.GONE);
			weekContent.setVisibility(View.GONE);
			monthContent.setVisibility(View.GONE);
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			ResetView(rankType);
			BindingStatus(2);
		}
	}
	
	@Override
	public void onPause(){
		// Cancels the most recent list request through client, allowing interruption. The else-if
		// chain closes at most one spinner, the first list found refreshing.
		if (client!=null)
			client.cancelRequests(getActivity(), true);
		if (listviewToday.isRefreshing())
			listviewToday.onRefreshComplete();
		else if (listviewWeek.isRefreshing()) listviewWeek.onRefreshComplete();
		else if (listviewMonth.isRefreshing()) listviewMonth.onRefreshComplete();
		super.onPause();
	}
	
	@Override
	public void onStop(){
		// Repeats the cancellation and spinner closing of onPause.
		if (client!=null)
			client.cancelRequests(getActivity(), true);
		if (listviewToday.isRefreshing())
			listviewToday.onRefreshComplete();
		else if (listviewWeek.isRefreshing()) listviewWeek.onRefreshComplete();
		else if (listviewMonth.isRefreshing()) listviewMonth.onRefreshComplete();
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		// Nothing restarts the binding check on resume, so it is cancelled only once the screen is gone.
		if (bindClient!=null)
			bindClient.cancelRequests(getActivity(), true);
		super.onDestroy();
	}
	
	@Override  
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A login result re-checks only on RESULT_OK and then reloads the selected tab; the
		// binding page result re-checks whatever the result code and loads only tabs not yet
		// loaded.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				ResetView(rankType);
				BindingStatus(1);
			}
		} else if (requestCode == 2) {
			ResetView(rankType);
			BindingStatus(2);
		} 
	}
	
	@SuppressLint("NewApi")
	private void ResetView(int type){
		if (type==1){
			btn_today.setTextColor(getResources().getColor(R.color.default_color));
			btn_week.setTextColor(getResources().getColor(R.color.white));
			btn_month.setTextColor(getResources().getColor(R.color.white));
			btn_today.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_week.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_month.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			todayContent.setVisibility(View.VISIBLE);
			weekContent.setVisibility(View.INVISIBLE);
			monthContent.setVisibility(View.INVISIBLE);
		}
		else if (type==2){
			btn_week.setTextColor(getResources().getColor(R.color.default_color));
			btn_today.setTextColor(getResources().getColor(R.color.white));
			btn_month.setTextColor(getResources().getColor(R.color.white));
			btn_week.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_today.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_month.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			weekContent.setVisibility(View.VISIBLE);
			todayContent.setVisibility(View.INVISIBLE);
			monthContent.setVisibility(View.INVISIBLE);
		}
		else if (type==3){
			btn_month.setTextColor(getResources().getColor(R.color.default_color));
			btn_today.setTextColor(getResources().getColor(R.color.white));
			btn_week.setTextColor(getResources().getColor(R.color.white));
			btn_month.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
			btn_today.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			btn_week.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
			monthContent.setVisibility(View.VISIBLE);
			todayContent.setVisibility(View.INVISIBLE);
			weekContent.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * type picks the tab whose cursor, rows, flag and widgets are used (1 today, 2 week, 3 month);
	 * any other value sends nothing.
	 */
	private void AsynLoadList(final int type) {
		// Logged out: close any open spinner and reset all cursors to the first page, dropping
		// the rows shown and the loaded flags with them. A successful login (request 1) then
		// reloads the selected tab from rank 1.
		if (Tools.getToken(getActivity()).equals("")) {
			if (listviewToday.isRefreshing())
				listviewToday.onRefreshComplete();
			if (listviewWeek.isRefreshing())
				listviewWeek.onRefreshComplete();
			if (listviewMonth.isRefreshing())
				listviewMonth.onRefreshComplete();
			rankStartToday=1;rankEndToday=rankStartToday+rankInterval;
			listToday.clear();adapterToday.notifyDataSetChanged();hasTodayLoaded=false;
			rankStartWeek=1;rankEndWeek=rankStartWeek+rankInterval;
			listWeek.clear();adapterWeek.notifyDataSetChanged();hasWeekLoaded=false;
			rankStartMonth=1;rankEndMonth=rankStartMonth+rankInterval;
			listMonth.clear();adapterMonth.notifyDataSetChanged();hasMonthLoaded=false;
			Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivityForResult(intent, 1);
		} else {
			if (type==1){
				// The page window and rankType travel in the query string, and the token is
				// appended last so the log line below can cut it off at the token parameter.
				String url = Constants.SERVER_URL
						+ "?method=shm.rank.thirdparty.nike&rankStart="
						+ rankStartToday + "&rankEnd="
						+ rankEndToday + "&rankType=1&os_type=android"
						+ "&os_version" + "=" + Tools.getOSVersion()
						+ "&app_version=" + Tools.getVersion(getActivity())
						+ "&app_language="
						+ getResources().getConfiguration().locale.getLanguage()
						+ "&channel=android" 
						+ "&token="
						+ Tools.getToken(getActivity());
				// 日志中不输出token
				Log.d("send", url.substring(0, url.indexOf("&token=")));
				// This field only holds the most recent list client. onPause and onStop cancel
				// through it; the binding-status client created in BindingStatus is cancelled in
				// onDestroy instead.
				client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				// Signed the same way as the binding check, over everything after the question
				// mark.
				String paraString = url.substring(url.indexOf("?") + 1);
				String autorizationString = Tools.CreateSign(paraString);
				
				client.addHeader("Authorization", autorizationString);
				client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String response = new String(responseBody,
									"UTF-8");
							Log.d("response",response);

							JSONObject jsonObject;
							jsonObject = new JSONObject(response);
							boolean isSuccessful = jsonObject
									.getBoolean("successful");
							// Marked before the success check, so a server-reported failure also
							// counts as loaded and tab taps will not retry it; a pull-down still
							// can.
							hasTodayLoaded=true;
							if (isSuccessful) {
								JSONObject data=jsonObject.getJSONObject("data");
								if (data!=null) {
									// optInt yields 0 when myRank is absent; only a positive rank
									// is shown, but the message row becomes visible either way.
									int myRank=data.optInt("myRank");
									if (myRank>0) {
										tv_rank_today.setText("你的今日总榜排名：" + myRank);
										tv_rank_today.setVisibility(View.VISIBLE);
										todayMsg.setVisibility(View.VISIBLE);
									}
									else{
										todayMsg.setVisibility(View.VISIBLE);
										tv_rank_today.setVisibility(View.GONE);
									}
									JSONArray jsonArray=data.optJSONArray("list");
									// Rows are appended after the existing ones, so successive
									// pages accumulate; each object is converted to a map by
									// Tools.getMap.
									if (jsonArray!=null){
										for (int i=0;i < jsonArray.length();i++){
											JSONObject obj=jsonArray.getJSONObject(i);
											Log.d("array",obj.toString());
											Map<String,Object> result=new HashMap<String,Object>();
											result=Tools.getMap(obj.toString());
											listToday.add(result);
										}
									}
									// The cursor advances even when the list is missing or shorter
									// than a page: after 1..10 it becomes 11..20.
									rankStartToday=rankEndToday+1;
									rankEndToday=rankStartToday+rankInterval;
									adapterToday.notifyDataSetChanged();
								}
							} else {
								// 检查Token是否失效
								Tools.TokenIsValid(getActivity(),jsonObject);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally{
							// The finally block closes the spinner even when parsing throws;
							// onFailure closes it for failed requests.
							if (listviewToday.isRefreshing())
								listviewToday.onRefreshComplete();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure the cursor is left unchanged, so the next pull-up asks for
						// the same page again.
						Toast.makeText(getActivity(), "获取今日排行榜数据失败",
								Toast.LENGTH_SHORT).show();
						if (listviewToday.isRefreshing())
							listviewToday.onRefreshComplete();
					}
				});
			}
			else if (type==2){
				// Week branch: the same flow with the week cursor, rows, flag and widgets and
				// rankType set to 2.
				String url = Constants.SERVER_URL
						+ "?method=shm.rank.thirdparty.nike&rankStart="
						+ rankStartWeek + "&rankEnd="
						+ rankEndWeek + "&rankType=2&os_type=android"
						+ "&os_version" + "=" + Tools.getOSVersion()
						+ "&app_version=" + Tools.getVersion(getActivity())
						+ "&app_language="
						+ getResources().getConfiguration().locale.getLanguage()
						+ "&channel=android" 
						+ "&token="
						+ Tools.getToken(getActivity());
				// 日志中不输出token
				Log.d("send", url.substring(0, url.indexOf("&token=")));
				client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				
				String paraString = url.substring(url.indexOf("?") + 1);
				String autorizationString = Tools.CreateSign(paraString);
				
				client.addHeader("Authorization", autorizationString);
				client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String response = new String(responseBody,"UTF-8");
							Log.d("response",response);

							JSONObject jsonObject;
							jsonObject = new JSONObject(response);
							boolean isSuccessful = jsonObject.getBoolean("successful");
							// As for today, set before the success check.
							hasWeekLoaded=true;
							if (isSuccessful) {
								JSONObject data=jsonObject.getJSONObject("data");
								if (data!=null) {
									int myRank=data.optInt("myRank");
									if (myRank>0) {
										tv_rank_week.setText("你的本周总榜排名：" + myRank);
										tv_rank_week.setVisibility(View.VISIBLE);
										weekMsg.setVisibility(View.VISIBLE);
									}
									else{
										weekMsg.setVisibility(View.VISIBLE);
										tv_rank_week.setVisibility(View.GONE);
									}
									JSONArray jsonArray=data.optJSONArray("list");
									if (jsonArray!=null){
										for (int i=0;i < jsonArray.length();i++){
											JSONObject obj=jsonArray.getJSONObject(i);
											Map<String,Object> result=new HashMap<String,Object>();
											result=Tools.getMap(obj.toString());
											listWeek.add(result);
										}
									}
									// Advances the week window by one page, for example 11..20 to
									// 21..30.
									rankStartWeek=rankEndWeek+1;
									rankEndWeek=rankStartWeek+rankInterval;
									adapterWeek.notifyDataSetChanged();
								}
							} else {
								// 检查Token是否失效
								Tools.TokenIsValid(getActivity(),jsonObject);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally{
							if (listviewWeek.isRefreshing())
								listviewWeek.onRefreshComplete();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(getActivity(), "获取本周排行榜数据失败",
								Toast.LENGTH_SHORT).show();
						if (listviewWeek.isRefreshing())
							listviewWeek.onRefreshComplete();
					}
				});
			}
			else if (type==3){
				// Month branch: the same flow with the month cursor, rows, flag and widgets and
				// rankType set to 3.
				String url = Constants.SERVER_URL
						+ "?method=shm.rank.thirdparty.nike&rankStart="
						+ rankStartMonth + "&rankEnd="
						+ rankEndMonth + "&rankType=3&os_type=android"
						+ "&os_version" + "=" + Tools.getOSVersion()
						+ "&app_version=" + Tools.getVersion(getActivity())
						+ "&app_language="
						+ getResources().getConfiguration().locale.getLanguage()
						+ "&channel=android" 
						+ "&token="
						+ Tools.getToken(getActivity());
				// 日志中不输出token
				Log.d("send", url.substring(0, url.indexOf("&token=")));
				client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				
				String paraString = url.substring(url.indexOf("?") + 1);
				String autorizationString = Tools.CreateSign(paraString);
				
				client.addHeader("Authorization", autorizationString);
				client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String response = new String(responseBody,"UTF-8");
							Log.d("response",response);

							JSONObject jsonObject;
							jsonObject = new JSONObject(response);
							boolean isSuccessful = jsonObject.getBoolean("successful");
							// As for today, set before the success check.
							hasMonthLoaded=true;
							if (isSuccessful) {
								JSONObject data=jsonObject.getJSONObject("data");
								if (data!=null) {
									int myRank=data.optInt("myRank");
									if (myRank>0) {
										tv_rank_month.setText("你的本月总榜排名：" + myRank);
										tv_rank_month.setVisibility(View.VISIBLE);
										monthMsg.setVisibility(View.VISIBLE);
									}
									else{
										monthMsg.setVisibility(View.VISIBLE);
										tv_rank_month.setVisibility(View.GONE);
									}
									JSONArray jsonArray=data.optJSONArray("list");
									if (jsonArray!=null){
										for (int i=0;i < jsonArray.length();i++){
											JSONObject obj=jsonArray.getJSONObject(i);
											Map<String,Object> result=new HashMap<String,Object>();
											result=Tools.getMap(obj.toString());
											listMonth.add(result);
										}
									}
									// Advances the month window by one page whether or not any
									// rows came back.
									rankStartMonth=rankEndMonth+1;
									rankEndMonth=rankStartMonth+rankInterval;
									adapterMonth.notifyDataSetChanged();
								}
							} else {
								// 检查Token是否失效
								Tools.TokenIsValid(getActivity(),jsonObject);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally{
							if (listviewMonth.isRefreshing())
								listviewMonth.onRefreshComplete();
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(getActivity(), "获取本月排行榜数据失败",
								Toast.LENGTH_SHORT).show();
						if (listviewMonth.isRefreshing())
							listviewMonth.onRefreshComplete();
					}
				});
			}
		}
	}
}
