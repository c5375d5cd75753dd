/*
 * Shows a paged news list, fetched from the URL passed in the "dataSource" extra, in a
 * pull-to-refresh list with swipe-back from the left edge. AsynLoadList builds the page URL from
 * pageIndex and signs its query with Tools.CreateSign. On success it appends each parsed item to
 * the list that backs NewsListAdapter, then updates currentCount, totalCount and pageIndex.
 * Pulling down clears the list and reloads from page 1. Pulling up loads the next page only while
 * fewer items than the server total are loaded. Tapping a row opens WebViewActivity with that
 * item, and a double tap on the title bar scrolls to the top.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.adapter.NewsListAdapter;
import com.selmeria.shmarathon.util.Tools;
import com.lidroid.xutils.BitmapUtils;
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

public class NewsInforActivity extends SwipeBackActivity {

	private PullToRefreshListView listview;
	private NewsListAdapter adapter;
	/**
	 * The adapter holds this same instance and every load adds to it in place, so it must never be
	 * replaced; clearing and adding are followed by notifyDataSetChanged.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	/**
	 * The next page to request: it starts at 1, is reset to 1 on pull-down and goes up by one
	 * after each page that parses.
	 */
	private int pageIndex = 1; // 当前页数
	private int currentCount = 0;// 当前已加载的条数
	private int totalCount = 0;// 数据总数

	private BitmapUtils bitmapUtils;
	private String dataSource;// 数据源

	private AsyncHttpClient client;
	private SwipeBackLayout mSwipeBackLayout; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsinfo_layout);
		RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.per_title);
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		dataSource = getIntent().getStringExtra("dataSource");

		bitmapUtils = new BitmapUtils(NewsInforActivity.this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_news);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_news);

		listview = (PullToRefreshListView) findViewById(R.id.listview);
		adapter = new NewsListAdapter(NewsInforActivity.this, list);
		listview.setAdapter(adapter);
		
		
		 mSwipeBackLayout = getSwipeBackLayout();
		 mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		 mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

		AsynLoadList();
		listview.setMode(Mode.BOTH);
		listview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // Position 0 is the pull-to-refresh header row, so data rows are shifted by one:
                // tapping position 1 opens list.get(0).
                if(position>0){
                	Intent intent = new Intent(NewsInforActivity.this,WebViewActivity.class);
    				
    				intent.putExtra("Titlebar", getResources().getString(R.string.title_news_detail));
    				// Each item map must hold non-null "title", "imgUrl", "detailUrl" and "digest"
    				// values, since each is read with toString.
    				intent.putExtra("Title", list.get(position-1).get("title").toString());
    				intent.putExtra("Image", list.get(position-1).get("imgUrl").toString());
    				intent.putExtra("Url", list.get(position-1).get("detailUrl").toString());
    				intent.putExtra("Content", list.get(position-1).get("digest").toString());
    				intent.putExtra("Share", true);
     				startActivity(intent);
    				
                }
                 
			}
		});
		listview.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (listview.isHeaderShown()) {// 下拉刷新
					pageIndex = 1;
					// The list is cleared before the request is sent, so the view empties at once
					// and page 1 refills it.
					list.clear();
					adapter.notifyDataSetChanged();
					AsynLoadList();
					// Restores pull-up, which the loader switches off once all items are loaded.
					listview.setMode(Mode.BOTH);
				} else if (listview.isFooterShown()) {
					// When every item is already loaded, no request is made for a pull-up.
					if (currentCount < totalCount) {
						AsynLoadList();
					}
				}

			}
		});
		//返回
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				 scrollToFinishActivity();
			}
		});
		// 双击标题栏回到列表顶部
		title_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// clickTime starts at 0, so a first click only records the time. A second click
				// within 500 ms scrolls to the top: clicks at 1000 and 1300 ms are 300 ms apart,
				// which is not over 500, so the scroll happens.
				if (System.currentTimeMillis() - clickTime > 500) {
					clickTime = System.currentTimeMillis();
				} else {
					if (list.size() > 0) {
						ListView lv = listview.getRefreshableView();
						lv.setSelection(0);
					}
				}
			}
		});
	}

	long clickTime;

	private void AsynLoadList() {
		// Page 1 uses dataSource as it is, and later pages add a suffix of pageIndex minus one:
		// page 3 requests dataSource + "_2".
		String newUrl = (pageIndex == 1) ? dataSource : dataSource + "_"
				+ (pageIndex - 1);
		Log.d("send", newUrl);
		client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Only the part after '?' is signed. With no '?', indexOf gives -1 and the whole URL is
		// signed.
		String getUrl = newUrl.substring(newUrl.indexOf("?") + 1);
		client.addHeader("Authorization", Tools.CreateSign(getUrl));
		// The request is tied to this activity as its context, so onPause and onStop can cancel it
		// by that context.
		client.get(this, newUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String str = new String(responseBody, "UTF-8");
					Log.d("response", str);
					JSONObject jsonobj = new JSONObject(str);
					Boolean successful = jsonobj.getBoolean("successful");
					if (successful) {

						JSONObject pageinfo = jsonobj.getJSONObject("page");

						if (pageinfo != null) {
							// The total is taken again from every page the server returns.
							totalCount = pageinfo.getInt("count");
							JSONArray jsonArray = pageinfo.optJSONArray("list");
							if (jsonArray != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonitem = jsonArray
											.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									map = Tools.getMap(jsonitem.toString());
									list.add(map);
								}

							}
							adapter.notifyDataSetChanged();
							// currentCount is the whole list size, not the size of this page.
							currentCount = list.size();
							pageIndex++;
						}

					} else {

						Toast.makeText(NewsInforActivity.this,
								jsonobj.optString("errorDesc"), Toast.LENGTH_LONG)
								.show();

					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// This finally block runs after a parsed page, an error flag and a parse
					// failure alike, so the refresh indicator is always closed.
					if (listview.isRefreshing()) {
						listview.onRefreshComplete();
					}
					// Once all items are loaded, only pull-down stays enabled. If both counts are
					// still 0, as after a parse failure on the first page, pull-up is switched off
					// too.
					if(currentCount>=totalCount){
						listview.setMode(Mode.PULL_FROM_START);
						
					}
					
					// Dropping the reference keeps onPause and onStop from cancelling a request
					// that has already finished.
					client = null;
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(NewsInforActivity.this, "获取新闻资讯失败",
						Toast.LENGTH_SHORT).show();
				if (listview.isRefreshing()) {
					listview.onRefreshComplete();
				}
				client = null;
			}
		});
	}

	@Override
	protected void onPause() {
		if (client != null) {
			// Passing true lets requests that are already running be interrupted, not just queued
			// ones.
			client.cancelRequests(this, true);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (client != null) {
			client.cancelRequests(this, true);
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		  scrollToFinishActivity();
		
	}

	

}
