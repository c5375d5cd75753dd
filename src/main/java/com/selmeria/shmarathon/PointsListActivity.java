/*
 * Shows the signed-in member's points history as a list that loads one more page on each pull-up,
 * with the total points and this year's points above it. onCreate binds the views, attaches the
 * adapter to the shared list, and starts the first load. AsynLoadList sends a signed GET for the
 * current page. On success it appends the rows, updates totalCount and currentCount, advances
 * pageIndex, and turns pulling off once every row is loaded. Without a token it opens login for
 * request code 2, and a RESULT_OK from login loads again. onPause and onStop cancel requests
 * started from this screen and close the refresh indicator.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selmeria.shmarathon.adapter.PointsListAdapter;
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

public class PointsListActivity extends SwipeBackActivity {
    // 标题
    private RelativeLayout title;
    // 返回按钮
    private ImageView btn_back;
    // 申请按钮
    private TextView btn_apply;
    // 积分规则
    private TextView regulation;
    // 总积分
    private TextView total_points;
    // 本年度获取的积分
    private TextView current_points;
    // 点击时间
    long clickTime;
    // 积分列表
    private PullToRefreshListView listview;
    // 积分适配器
    private PointsListAdapter adapter;
    // 通讯链接
    private AsyncHttpClient client;
    // 数据
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // SwipeBackLayout
    private SwipeBackLayout mSwipeBackLayout;
    // 页号
    private int pageIndex = 1;
    // 每页数量
    private int pageSize = 10;
    // 当前数量
    private int currentCount = 0;
    // 总数量
    private int totalCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.points_list_layout);

        title = (RelativeLayout) findViewById(R.id.per_title);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        btn_apply = (TextView) findViewById(R.id.btn_apply);
        regulation = (TextView) findViewById(R.id.regulation);
        listview = (PullToRefreshListView) findViewById(R.id.listview);
        current_points = (TextView) findViewById(R.id.current_points);
        total_points = (TextView) findViewById(R.id.total_points);

        // The adapter reads this same list instance, and the load callback appends to it in place,
        // so rows show up only after notifyDataSetChanged and the field must not be reassigned.
        adapter = new PointsListAdapter(PointsListActivity.this, list);
        listview.setAdapter(adapter);

        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setScrimColor(android.graphics.Color.TRANSPARENT);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        // The first page is requested before the pull listener exists; pageIndex is still 1 here.
        AsynLoadList();

        // 上拉加载更多
        listview.setMode(Mode.PULL_FROM_END);
        listview.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Builds an abbreviated date-and-time label for the pull footer, refreshed on
                // every pull, whether or not a request follows.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Fetches page 1 again while no page has arrived yet (the first load failed, was
                // cancelled or went to login), else the next page while fewer rows are shown than
                // the server's count. Once all rows are loaded the mode is set to DISABLED, so this
                // pull cannot normally start.
                if (pageIndex == 1 || currentCount < totalCount) {
                    AsynLoadList();
                }
            }
        });

        // 返回按钮
        btn_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToFinishActivity();
            }
        });
        // 双击标题回到列表顶部
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickTime starts at 0, so the first tap always takes this branch. Taps at 1000
                // ms and 1300 ms differ by 300, so the second one scrolls. A third tap at 1500
                // differs by 500, which is not above 500, so it also scrolls, because the else
                // branch leaves clickTime unchanged.
                if (System.currentTimeMillis() - clickTime > 500) {
                    clickTime = System.currentTimeMillis();
                } else {
                    if (list.size() > 0) {
                        // Selects the first row of the ListView inside the pull wrapper. The size
                        // check skips the jump while nothing is loaded.
                        listview.getRefreshableView().setSelection(0);
                    }
                }
            }
        });
        // 积分申请
        btn_apply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened for a result so that onActivityResult can react to how the apply screen
                // ends.
                Intent intent = new Intent(PointsListActivity.this, PointsApplyListActivity.class);
                // Request code 1 is matched in onActivityResult. RESULT_FIRST_USER from the apply
                // screen closes this screen too.
                startActivityForResult(intent, 1);
            }
        });
        // 积分规则
        regulation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PointsListActivity.this, WebViewActivity.class);
                // WebViewActivity receives the rules page address from Tools and the localized
                // title as extras.
                intent.putExtra("Url", Tools.getIntegralRuleUrl(PointsListActivity.this));
                intent.putExtra("Titlebar", getResources().getString(R.string.regulation));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStop() {
        // client stays null until AsynLoadList actually sends a request, and the no-token path
        // never creates it.
        if (client != null) {
            // Cancels every request started with this activity as context and allows running ones
            // to be interrupted. A refresh left open would keep the footer spinning.
            client.cancelRequests(this, true);
        }
        if (listview.isRefreshing()) {
            listview.onRefreshComplete();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Same cleanup as onStop, done as soon as the screen is paused. A cancelled request
        // reaches neither callback, so its progress dialog is closed here; a pull loads again.
        if (client != null) {
            client.cancelRequests(this, true);
        }
        // Tools.showProgress is called only just before a request is sent, so this dialog belongs
        // to a request cancelled just above.
        Tools.cancelProgress();
        if (listview.isRefreshing()) {
            listview.onRefreshComplete();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back press uses the same sliding exit as a swipe, not an immediate finish.
        scrollToFinishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is the login screen opened by AsynLoadList. A successful login requests the same
        // pageIndex again, because pageIndex only advances after a page arrives.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER)
            scrollToFinishActivity();
        else if (requestCode == 2 && resultCode == RESULT_OK)
            AsynLoadList();
    }

    // 获取积分历史
    private void AsynLoadList() {
        // 判断token 是否为空
        if ("".equals(Tools.getToken(PointsListActivity.this))) {
            // With an empty token no request is built and no progress dialog is shown.
            Toast.makeText(PointsListActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            // 跳转登录页面
            Intent intent = new Intent(PointsListActivity.this, LoginActivity.class);
            startActivityForResult(intent, 2);
        } else {
            // Each of the two callbacks closes this dialog first.
            Tools.showProgress(PointsListActivity.this, "正在获取数据，请稍候...");
            // The query string is built by hand in a fixed order. Everything after '?' is signed,
            // so the signature covers it exactly as sent.
            String url = Constants.SERVER_URL + "?method=shm.member.points.page";
            url += "&pageIndex=" + pageIndex;
            url += "&pageSize=" + pageSize;
            url += "&os_type=android";
            url += "&os_version=" + Tools.getOSVersion();
            url += "&app_version=" + Tools.getVersion(PointsListActivity.this);
            url += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            url += "&channel=android";
            url += "&token=" + Tools.getToken(PointsListActivity.this);

            // 日志中不输出token
            Log.d("send", url.substring(0, url.lastIndexOf("&token=")));

            // A new client is built for each load and kept in the field so that onPause and onStop
            // can cancel it. It replaces any earlier one.
            client = new AsyncHttpClient();
            // This set stays empty; every parameter travels in the URL, where the signature covers
            // it.
            RequestParams params = new RequestParams();

            // Takes the text after the first '?', for example
            // "method=shm.member.points.page&pageIndex=1&pageSize=10&...&token=…", token included.
            // Tools.CreateSign turns it into the Authorization header.
            String parameters = url.substring(url.indexOf("?") + 1);
            client.addHeader("Authorization", Tools.CreateSign(parameters));

            // Passing this activity as context ties the request to it, which lets
            // cancelRequests(this, true) find it.
            client.get(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Tools.cancelProgress();
                    try {
                        String str = new String(response, "UTF-8");
                        Log.d("response", str);

                        JSONObject json = new JSONObject(str);
                        // getBoolean throws JSONException when "successful" is missing, and the
                        // catch below handles that.
                        if (json.getBoolean("successful")) {
                            // getJSONObject throws JSONException when "page" is missing or is not
                            // an object, which ends in the catch without touching the list.
                            JSONObject jsonObject = json.getJSONObject("page");
                            if (jsonObject != null) {
                                // 总积分
                                total_points.setText(jsonObject.optInt("points") + "");
                                // 本年度获取的积分
                                current_points.setText(jsonObject.optInt("pointsThisYear") + "");

                                // 总数量
                                totalCount = jsonObject.optInt("count");

                                // With no "list" array nothing is appended, but both totals and
                                // totalCount have already been updated.
                                JSONArray array = jsonObject.optJSONArray("list");
                                if (array != null) {
                                    Log.d("array", array.toString());
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        // Each element is serialized back to JSON text and turned
                                        // into one row map by Tools.getMap.
                                        map = Tools.getMap(object.toString());
                                        list.add(map);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                if (listview.isRefreshing()) {
                                    listview.onRefreshComplete();
                                }

                                // With count 23 and pageSize 10, the pages bring currentCount to
                                // 10, 20 and then 23. Since 23 >= 23, pulling is then disabled.
                                // With a count of 0, the first response disables it at once.
                                currentCount = list.size();
                                if (currentCount >= totalCount) {
                                    listview.setMode(Mode.DISABLED);
                                }

                                // pageIndex advances only after a page parses, so a failed or
                                // rejected load leaves it in place and the next pull asks for the
                                // same page.
                                pageIndex++;
                            }
                        } else {
                            // Any response not marked successful is passed whole to
                            // Tools.TokenIsValid.
                            Tools.TokenIsValid(PointsListActivity.this, json);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on parse errors too, so a pull never stays stuck in the refreshing
                        // state.
                        if (listview.isRefreshing()) {
                            listview.onRefreshComplete();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Tools.cancelProgress();
                    // No paging state changes on failure, so the next pull retries the same page.
                    Toast.makeText(PointsListActivity.this, "获取积分历史失败", Toast.LENGTH_SHORT).show();
                    if (listview.isRefreshing()) {
                        listview.onRefreshComplete();
                    }
                }
            });
        }
    }
}
