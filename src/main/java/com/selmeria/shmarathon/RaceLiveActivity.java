/*
 * Offers two actions for one race, given by the competitionCode extra: course navigation and live
 * tracking. A flag part after '&' in that code greys out and disables either button. Navigation
 * stores a new DatabaseUtil in Util.database and creates the GPS table. AsynGetRoute then fetches
 * the route and points of interest, saves them in shared preferences and in that table, and opens
 * PolylineActivity with the race date. Tracking fetches a page address and opens it in
 * WebViewActivity with the token added. Both requests need a token and otherwise open login with
 * request code 1.
 */
package com.selmeria.shmarathon;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selmeria.shmarathon.gaodeLocation.PolylineActivity;
import com.selmeria.shmarathon.util.DatabaseUtil;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RaceLiveActivity extends SwipeBackActivity {
    // 返回按钮
    private ImageView left_btn;
    // 赛道导航
    private RelativeLayout car;
    // 实时追踪
    private RelativeLayout bus;
    // 实时追踪链接
    private String traceUrl = "";
    // 比赛代码
    private String competitionCode = "";
    // 比赛日期
    private String competitionDate = "";
    // SwipeBackLayout
    private SwipeBackLayout mSwipeBackLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_live_layout);

        left_btn = (ImageView) findViewById(R.id.btn_back);
        // 比赛代码
        competitionCode = getIntent().getStringExtra("competitionCode");

        //导航和追踪可用性
        car = (RelativeLayout) findViewById(R.id.guide);
        bus = (RelativeLayout) findViewById(R.id.trace);
        // The extra must be present, since split is called on it directly. The field keeps the
        // whole string, flag part included, and both requests send it as competitionCode. For
        // example, "ABC&2" splits into ["ABC", "2"], which disables only tracking.
        String[] str = competitionCode.split("&");
        // Flag characters may appear in any order. "1" disables navigation and "2" disables
        // tracking, so "code&12" and "code&21" both disable both. A code with no flag part disables
        // neither.
        if (str.length > 1 && str[1].length() != 0) {
            if (str[1].contains("1")) {
                // A disabled view no longer delivers clicks, so the listener set below never runs.
                // The gray background marks it.
                car.setEnabled(false);
                car.setBackgroundResource(R.color.gray);
            }

            if (str[1].contains("2")) {
                bus.setEnabled(false);
                bus.setBackgroundResource(R.color.gray);
            }
        }

        // Uses a transparent scrim and allows swipe-to-close from the left edge only.
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setScrimColor(android.graphics.Color.TRANSPARENT);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        car.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Util.database is static and is replaced on every click. The route callback
                // writes through it, so it has to be set before AsynGetRoute runs.
                Util.database = new DatabaseUtil(RaceLiveActivity.this, "TABLE_NAME");
                // Creates GPS_TABLE with four text columns: longitude, latitude, point type, and a
                // runned flag.
                Util.database.createTable("GPS_TABLE", "longitude varchar(255)", "latitude varchar(255)",
                        "type varchar(255)", "runned varchar(255)");
                AsynGetRoute(competitionCode);
            }
        });

        bus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tracking address is fetched on every click; traceUrl is not reused between
                // clicks.
                AsynGetTraceUrl();
            }
        });

        // 返回按钮
        left_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToFinishActivity();
            }
        });
    }

    // 获取实时追踪的链接
    private void AsynGetTraceUrl() {
        // 判断token 是否为空
        if ("".equals(Tools.getToken(RaceLiveActivity.this))) {
            // Login is opened for a result, and nothing in this class calls the request again
            // after it.
            Toast.makeText(RaceLiveActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            // 跳转登录页面
            Intent intent = new Intent(RaceLiveActivity.this, LoginActivity.class);
            startActivityForResult(intent, 1);
        } else {
            Tools.showProgress(RaceLiveActivity.this, "正在获取数据，请稍候...");
            // The query order matters because the text after '?' is signed into the Authorization
            // header. The competitionCode sent includes any flag part.
            String url = Constants.SERVER_URL + "?method=shm.competition.realtimeTrack";
            url += "&competitionCode=" + competitionCode;
            url += "&os_type=android";
            url += "&os_version=" + Tools.getOSVersion();
            url += "&app_version=" + Tools.getVersion(RaceLiveActivity.this);
            url += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            url += "&channel=android";
            url += "&token=" + Tools.getToken(RaceLiveActivity.this);

            // 日志中不输出token
            Log.d("send", url.substring(0, url.lastIndexOf("&token=")));

            // A local client, so this request is not cancelled when the screen closes.
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            String parameters = url.substring(url.indexOf("?") + 1);
            client.addHeader("Authorization", Tools.CreateSign(parameters));

            client.get(this, url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Tools.cancelProgress();
                    try {
                        String str = new String(response, "UTF-8");
                        Log.d("response", str);

                        JSONObject json = new JSONObject(str);
                        if (json.getBoolean("successful")) {
                            // optString gives "" when "realtimeTrack_href" is missing, and that
                            // value still goes through Tools.addTokenUrl and opens.
                            traceUrl = json.optString("realtimeTrack_href");

                            Intent intent = new Intent(RaceLiveActivity.this, WebViewActivity.class);
                            intent.putExtra("Titlebar", getResources().getString(R.string.live_trace));
                            intent.putExtra("Url", Tools.addTokenUrl(RaceLiveActivity.this, traceUrl));
                            // Sets the web view's "Share" extra to false, unlike the points rules
                            // page, which passes no such extra.
                            intent.putExtra("Share", false);
                            startActivity(intent);
                        } else {
                            // Unsuccessful responses are passed to Tools.TokenIsValid, and no page
                            // opens.
                            Tools.TokenIsValid(RaceLiveActivity.this, json);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Tools.cancelProgress();
                    Toast.makeText(RaceLiveActivity.this, "获取实时追踪链接失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // 获取赛道导航路线
    private void AsynGetRoute(String competitionCode) {
        // The dialog is shown before the token check, so the no-token branch must close it again.
        Tools.showProgress(RaceLiveActivity.this, "正在获取赛道导航，请稍后...");
        if ("".equals(Tools.getToken(RaceLiveActivity.this))) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            Tools.cancelProgress();
            // 跳转登录页面
            Intent intent = new Intent(RaceLiveActivity.this, LoginActivity.class);
            startActivityForResult(intent, 1);
        } else {

            String sendUrl = Constants.SERVER_URL + "?method=shm.competition.routeMap";
            sendUrl += "&competitionCode=" + competitionCode;
            sendUrl += "&os_type=android";
            // Takes the OS version straight from Build.VERSION.RELEASE instead of
            // Tools.getOSVersion.
            sendUrl += "&os_version=" + Build.VERSION.RELEASE;
            sendUrl += "&app_version=" + Tools.getVersion(RaceLiveActivity.this);
            sendUrl += "&app_language=" + getResources().getConfiguration().locale.getLanguage();
            sendUrl += "&channel=android";
            sendUrl += "&token=" + Tools.getToken(this);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();


            // Signs everything after the first '?', token included, as in the other requests.
            String parameters = sendUrl.substring(sendUrl.indexOf("?")+1);
            // 添加请求头签名
            client.addHeader("Authorization", Tools.CreateSign(parameters));

            // 发送请求
            client.get(this, sendUrl, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        Tools.cancelProgress();
                        String resultStr = new String(response, "UTF-8");
                        // An empty body shows the retry toast instead of attempting to parse it.
                        if (resultStr.length() > 0) {
                            JSONObject json = new JSONObject(resultStr);
                            if (json.getBoolean("successful")) {
                                // "data" must hold the "routeMap" and "pois" arrays and a
                                // "competitionDate" string. Any missing key throws JSONException,
                                // which shows the retry toast and opens nothing.
                                JSONObject jObject = json.getJSONObject("data");
                                JSONArray jArray = jObject.getJSONArray("routeMap");
                                JSONArray pois = jObject.getJSONArray("pois");
                                competitionDate = jObject.getString("competitionDate");
                                Util.database.queryData("GPS_TABLE", null, null, null, null, null, null).close();
                                // The raw JSON text of both arrays is kept in shared preferences
                                // under "routeMap" and "pois".
                                Util.setSharedPreferences(RaceLiveActivity.this, "routeMap", jArray.toString());
                                Util.setSharedPreferences(RaceLiveActivity.this, "pois", pois.toString());
                                Util.database.deleteData("GPS_TABLE", null, null);
                                for (int i = 0; i < pois.length(); i++) {
                                    ContentValues values = new ContentValues();
                                    // Each point of interest becomes one row, with runned set to
                                    // "false". A missing poi field throws partway through, leaving
                                    // earlier rows already inserted and the map not opened.
                                    values.put("longitude", pois.getJSONObject(i).getString("poi_long"));
                                    values.put("latitude", pois.getJSONObject(i).getString("poi_lat"));
                                    values.put("type", pois.getJSONObject(i).getString("poi_type"));
                                    values.put("runned", "false");
                                    Util.database.insertData("GPS_TABLE", values);
                                }
                                // PolylineActivity receives only the race date here; route and
                                // points come from preferences and the table.
                                Intent intent = new Intent(RaceLiveActivity.this, PolylineActivity.class);
                                intent.putExtra("competitionDate", competitionDate);
                                startActivity(intent);

                            } else {
                                Tools.TokenIsValid(RaceLiveActivity.this, json);
                            }
                        } else {
                            Toast.makeText(RaceLiveActivity.this, "获取赛道导航图失败，请重新请求", 3000).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Toast.makeText(RaceLiveActivity.this, "获取赛道导航图失败，请重新请求", 3000).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(RaceLiveActivity.this, "获取赛道导航图失败，请重新请求", 3000).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    Tools.cancelProgress();
                    // Covers network and HTTP errors; the dialog is closed and no screen opens.
                    Toast.makeText(RaceLiveActivity.this, "获取赛道导航图失败，请检查网络是否正常", 3000).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back press uses the same sliding exit as a swipe.
        scrollToFinishActivity();
    }
}
