/*
 * Shows a ranking in three tabs (today, this week, this month), each with its own list, adapter,
 * pull-to-refresh view, paging window and loaded flag. On creation it checks for a login token.
 * Without one it opens the login screen with request code 1. With one it asks the server for the
 * data-binding status, and once that answers with readable JSON it loads the selected tab. Tab
 * buttons switch the visible panel through ResetView and fetch a tab the first time it is shown.
 * Pulling down reloads a tab from rank 1 and pulling up fetches its next window. Each fetch signs
 * its query string, appends the parsed rows, moves the window on by one page and notifies the
 * adapter.
 */
package com.selmeria.shmarathon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SwipeBackActivity, so the page can be closed by a left-edge swipe as well as by the back
 * key or the back arrow.
 */
public class RankActivity extends SwipeBackActivity {

    /**
     * Tab buttons; ResetView gives the selected one default_color text and the select background,
     * and the others white text and the plain background.
     */
    private Button btn_today, btn_week, btn_month;
    /**
     * Own-rank texts, one per tab, filled only when a response carries a myRank above zero.
     */
    private TextView tv_rank_today, tv_rank_week, tv_rank_month;
    /**
     * Tab panels; ResetView leaves one VISIBLE and sets the other two INVISIBLE.
     */
    private LinearLayout todayContent, weekContent, monthContent;
    private LinearLayout todayMsg, weekMsg, monthMsg;//“我的总排名”布局
    /**
     * Set to Mode.BOTH below, so a pull from the top reloads the tab and a pull from the bottom
     * fetches the next page.
     */
    private PullToRefreshListView listviewToday, listviewWeek, listviewMonth;

    /**
     * Link to the data-binding page, shown when the binding-status response says the account is
     * not bound and hidden when it is.
     */
    private TextView rank_bind_tv;

    /**
     * Each adapter gets one of the lists below. Those lists are never reassigned, only added to or
     * cleared in place, and every change is followed by notifyDataSetChanged.
     */
    private RankAdapter adapterToday, adapterWeek, adapterMonth;
    private SwipeBackLayout mSwipeBackLayout;

    /**
     * Row data per tab; each row is the map Tools.getMap builds from one element of the response's
     * list array.
     */
    List<Map<String, Object>> listToday = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> listWeek = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> listMonth = new ArrayList<Map<String, Object>>();

    /**
     * Paging window per tab, sent as rankStart and rankEnd. It starts at 1 to 10 and moves on
     * after each parsed success: 1–10, then 11–20, then 21–30.
     */
    private int rankStartToday = 1, rankStartWeek = 1, rankStartMonth = 1;
    private int rankEndToday = 10, rankEndWeek = 10, rankEndMonth = 10;

    /**
     * Selected tab: 1 today, 2 week, 3 month. It is only changed next to a ResetView call with the
     * same value, so it always names the panel on show.
     */
    private int rankType = 1;
    /**
     * Evaluates once to 10 - 1 = 9 and is shared by all three tabs, so every window spans rankEnd
     * - rankStart = 9. Java rejects a forward reference to a field by simple name in an
     * initialiser, so this line must stay below the fields it reads.
     */
    private int rankInterval = rankEndToday - rankStartToday;

    /**
     * Set once a tab's response has a readable "successful" field; tab buttons fetch only while
     * their flag is false.
     */
    private boolean hasTodayLoaded = false, hasWeekLoaded = false, hasMonthLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rank_layout);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        rank_bind_tv = (TextView) findViewById(R.id.rank_bind_tv);
        todayContent = (LinearLayout) findViewById(R.id.todayContent);
        weekContent = (LinearLayout) findViewById(R.id.weekContent);
        monthContent = (LinearLayout) findViewById(R.id.monthContent);
        todayMsg = (LinearLayout) findViewById(R.id.todayMsg);
        weekMsg = (LinearLayout) findViewById(R.id.weekMsg);
        monthMsg = (LinearLayout) findViewById(R.id.monthMsg);
        btn_today = (Button) findViewById(R.id.btn_today);
        btn_week = (Button) findViewById(R.id.btn_week);
        btn_month = (Button) findViewById(R.id.btn_month);
        tv_rank_today = (TextView) findViewById(R.id.tv_msg_today);
        tv_rank_week = (TextView) findViewById(R.id.tv_msg_week);
        tv_rank_month = (TextView) findViewById(R.id.tv_msg_month);
        listviewToday = (PullToRefreshListView) findViewById(R.id.listview_today);
        listviewWeek = (PullToRefreshListView) findViewById(R.id.listview_week);
        listviewMonth = (PullToRefreshListView) findViewById(R.id.listview_month);

        // Adapter ids 1, 2 and 3 line up with the rankType values AsynLoadList uses for the same
        // lists.
        adapterToday = new RankAdapter(RankActivity.this, listToday, 1);
        adapterWeek = new RankAdapter(RankActivity.this, listWeek, 2);
        adapterMonth = new RankAdapter(RankActivity.this, listMonth, 3);

        listviewToday.setAdapter(adapterToday);
        listviewWeek.setAdapter(adapterWeek);
        listviewMonth.setAdapter(adapterMonth);

        // Runs the login gate and the binding-status request; the first list load happens in that
        // request's success callback, not here.
        BindingStatus();

        // The transparent scrim leaves the page underneath undimmed while this one is dragged
        // away.
        mSwipeBackLayout = getSwipeBackLayout();
        // 设置滑动方向，可设置EDGE_LEFT, EDGE_RIGHT, EDGE_ALL, EDGE_BOTTOM
        mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        // Shows the today panel to match the initial rankType of 1.
        ResetView(1);

        //初始化下拉刷新监听
        listviewToday.setMode(PullToRefreshBase.Mode.BOTH);
        // A top pull resets the today window to 1 to 10 (1 + 9). A bottom pull keeps the window
        // where the last success left it. rankType here is the activity field, not a parameter.
        listviewToday.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> stringPullToRefreshBase) {
                // Time stamp shown in the pull header as the last update, formatted for the device
                // locale with abbreviated date and time.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                stringPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.

                if (listviewToday.isHeaderShown()) {
                    rankStartToday = 1;
                    rankEndToday = rankStartToday + rankInterval;
                    // Clearing before the request is needed because the success path appends;
                    // without it the first page would follow the old rows.
                    listToday.clear();
                    adapterToday.notifyDataSetChanged();
                    AsynLoadList(rankType);

                } else if (listviewToday.isFooterShown()) {
                    // After a failed request the window has not moved, so this pull asks for the
                    // same range again.
                    AsynLoadList(rankType);
                }
            }
        });

        // Same reload and paging rules as the today list, applied to the week window, list and
        // adapter.
        listviewWeek.setMode(PullToRefreshBase.Mode.BOTH);
        listviewWeek.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> stringPullToRefreshBase) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                stringPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.

                if (listviewWeek.isHeaderShown()) {
                    rankStartWeek = 1;
                    rankEndWeek = rankStartWeek + rankInterval;
                    listWeek.clear();
                    adapterWeek.notifyDataSetChanged();
                    AsynLoadList(rankType);

                } else if (listviewWeek.isFooterShown()) {
                    AsynLoadList(rankType);
                }
            }
        });

        // Same reload and paging rules as the today list, applied to the month window, list and
        // adapter.
        listviewMonth.setMode(PullToRefreshBase.Mode.BOTH);
        listviewMonth.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> stringPullToRefreshBase) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                stringPullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Do work to refresh the list here.

                if (listviewMonth.isHeaderShown()) {
                    rankStartMonth = 1;
                    rankEndMonth = rankStartMonth + rankInterval;
                    listMonth.clear();
                    adapterMonth.notifyDataSetChanged();
                    AsynLoadList(rankType);

                } else if (listviewMonth.isFooterShown()) {
                    AsynLoadList(rankType);
                }
            }
        });

        btn_today.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Panel and rankType change only on a real switch, so tapping the selected tab
                // redraws nothing.
                if (rankType != 1) {
                    ResetView(1);
                    rankType = 1;
                }

                // Each tab fetches on its first visit only, and again after a return from login or
                // binding; later data comes from pulls.
                if (!hasTodayLoaded) {
                    AsynLoadList(rankType);
                }
            }
        });

        // Same switch-then-fetch-once steps as the today button, for tab 2.
        btn_week.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rankType != 2) {
                    ResetView(2);
                    rankType = 2;
                }

                if (!hasWeekLoaded) {
                    AsynLoadList(rankType);
                }
            }
        });

        // Same switch-then-fetch-once steps as the today button, for tab 3.
        btn_month.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rankType != 3) {
                    ResetView(3);
                    rankType = 3;
                }

                if (!hasMonthLoaded) {
                    AsynLoadList(rankType);
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes with the swipe-back library's slide-out rather than an immediate finish.
                scrollToFinishActivity();
            }
        });

        rank_bind_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty token means no login, and the binding page is opened only with a token
                // added to its URL.
                if (Tools.getToken(RankActivity.this).equals("")) {
                    Toast.makeText(RankActivity.this, "要实现数据关联功能请先登录", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(RankActivity.this, WebViewActivity.class);
                    intent.putExtra("Url", Tools.addTokenUrl(RankActivity.this, Tools.getThirdPartyBindingUrl(RankActivity.this)));
                    intent.putExtra("Titlebar", getResources().getString(R.string.settings_datalink));
                    intent.putExtra("Share", false);
                    // Request code 1 is shared with the login screen, so onActivityResult handles
                    // a return from either in the same way.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * The back key closes the page with the same slide-out as the back arrow.
     */
    public void onBackPressed() {
        scrollToFinishActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used for both the login screen and the binding web page, so returning
        // from either with a token re-checks the binding status and loads the tabs again from rank
        // 1, as the member or the bound data may have changed. Login left without a token leaves
        // the screen as it is.
        if (requestCode == 1 && !"".equals(Tools.getToken(RankActivity.this))) {
            // Example: all three windows return to 1 to 10, since rankInterval is 9.
            rankStartToday = rankStartWeek = rankStartMonth = 1;
            rankEndToday = rankEndWeek = rankEndMonth = 1 + rankInterval;
            // Clearing the flags lets each tab button fetch again; BindingStatus below reloads
            // only the selected tab.
            hasTodayLoaded = hasWeekLoaded = hasMonthLoaded = false;
            listToday.clear();
            listWeek.clear();
            listMonth.clear();
            adapterToday.notifyDataSetChanged();
            adapterWeek.notifyDataSetChanged();
            adapterMonth.notifyDataSetChanged();
            BindingStatus();
        }
    }

    /**
     * Login gate plus binding check. Without a token it prompts and opens login for result 1, so a
     * return with a token comes back here through onActivityResult. With a token, any parsed reply
     * goes on to load the selected tab. A failed request only shows a toast, so nothing loads
     * until a tab tap or a pull.
     */
    private void BindingStatus() {
        if ("".equals(Tools.getToken(RankActivity.this))) {
            Toast.makeText(RankActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(RankActivity.this, LoginActivity.class), 1);
            return;
        }

        // The progress dialog is closed in both callbacks.
        Tools.showProgress(RankActivity.this, "正在获取数据，请稍候...");
        String urlStr = Constants.SERVER_URL + "?method=shm.member.profile.thirdpartyAccounts.bindingStatus.nike";
        urlStr += "&os_type=android";
        urlStr += "&os_version=" + Tools.getOSVersion();
        urlStr += "&app_version=" + Tools.getVersion(RankActivity.this);
        urlStr += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
        urlStr += "&channel=android";
        urlStr += "&token=" + Tools.getToken(RankActivity.this);


        AsyncHttpClient client = new AsyncHttpClient();
        // No request parameters are used; everything travels in the URL built above.
        final RequestParams params = new RequestParams();
        // The Authorization value is Tools.CreateSign over the full text after "?", token
        // included. It therefore depends on the exact parameters and their order, and anything
        // appended to the URL afterwards would fall outside the signature.
        client.addHeader("Authorization", Tools.CreateSign(urlStr.substring(urlStr.indexOf("?") + 1)));

        client.get(RankActivity.this, urlStr, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Tools.cancelProgress();
                try {
                    String response = new String(responseBody, "UTF-8");

                    JSONObject json = new JSONObject(response);
                    // A false "successful" is handed to Tools.TokenIsValid with the whole
                    // response, and the list load below still runs.
                    if (!json.getBoolean("successful")) {
                        Tools.TokenIsValid(RankActivity.this, json);
                    } else {
                        JSONObject data = json.getJSONObject("data");

                        if (data != null) {
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean; that skips the list load as well.
                            if (!data.getBoolean("nikeIsBinded")) {
                                if (!rank_bind_tv.isShown()) rank_bind_tv.setVisibility(View.VISIBLE);
                            } else {
                                if (rank_bind_tv.isShown()) rank_bind_tv.setVisibility(View.GONE);
                            }
                        }
                    }

                    // The selected tab's first page is requested only after the binding state is
                    // known; a JSONException above skips it.
                    AsynLoadList(rankType);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure no list is requested, and the page stays empty until a button tap or
                // a pull.
                Tools.cancelProgress();
                Toast.makeText(RankActivity.this, "获取绑定数据失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Highlights the button and shows the panel for tabIndex 1, 2 or 3; any other value changes
     * nothing. It leaves rankType to the caller. Hidden panels are INVISIBLE, not GONE, so they
     * keep their layout space. NewApi is suppressed because View.setBackground needs API level 16.
     */
    @SuppressLint("NewApi")
    private void ResetView(int tabIndex) {
        if (tabIndex == 1) {
            btn_today.setTextColor(getResources().getColor(R.color.default_color));
            btn_week.setTextColor(getResources().getColor(R.color.white));
            btn_month.setTextColor(getResources().getColor(R.color.white));
            btn_today.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
            btn_week.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
            btn_month.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));

            todayContent.setVisibility(View.VISIBLE);
            weekContent.setVisibility(View.INVISIBLE);
            monthContent.setVisibility(View.INVISIBLE);
        } else if (tabIndex == 2) {
            btn_week.setTextColor(getResources().getColor(R.color.default_color));
            btn_today.setTextColor(getResources().getColor(R.color.white));
            btn_month.setTextColor(getResources().getColor(R.color.white));
            btn_week.setBackground(getResources().getDrawable(R.drawable.rank_button_select_bg));
            btn_today.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));
            btn_month.setBackground(getResources().getDrawable(R.drawable.rank_button_bg));

            weekContent.setVisibility(View.VISIBLE);
            todayContent.setVisibility(View.INVISIBLE);
            monthContent.setVisibility(View.INVISIBLE);
        } else if (tabIndex == 3) {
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
     * 从服务器获取数据
     *
     * @param rankType 月，周，日
     */
    private void AsynLoadList(final int rankType) {
        // The rankType parameter shadows the field; every caller passes the field. The same login
        // gate as BindingStatus runs first, so a load without a token opens the login screen
        // instead.
        if ("".equals(Tools.getToken(RankActivity.this))) {
            Toast.makeText(RankActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivityForResult(new Intent(RankActivity.this, LoginActivity.class), 1);
            return;
        }

        // The three branches differ only in the tab's window, list, adapter, view, flag, texts and
        // the rankType sent.
        if (rankType == 1) {
            Tools.showProgress(RankActivity.this, "正在获取数据，请稍候...");
            String urlStr = Constants.SERVER_URL + "?method=shm.rank.thirdparty.nike";
            urlStr += "&rankStart=" + rankStartToday + "&rankEnd=" + rankEndToday + "&rankType=" + rankType;
            urlStr += "&os_type=android";
            urlStr += "&os_version=" + Tools.getOSVersion();
            urlStr += "&app_version=" + Tools.getVersion(RankActivity.this);
            urlStr += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            urlStr += "&channel=android";
            urlStr += "&token=" + Tools.getToken(RankActivity.this);

            // 日志中不输出token
            Log.d("send", urlStr.substring(0, urlStr.indexOf("&token=")));

            AsyncHttpClient client = new AsyncHttpClient();
            final RequestParams params = new RequestParams();
            // Signed the same way as the binding request, over the query text with the token in
            // it.
            client.addHeader("Authorization", Tools.CreateSign(urlStr.substring(urlStr.indexOf("?") + 1)));

            client.get(RankActivity.this, urlStr, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Closing the dialog first means it goes away on every path, parse errors
                    // included.
                    Tools.cancelProgress();
                    try {
                        String response = new String(responseBody, "UTF-8");
                        Log.d("response", response);

                        JSONObject json = new JSONObject(response);
                        boolean isSuccess = json.getBoolean("successful");

                        // Set before "successful" is checked, so a rejected response also marks
                        // the tab as loaded. Its button will then not request again; only a pull
                        // or a return from login or binding refreshes it. A missing "successful"
                        // key throws first and leaves the flag false.
                        hasTodayLoaded = true;

                        if (!isSuccess){
                            Tools.TokenIsValid(RankActivity.this, json);
                        }else {
                            // getJSONObject throws when "data" is missing or not an object, and
                            // the catch below then leaves the window unmoved.
                            JSONObject data = json.getJSONObject("data");

                            if (data != null) {
                                // optInt returns 0 when myRank is missing or not a number, so 0 or
                                // below hides the row; a myRank of 37 shows 37.
                                int myRank = data.optInt("myRank");
                                if (myRank > 0) {
                                    tv_rank_today.setText("你的今日总榜排名：" + myRank);
                                    todayMsg.setVisibility(View.VISIBLE);
                                } else {
                                    todayMsg.setVisibility(View.GONE);
                                }

                                // optJSONArray returns null when "list" is missing; then no rows
                                // are added, but the window still moves on.
                                JSONArray jsonArray = data.optJSONArray("list");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                                        Log.d("array", jsonObj.toString());

                                        Map<String, Object> temp = new HashMap<String, Object>();

                                        // Rows are appended after the existing ones, so pages
                                        // build up in request order.
                                        temp = Tools.getMap(jsonObj.toString());
                                        listToday.add(temp);
                                    }
                                }
                                // Example: after asking for 11–20, the window becomes 21 to 30. It
                                // moves even when the page held fewer than ten rows or none.
                                rankStartToday = rankEndToday + 1;
                                rankEndToday = rankStartToday + rankInterval;

                                adapterToday.notifyDataSetChanged();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Stops the pull spinner on success, rejection or parse error; the
                        // isRefreshing check skips this for loads started by a button or the
                        // binding check.
                        if (listviewToday.isRefreshing()) {
                            listviewToday.onRefreshComplete();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Neither the window nor the flag changes here, so the next tab tap or bottom
                    // pull retries the same range.
                    Tools.cancelProgress();
                    Toast.makeText(RankActivity.this, "获取今日排行榜数据失败", Toast.LENGTH_SHORT).show();
                    if (listviewToday.isRefreshing()) {
                        listviewToday.onRefreshComplete();
                    }
                }
            });
        } else

        if (rankType == 2) {
            // Week branch: same steps as today, using the week window, list, adapter, own-rank
            // text and flag.
            Tools.showProgress(RankActivity.this, "正在获取数据，请稍候...");
            String urlStr = Constants.SERVER_URL + "?method=shm.rank.thirdparty.nike";
            urlStr += "&rankStart=" + rankStartWeek + "&rankEnd=" + rankEndWeek + "&rankType=" + rankType;
            urlStr += "&os_type=android";
            urlStr += "&os_version=" + Tools.getOSVersion();
            urlStr += "&app_version=" + Tools.getVersion(RankActivity.this);
            urlStr += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            urlStr += "&channel=android";
            urlStr += "&token=" + Tools.getToken(RankActivity.this);

            // 日志中不输出token
            Log.d("send", urlStr.substring(0, urlStr.indexOf("&token=")));

            AsyncHttpClient client = new AsyncHttpClient();
            final RequestParams params = new RequestParams();
            client.addHeader("Authorization", Tools.CreateSign(urlStr.substring(urlStr.indexOf("?") + 1)));

            client.get(RankActivity.this, urlStr, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Tools.cancelProgress();
                    try {
                        String response = new String(responseBody, "UTF-8");
                        Log.d("response", response);

                        JSONObject json = new JSONObject(response);
                        boolean isSuccess = json.getBoolean("successful");

                        // Set before the success check, as for today, so a rejected response also
                        // counts as loaded.
                        hasWeekLoaded = true;
                        if(!isSuccess){
                            Tools.TokenIsValid(RankActivity.this, json);
                        }else {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {

                                int myRank = data.optInt("myRank");
                                if (myRank > 0) {
                                    tv_rank_week.setText("你的本周总榜排名：" + myRank);
                                    weekMsg.setVisibility(View.VISIBLE);
                                } else {
                                    weekMsg.setVisibility(View.GONE);
                                }

                                JSONArray jsonArray = data.optJSONArray("list");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        Map<String, Object> temp = new HashMap<String, Object>();

                                        temp = Tools.getMap(jsonObj.toString());
                                        listWeek.add(temp);
                                    }
                                }
                                // Example: after 1–10 the week window becomes 11 to 20, whatever
                                // number of rows arrived.
                                rankStartWeek = rankEndWeek + 1;
                                rankEndWeek = rankStartWeek + rankInterval;

                                adapterWeek.notifyDataSetChanged();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Stops the week pull spinner on every success-callback path.
                        if (listviewWeek.isRefreshing()) {
                            listviewWeek.onRefreshComplete();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Leaves the week window and flag unchanged, so the same range is asked for
                    // again.
                    Tools.cancelProgress();
                    Toast.makeText(RankActivity.this, "获取本周排行榜数据失败", Toast.LENGTH_SHORT).show();
                    if (listviewWeek.isRefreshing()) {
                        listviewWeek.onRefreshComplete();
                    }
                }
            });
        } else

        if (rankType == 3) {
            // Month branch: same steps as today, using the month window, list, adapter, own-rank
            // text and flag.
            Tools.showProgress(RankActivity.this, "正在获取数据，请稍候...");
            String urlStr = Constants.SERVER_URL + "?method=shm.rank.thirdparty.nike";
            urlStr += "&rankStart=" + rankStartMonth + "&rankEnd=" + rankEndMonth + "&rankType=" + rankType;
            urlStr += "&os_type=android";
            urlStr += "&os_version=" + Tools.getOSVersion();
            urlStr += "&app_version=" + Tools.getVersion(RankActivity.this);
            urlStr += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            urlStr += "&channel=android";
            urlStr += "&token=" + Tools.getToken(RankActivity.this);

            // 日志中不输出token
            Log.d("send", urlStr.substring(0, urlStr.indexOf("&token=")));

            AsyncHttpClient client = new AsyncHttpClient();
            final RequestParams params = new RequestParams();
            client.addHeader("Authorization", Tools.CreateSign(urlStr.substring(urlStr.indexOf("?") + 1)));

            client.get(RankActivity.this, urlStr, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Tools.cancelProgress();
                    try {
                        String response = new String(responseBody, "UTF-8");
                        Log.d("response", response);

                        JSONObject json = new JSONObject(response);
                        boolean isSuccess = json.getBoolean("successful");

                        // Set before the success check, so a rejected response also stops the
                        // month button from fetching again.
                        hasMonthLoaded = true;
                        if(!isSuccess){
                            Tools.TokenIsValid(RankActivity.this, json);
                        }else {
                            JSONObject data = json.getJSONObject("data");

                            if (data != null) {
                                int myRank = data.optInt("myRank");
                                if (myRank > 0) {
                                    tv_rank_month.setText("你的本月总榜排名：" + myRank);
                                    monthMsg.setVisibility(View.VISIBLE);
                                } else {
                                    monthMsg.setVisibility(View.GONE);
                                }

                                JSONArray jsonArray = data.optJSONArray("list");
                                if (jsonArray != null) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        Map<String, Object> temp = new HashMap<String, Object>();

                                        temp = Tools.getMap(jsonObj.toString());
                                        listMonth.add(temp);
                                    }
                                }
                                // Example: after 21–30 the month window becomes 31 to 40, whatever
                                // number of rows arrived.
                                rankStartMonth = rankEndMonth + 1;
                                rankEndMonth = rankStartMonth + rankInterval;

                                adapterMonth.notifyDataSetChanged();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // Stops the month pull spinner on every success-callback path.
                        if (listviewMonth.isRefreshing()) {
                            listviewMonth.onRefreshComplete();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Leaves the month window and flag unchanged, so the same range is asked for
                    // again.
                    Tools.cancelProgress();
                    Toast.makeText(RankActivity.this, "获取本月排行榜数据失败", Toast.LENGTH_SHORT).show();
                    if (listviewMonth.isRefreshing()) {
                        listviewMonth.onRefreshComplete();
                    }
                }
            });
        }
    }
}
