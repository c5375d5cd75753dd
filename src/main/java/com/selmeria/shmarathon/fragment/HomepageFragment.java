/*
 * Builds the app's home screen: a looping banner carousel, a four-column grid of entry icons and a
 * paged list of recommended news inside one pull-to-refresh scroll view. The banner and grid
 * layout is first drawn from a JSON array cached under the key "homepage", and then fetched again
 * from the server. Network work is chained: AsyncLoadList fetches a page of news, and when
 * refreshAll is set its callbacks then call AsyncLoadInfo for the banner and grid data, which
 * rewrites the cache and rebuilds both views. Taps on grid icons and banners become a Type/Url map
 * through parseListItem and go to gridviewItemOnclickHandle. Before that they may pass a login
 * check and a profile-completeness check, and LoginActivity or MyInforActivity hand the pending
 * map back through onActivityResult so the action can resume.
 */
package com.selmeria.shmarathon.fragment;

import com.selmeria.shmarathon.Constants;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.AMapNavi;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.selmeria.bannerview.CircleFlowIndicator;
import com.selmeria.bannerview.ViewFlow;
import com.selmeria.shmarathon.LoginActivity;
import com.selmeria.shmarathon.NewsInforActivity;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.RaceLiveActivity;
import com.selmeria.shmarathon.RaceServiceActivity;
import com.selmeria.shmarathon.RankActivity;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.adapter.HomepageListViewAdapter;
import com.selmeria.shmarathon.adapter.HomgpageGridViewAdapter;
import com.selmeria.shmarathon.extend.SerializableMap;
import com.selmeria.shmarathon.gaodeLocation.TTSController;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.personal.MyInforActivity;
import com.selmeria.shmarathon.util.Tools;
import com.selmeria.shmarathon.widget.MyGridView;
import com.selmeria.shmarathon.widget.MyListView;
import com.lidroid.xutils.BitmapUtils;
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

/**
 * The inflated root view is kept in a field. Lists, adapters and paging counters therefore survive
 * when the view is destroyed and re-created, for as long as this fragment instance lives.
 */
@SuppressWarnings("deprecation")
public class HomepageFragment extends Fragment {
    /**
     * Created once by onCreateView and reused on later calls, so initView runs only once per
     * fragment instance.
     */
    private View rootView;

    /**
     * Display width in pixels, read once in initView. initInfoView divides it into four grid
     * columns and also passes it to the grid adapter.
     */
    private int screenWidth;
    private MyGridView gridview;
    private HomgpageGridViewAdapter gridviewAdapter;
    private MyListView listview;
    private HomepageListViewAdapter listviewAdapter;
    private ViewFlow mViewFlow;
    private CircleFlowIndicator mFlowIndicator;

    /**
     * Client for the banner and grid request. AsyncLoadInfo replaces it on each call, and onPause
     * and onStop cancel its requests.
     */
    private AsyncHttpClient client;
    /**
     * Shared by AsyncLoadList and checkMemberInfoIsComplete. Each call assigns a new client here,
     * so the field holds whichever was created last.
     */
    private AsyncHttpClient client2;
    private ViewGroup group;
    /**
     * Static, so other screens can read it. onActivityResult sets it true when the returned extras
     * carry "newUser", and false otherwise.
     */
    public static boolean isUserInfoModify;

    /**
     * Holds the ImageView of a recycled banner page, so getView can reuse it without building a
     * new view.
     */
    private static class ViewHolder {
        ImageView imageView;
    }

    private ImageView iv;
    /**
     * Sent as the resolution query parameter of the banner request. initView gives it a fixed
     * value.
     */
    private String resolution;

    boolean flags = false;
    boolean bLoading = false;
    /**
     * Starts true and stays true until a status reply reports memberInfoIsComplete as false.
     * Request failures and failed envelopes also leave it true.
     */
    boolean isMember = false;

    /**
     * Index of the next recommended page to request. Zero means the first page, which is requested
     * with no suffix; each page that arrives with a "page" object adds one.
     */
    private int pageIndex = 0;
    /**
     * Number of news items now held in listInfo. It is compared with totalCount to decide whether
     * pulling up may load more.
     */
    private int currentCount = 0;
    /**
     * Total item count reported by the server in page.count.
     */
    private int totalCount = 0;

    DisplayMetrics dm = new DisplayMetrics();
    /**
     * One map per entry of the "bannerMid8" block, in server order. The grid adapter and the grid
     * click handler index into it by position.
     */
    List<Map<String, Object>> gridInfo = new ArrayList<Map<String, Object>>();
    /**
     * Recommended news items, appended page by page. listviewAdapter wraps this same list, so any
     * change must be followed by notifyDataSetChanged.
     */
    List<Map<String, Object>> listInfo = new ArrayList<Map<String, Object>>();
    /**
     * One map per entry of the "bannerScroll" block. Banner clicks index into it with the folded
     * carousel position.
     */
    private List<Map<String, Object>> bannerList = new ArrayList<Map<String, Object>>();
    private LinearLayout pagerLayout;

    private PullToRefreshScrollView mPullRefreshScrollView;

    private LinearLayout list_footer;

    /**
     * True for the first load and for pull-down refreshes: after the list reply, the banner
     * request also runs. False for pull-up paging, where only the news list is fetched and the
     * refresh indicator is ended right after it.
     */
    boolean refreshAll = true;

    public HomepageFragment() {
        super();
    }

    /**
     * The first call inflates and initializes the layout. Later calls detach the cached root from
     * its old parent before returning it, because a view may have only one parent, and adding it
     * to a new container while still attached throws IllegalStateException.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = View.inflate(getActivity(),
                    R.layout.new_homepage_fragment, null);
            initView(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Restarts the carousel auto-scroll that onPause and onStop stop, and forces the grid to
     * redraw.
     */
    @Override
    public void onResume() {
        gridview.invalidate();
        mViewFlow.startAutoFlowTimer();
        super.onResume();
    }

    /**
     * Order matters here. The list adapter is attached before AsyncLoadList runs, so
     * notifyDataSetChanged reaches it. screenWidth is read before initInfoView lays out the grid.
     * The cached layout is drawn before any network reply arrives.
     */
    @SuppressLint("InflateParams")
    private void initView(View rootView) {
        // Fixed value sent as the resolution parameter of the banner request.
        resolution = "720x1136";
        gridview = (MyGridView) rootView.findViewById(R.id.gridview);
        listview = (MyListView) rootView.findViewById(R.id.listview);
        mViewFlow = (ViewFlow) rootView.findViewById(R.id.viewFlow);
        mFlowIndicator = (CircleFlowIndicator) rootView.findViewById(R.id.viewflowindic);
        group = (ViewGroup) rootView.findViewById(R.id.viewGroup);
        mPullRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_scrollview);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        list_footer = (LinearLayout) inflater.inflate(R.layout.list_footview,
                null);

        // The adapter shares listInfo, so later appends and clears show once the adapter is
        // notified.
        listviewAdapter = new HomepageListViewAdapter(getActivity(), listInfo);
        listview.setAdapter(listviewAdapter);

        // Width in pixels from the deprecated Display.getWidth; for example 720 on a
        // 720-pixel-wide screen.
        screenWidth = getActivity().getWindowManager().getDefaultDisplay()
                .getWidth();

        // 初始化Tts
        TTSController ttsManager = TTSController.getInstance(getActivity());// 单例方式创建
        // Initialized before it is registered as the navigation listener on the next line.
        // onDestroy stops and destroys the same singleton.
        ttsManager.init();
        // 设置语音模块播报参数
        AMapNavi.getInstance(getActivity()).setAMapNaviListener(ttsManager);

        // Last banner and grid array saved by AsyncLoadInfo. On a first run nothing may be stored;
        // in that case nothing is drawn here and the screen fills in only when the banner reply
        // arrives.
        String array = Tools.getArray(getActivity(), "homepage");
        JSONArray jsonArray;
        if (array != null) {
            try {
                jsonArray = new JSONArray(array);
                initInfoView(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Starts the network chain. refreshAll begins true, so the news page is fetched first and
        // then the banner and grid data.
        AsyncLoadList();
        // listview的点击事件
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The advertisement footer added at the end of initView sits after every news item, so
            // its position equals listInfo.size(). With 10 items, position 10 is the footer and
            // only shows a toast. Any other position opens the item's detailUrl, with title,
            // imgUrl and digest passed for sharing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 跳转到新闻页面
                if (position == listInfo.size()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.advertisement), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("Url", listInfo.get(position).get("detailUrl").toString());
                intent.putExtra("Titlebar", "新闻详情");
                intent.putExtra("Title", listInfo.get(position).get("title").toString());
                intent.putExtra("Image", listInfo.get(position).get("imgUrl").toString());
                intent.putExtra("Content", listInfo.get(position).get("digest").toString());
                intent.putExtra("Share", true);
                startActivity(intent);
            }
        });

        // 设置上拉刷新更多的监听事件
        mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        // Mode.BOTH enables both gestures: a pull-down shows the header and a pull-up shows the
        // footer. The two cases are told apart with isHeaderShown and isFooterShown.
        mPullRefreshScrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ScrollView> refreshView) {
                        // Pull-down resets paging to the first page. It clears and notifies first,
                        // so old items do not stay on screen, and sets refreshAll so the banners
                        // reload after the list.
                        if (mPullRefreshScrollView.isHeaderShown()) {
                            pageIndex = 0;
                            listInfo.clear();
                            listviewAdapter.notifyDataSetChanged();
                            refreshAll = true;
                            AsyncLoadList();

                        } else if (mPullRefreshScrollView.isFooterShown()) {
                            // Pull-up fetches the next page only while items remain. Otherwise the
                            // refresh is completed at once so the footer spinner does not hang,
                            // and a toast says there are no more recommendations.
                            if (currentCount < totalCount) {
                                refreshAll = false;
                                AsyncLoadList();
                            } else {
                                if (mPullRefreshScrollView.isRefreshing()) {
                                    mPullRefreshScrollView.onRefreshComplete();
                                }
                                Toast.makeText(getActivity(), "没有更多的精彩推荐了", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

        // Footer with the advertisement text. Because it follows all items, the list click handler
        // sees it at position listInfo.size().
        View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bottom_view, null);
        TextView textview = (TextView) view.findViewById(R.id.advertisement);
        textview.setText(getActivity().getString(R.string.advertisement));
        listview.addFooterView(view);
    }

    /**
     * Request code 1 is used for LoginActivity and for MyInforActivity. When the result carries a
     * "map" extra, the pending grid action stored before the launch runs now, through
     * gridviewItemOnclickHandle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.get("register") != null) {

            } else if (extras != null && extras.get("map") != null) {
                if (extras != null && extras.get("newUser") != null) {
                    isUserInfoModify = true;
                } else {
                    isUserInfoModify = false;
                }
                // The map travels as a SerializableMap because a Bundle holds only serializable or
                // parcelable values.
                SerializableMap serializableMap = (SerializableMap) extras
                        .get("map");
                gridviewItemOnclickHandle(serializableMap.getMap());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels the in-flight requests of both clients, ending the refresh indicator if one is
     * showing, and stops the carousel timer so it does not keep running while the fragment is in
     * the background.
     */
    @Override
    public void onPause() {
        if (client != null) {
            client.cancelRequests(getActivity(), true);
        }
        if (client2 != null) {
            client2.cancelRequests(getActivity(), true);
        }
        if (mPullRefreshScrollView.isRefreshing()) {
            mPullRefreshScrollView.onRefreshComplete();
        }
        mViewFlow.stopAutoFlowTimer();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (client != null) {
            client.cancelRequests(getActivity(), true);
        }
        if (client2 != null) {
            client2.cancelRequests(getActivity(), true);
        }
        if (mPullRefreshScrollView.isRefreshing()) {
            mPullRefreshScrollView.onRefreshComplete();
        }
        mViewFlow.stopAutoFlowTimer();
        super.onStop();
    }

    /**
     * Appends to bannerList and gridInfo rather than replacing them. Callers must start from empty
     * lists: AsyncLoadInfo clears both first, and initView runs while they are still empty. Only
     * blocks whose bannerType is "bannerScroll" or "bannerMid8" are read; other types are skipped.
     * Each content object is turned into a map by passing its JSON text to Tools.getMap.
     */
    private void initInfoView(JSONArray jsonArray) {
        try {
            if (jsonArray != null) {
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.optString("bannerType").equals("bannerScroll")) {
                        JSONArray contents = jsonObject.optJSONArray("contents");
                        for (int j = 0; j < contents.length(); j++) {
                            Map<String, Object> list = new HashMap<String, Object>();
                            JSONObject jsonObject_contents = contents
                                    .getJSONObject(j);
                            String content = null;
                            content = jsonObject_contents.toString();
                            list = Tools.getMap(content);
                            bannerList.add(list);
                        }
                    } else if (jsonObject.optString("bannerType").equals("bannerMid8")) {
                        JSONArray contents = jsonObject.optJSONArray("contents");
                        for (int j = 0; j < contents.length(); j++) {
                            Map<String, Object> list = new HashMap<String, Object>();
                            JSONObject jsonObject_contents = contents
                                    .getJSONObject(j);
                            String content = null;
                            content = jsonObject_contents.toString();
                            list = Tools.getMap(content);
                            gridInfo.add(list);
                        }
                    }
                }
            }
            // The grid always has 4 columns, each a quarter of the screen width. For example, a
            // 720-pixel screen gives 180-pixel columns.
            gridview.setNumColumns(4);

            gridview.setColumnWidth(screenWidth / 4);

            gridviewAdapter = new HomgpageGridViewAdapter(getActivity(),
                    gridInfo, screenWidth);
            gridview.setAdapter(gridviewAdapter);
            // Handles a grid tap. If the item needs login and the token is empty, a "please log in
            // first" toast shows and LoginActivity opens with the parsed map attached, so
            // onActivityResult can finish the action. If the user is logged in or no login is
            // needed, an item with needIsMember set goes through the profile check first. All
            // other items run at once.
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    final Map<String, String> map = parseListItem(gridInfo,
                            position);
                    // Each grid entry must carry needLogin and needIsMember values. Both are
                    // compared as text against "true", so any other value counts as false.
                    if (gridInfo.get(position).get("needLogin").toString()
                            .equals("true")) {
                        String token = Tools.getToken(getActivity());
                        if (token.equals("")) {
                            Toast.makeText(getActivity(), "请先登录", 3000).show();
                            Intent intent = new Intent(getActivity(),
                                    LoginActivity.class);
                            SerializableMap serializableMap = new SerializableMap();
                            serializableMap.setMap(map);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("map", serializableMap);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        } else if (gridInfo.get(position).get("needIsMember").toString().equals("true")) {
                            // 需要判断信息是否完备，如果没有就提示完善，有就跳转
                            checkMemberInfoIsComplete(map);
                        } else {
                            gridviewItemOnclickHandle(map);
                        }
                    } else if (gridInfo.get(position).get("needIsMember").toString().equals("true")) {
                        // 需要判断信息是否完备，如果没有就提示完善，有就跳转
                        checkMemberInfoIsComplete(map);
                    } else {
                        gridviewItemOnclickHandle(map);
                    }
                }

            });
            // Empties this container before the banner is rebuilt, so a second call to
            // initInfoView starts from no child views.
            group.removeAllViews();

            // Two parallel lists with the same index as bannerList: imageIdList[i] is the picture
            // path and linkUrlArray[i] is the parsed link map plus "Title". The banner click
            // handler depends on this alignment.
            ArrayList<Map<String, String>> linkUrlArray = new ArrayList<Map<String, String>>();
            List<String> imageIdList = new ArrayList<String>();
            int size = bannerList.size();
            for (int i = 0; i < size; i++) {
                String picPath = bannerList.get(i).get("picPath").toString();

                Map<String, String> map = new HashMap<String, String>();
                map = parseListItem(bannerList, i);
                map.put("Title", bannerList.get(i).get("title").toString());
                linkUrlArray.add(map);
                imageIdList.add(picPath);
            }

            // A new adapter is built on every call, so the carousel always shows the lists just
            // built. Infinite loop makes the count Integer.MAX_VALUE, and positions fold back onto
            // the real list.
            mViewFlow.setAdapter(new ImagePagerAdapter(getActivity(),
                    imageIdList, linkUrlArray).setInfiniteLoop(true));
            // The side buffer is set to the real number of banners.
            mViewFlow.setSideBuffer(bannerList.size()); // 实际图片张数

            mViewFlow.setFlowIndicator(mFlowIndicator);
            // The carousel moves on automatically every 3000 ms while the timer runs.
            mViewFlow.setTimeSpan(3000);
            // The start position is a multiple of the banner count, so it folds to the first
            // banner while leaving room to swipe backwards. For example, 5 banners give position
            // 5000, and 5000 % 5 = 0.
            mViewFlow.setSelection(bannerList.size() * 1000); // 设置初始位置
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the banner and grid layout. On success it clears both lists, saves the array under
     * "homepage" when the text has changed, and rebuilds the views through initInfoView. On
     * failure it shows a toast. Every outcome ends the pull-to-refresh indicator.
     */
    private void AsyncLoadInfo() {

        // 异步拼接url
        String url = Constants.SERVER_URL + "?method=shm.common.appBanners&resolution="
                + resolution + "&os_type=android" + "&os_version="
                + android.os.Build.VERSION.RELEASE + "&app_version="
                + Tools.getVersion(getActivity()) + "&app_language="
                + getResources().getConfiguration().locale.getLanguage()
                + "&channel=android";

        // 创建提交处理
        client = new AsyncHttpClient();

        // 设置连接超时处理
        client.setTimeout(15000); // 设置连接超时时间15s

        // 设置上传参数
        RequestParams params = new RequestParams();

        // The signature covers the query string after "?", such as
        // "method=shm.common.appBanners&resolution=720x1136&os_type=android&...", and goes in the
        // Authorization header.
        String authorization = Tools.CreateSign(url.substring(url.indexOf("?") + 1));
        client.addHeader("Authorization", authorization);

        // The params object stays empty; every value travels in the URL that was just signed.
        client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onCancel() {
                // Cancellation comes from onPause or onStop. Ending the indicator here keeps it
                // from spinning after the fragment returns.
                if (mPullRefreshScrollView.isRefreshing()) {
                    mPullRefreshScrollView.onRefreshComplete();
                }
                super.onCancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity(), "获取图片失败", Toast.LENGTH_SHORT).show();
                if (mPullRefreshScrollView.isRefreshing()) {
                    mPullRefreshScrollView.onRefreshComplete();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    // The indicator is ended before parsing and again in finally. The isRefreshing
                    // guard makes the second call do nothing if the first one already ran.
                    if (mPullRefreshScrollView.isRefreshing()) {
                        mPullRefreshScrollView.onRefreshComplete();
                    }
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("response", response);
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply envelope has a boolean "successful" and, on failure, an
                    // "errorDesc" that is shown to the user. If "successful" is missing,
                    // getBoolean throws a JSONException, which the catch below takes.
                    if (!jsonObject.getBoolean("successful")) {
                        Toast.makeText(getActivity(),
                                jsonObject.optString("errorDesc"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Cleared here because initInfoView appends. Without this, each refresh
                        // would duplicate every banner and grid icon.
                        bannerList.clear();
                        gridInfo.clear();

                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        Log.d("array", jsonArray.toString());
                        // Rewrites the cache only when the new array's text differs from the
                        // stored text. The next launch draws this layout before its own request
                        // returns.
                        String array = Tools.getArray(getActivity(), "homepage");
                        if (!array.equals(jsonArray.toString())) {
                            Tools.setArray(getActivity(), "homepage",
                                    jsonArray.toString());
                        }
                        // Rebuilds the grid adapter, the carousel adapter and the click listeners
                        // from the fresh lists.
                        initInfoView(jsonArray);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (mPullRefreshScrollView.isRefreshing()) {
                        mPullRefreshScrollView.onRefreshComplete();
                    }
                }
            }
        });

    }

    /**
     * Acts on a map from parseListItem. "webview" opens WebViewActivity with title, picture and
     * URL. "native" is split at "?" into a route and an optional key=value pair, and then opens
     * the navigation, live, rank or news screen. Any other Type, or any unknown route, does
     * nothing.
     */
    private void gridviewItemOnclickHandle(Map<String, String> map) {
        if (map.get("Type").equals("webview")) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            String Url = map.get("Url").toString();

            // 取出标题是否显示信息
            if (Url.contains("isNeedTitle=")) {
                // Passes all text after the marker. For example, "page.html?isNeedTitle=0" gives
                // "0". A URL without the marker gets "1".
                intent.putExtra("isNeedTitle", Url.split("isNeedTitle=")[1]);
            } else {
                intent.putExtra("isNeedTitle", "1");
            }

            // Sharing is turned on only by the exact text "needShare=1" somewhere in the URL.
            if (Url.contains("needShare=1")) {
                intent.putExtra("Share", true);
            } else {
                intent.putExtra("Share", false);
            }

            // 拼接tocken
            String tocken = map.get("needLogin").toString();
            String newUrl = null;
            // When needLogin is "true", Tools.addTokenUrl adds the user's token to the URL.
            // Otherwise the URL is used unchanged.
            if (tocken.equals("true")) {
                newUrl = Tools.addTokenUrl(getActivity(), Url);
            } else {
                newUrl = Url;
            }

            intent.putExtra("Titlebar", map.get("title").toString());
            intent.putExtra("Url", newUrl);
            intent.putExtra("Title", map.get("title").toString());
            // The banner or icon picture goes to the web page as the share image, and the share
            // text stays empty.
            intent.putExtra("Image", map.get("picPath").toString());
            intent.putExtra("Content", "");
            startActivity(intent);
        } else if (map.get("Type").equals("native")) {
            String temp = map.get("Url");
            String[] split = temp.split("\\?");
            if (split.length == 2) {
                // The query pair becomes one extra. "navi?id=3" puts extra "id" = "3" and also
                // passes the title. With no limit on split, "id=a=b" yields only "a" as the value.
                if (split[0].equalsIgnoreCase("navi")) {
                    // 跳转到导航模块
                    Intent intent = new Intent(getActivity(),
                            RaceServiceActivity.class);
                    // 拼接数据
                    String[] navi = split[1].split("=");
                    String key = navi[0];
                    String value = navi[1];

                    intent.putExtra(key, value);
                    intent.putExtra("Title", map.get("title").toString());
                    startActivity(intent);
                } else if (split[0].equalsIgnoreCase("live")) {
                    // 跳转到直播模块
                    Intent intent = new Intent(getActivity(),
                            RaceLiveActivity.class);
                    // The limit of 2 keeps any later "=" inside the value. For example,
                    // "live?id=a=b" gives key "id" and value "a=b".
                    String[] navi = split[1].split("=", 2);
                    String key = navi[0];
                    String value = navi[1];
                    intent.putExtra(key, value);
                    startActivity(intent);
                }
            } else if (split.length == 1) {
                // A route without a query. "rank" opens the ranking screen, and "news" opens the
                // news list for the item's dataSource channel code. Other route names open
                // nothing.
                if (split[0].equalsIgnoreCase("rank")) {
                    // 跳转排名模块
                    Intent intent = new Intent(getActivity(), RankActivity.class);
                    startActivity(intent);
                }
                if (split[0].equalsIgnoreCase("news")) {
                    Intent intent = new Intent(getActivity(), NewsInforActivity.class);// 跳转到新闻列表界面
                    intent.putExtra("dataSource", map.get("dataSource").toString());// 新闻渠道代码
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 异步加载精彩推荐列表
     */
    private void AsyncLoadList() {
        // Page 0 uses the base URL as it is; later pages add "_" and the index to the end. For
        // example, pageIndex 2 adds "_2".
        String str_pageIndex = "";
        if (pageIndex > 0) {
            str_pageIndex = "_" + pageIndex;
        }
        String url = Tools.getWonderfulRecommendedUrl(getActivity())
                + str_pageIndex;

        // A new client for every page. The field keeps the newest one so onPause and onStop can
        // cancel it.
        client2 = new AsyncHttpClient();

        // 设置连接超时处理
        client2.setTimeout(15000); // 设置连接超时时间15s

        // 设置上传参数
        RequestParams params = new RequestParams();
        // The signed text is everything after "?", including any page suffix. If the URL had no
        // "?", indexOf would return -1 and the whole URL would be signed.
        String urlTocken = url.substring(url.indexOf("?") + 1);
        String authorization = Tools.CreateSign(urlTocken);
        client2.addHeader("Authorization", authorization);

        client2.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onCancel() {
                if (mPullRefreshScrollView.isRefreshing()) {
                    mPullRefreshScrollView.onRefreshComplete();
                }
                super.onCancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity(), "获取精彩推荐失败", Toast.LENGTH_SHORT).show();
                // On a full refresh, the banner request still runs after a list failure, and its
                // own callbacks end the indicator. Paging ends the indicator here.
                if (refreshAll) {
                    AsyncLoadInfo();
                } else {
                    if (mPullRefreshScrollView.isRefreshing()) {
                        mPullRefreshScrollView.onRefreshComplete();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("response", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("successful")) {

                        Toast.makeText(getActivity(),
                                jsonObject.optString("errorDesc"),
                                Toast.LENGTH_LONG).show();
                    } else {
                        JSONObject jsonObject_page = jsonObject
                                .optJSONObject("page");
                        if (jsonObject_page != null) {
                            // Updates the page state. For example, with count 25 and a first page
                            // of 10 items, currentCount becomes 10 and pageIndex 1, so the next
                            // pull-up requests "_1". pageIndex stays unchanged when the reply has
                            // no "page" object.
                            totalCount = jsonObject_page.optInt("count");
                            JSONArray jsonArray = jsonObject_page
                                    .optJSONArray("list");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                Map<String, Object> list = new HashMap<String, Object>();
                                JSONObject jsonObject_contents = jsonArray
                                        .getJSONObject(i);
                                String content = null;
                                content = jsonObject_contents.toString();
                                list = Tools.getMap(content);

                                listInfo.add(list);
                            }
                            // Notified after all the page's items are appended, so the list
                            // redraws once per page.
                            listviewAdapter.notifyDataSetChanged();

                            currentCount = listInfo.size();

                            pageIndex++;
                        }
                    }

                    // Runs after both a failed envelope and a successful page. A full refresh
                    // hands off to the banner request; paging ends the indicator.
                    if (refreshAll) {
                        AsyncLoadInfo();
                    } else {
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed continues the same way as the branch above, so
                    // the banner refresh and the indicator do not depend on the list parsing.
                    if (refreshAll) {
                        AsyncLoadInfo();
                    } else {
                        if (mPullRefreshScrollView.isRefreshing()) {
                            mPullRefreshScrollView.onRefreshComplete();
                        }
                    }
                }
            }
        });

    }

    /**
     * Sends a member status request with the token in its query. The reply decides the next step:
     * an incomplete profile opens a confirm dialog, and a complete one runs the pending action.
     * The returned value is isMember as it stands when this method returns; the reply handled
     * later may change the field.
     */
    private boolean checkMemberInfoIsComplete(final Map<String, String> map) {
        isMember = true;
        // The progress dialog is dismissed in every callback path below: on failure, and in
        // finally on success.
        Tools.showProgress(getActivity(),getResources().getString(R.string.network_load_data));
        String url = Constants.SERVER_URL + "?method=shm.member.checkStatus&os_type=android"
                + "&os_version="
                + Tools.getOSVersion()
                + "&app_version="
                + Tools.getVersion(getActivity())
                + "&app_language="
                + getResources().getConfiguration().locale.getLanguage()
                + "&channel=android"
                + "&token="
                + Tools.getToken(getActivity());

        // 日志中不输出token
        Log.d("send", url.substring(0, url.indexOf("&token=")));

        // 创建提交处理
        client2 = new AsyncHttpClient();
        client2.setTimeout(15000); // 设置连接超时时间15s
        // 设置上传参数
        RequestParams params = new RequestParams();

        // The token is part of the query string, so it is covered by the signature as well.
        String urlTocken = url.substring(url.indexOf("?") + 1);
        String authorization = Tools.CreateSign(urlTocken);
        client2.addHeader("Authorization", authorization);

        client2.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                isMember = true;
                Tools.cancelProgress();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                try {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.d("response", response);
                    JSONObject jsonObject = new JSONObject(response);

                    // Dismissed before the branches because the dialog or next screen may appear
                    // at once. The call in finally repeats it for the exception path.
                    Tools.cancelProgress();
                    if (!jsonObject.getBoolean("successful")) {
                        isMember = true;
                        // On a failed envelope the reply goes to Tools.TokenIsValid, and the
                        // pending action does not run.
                        Tools.TokenIsValid(getActivity(), jsonObject);
                    } else {

                        // optBoolean returns false when the key is missing, so a reply without it
                        // is treated as an incomplete profile and the dialog is shown.
                        isMember = jsonObject
                                .optBoolean("memberInfoIsComplete");
                        if (isMember == false) {
                            final Dialog dialog = new Dialog(getActivity(),
                                    R.style.myDialogTheme);
                            View view = getActivity().getLayoutInflater()
                                    .inflate(R.layout.yes_no_dialog, null);
                            TextView tv_msg = (TextView) view
                                    .findViewById(R.id.tv_msg);// 获取提示框的提示文本
                            Button btn_confirm = (Button) view
                                    .findViewById(R.id.btn_confirm);// 获取提示框的确定按钮
                            Button btn_cancel = (Button) view
                                    .findViewById(R.id.btn_cancel);// 获取提示框的取消按钮
                            dialog.setContentView(view);
                            tv_msg.setText("请先完善个人资料");// 设置提示文本
                            Window dialogWindow = dialog.getWindow();
                            // The dialog is 80% of the display width. For example, a 720-pixel
                            // display gives 576 pixels.
                            dialogWindow.getAttributes().width = (int) (dialogWindow.getWindowManager()
                                    .getDefaultDisplay().getWidth() * 0.8F);
                            // 设置点击监听程序
                            btn_confirm
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Confirm loads the profile and opens the edit screen
                                            // with the pending map attached; cancel just closes
                                            // the dialog.
                                            Asyncgetinfo(map);
                                            dialog.dismiss();
                                        }
                                    });
                            btn_cancel
                                    .setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                            // 设置对话框被取消的监听程序
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                            // Touching outside the dialog cancels it, and the cancel listener
                            // above then dismisses it.
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        } else {
                            gridviewItemOnclickHandle(map);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    Tools.cancelProgress();
                }
            }
        });

        return isMember;
    }

    /**
     * 获取个人信息
     */
    private void Asyncgetinfo(final Map<String, String> map) {

        // Loads the member profile into a User and opens MyInforActivity with request code 1 and
        // the pending map. When that screen returns the map, onActivityResult runs the original
        // action. The language is fixed to "zh" here, while the other requests use the device
        // locale.
        String url = Constants.SERVER_URL + "?method=shm.member.profile.get&os_type=android"
                + "&os_version="
                + Build.VERSION.RELEASE
                + "&app_version="
                + Tools.getVersion(getActivity())
                + "&app_language=zh&channel=android";
        // 创建客户端
        AsyncHttpClient client = new AsyncHttpClient();

        // 设置上传的参数
        RequestParams params = new RequestParams();
        // 获取令牌，空字符串代表无效
        String token = Tools.getToken(getActivity()
                .getApplicationContext());
        // The token is sent as a request parameter rather than written into the URL. The signature
        // below therefore appends "&token=" and the token itself, so the signed text matches the
        // full query that is sent.
        params.put("token", token);

        String authorization = Tools.CreateSign(url.substring(url.indexOf("?") + 1)
                + "&token=" + token);
        client.addHeader("Authorization", authorization);

        // The progress dialog goes up before the request, and the failure callback or the finally
        // block takes it down.
        Tools.showProgress(getActivity(), "正在获取用户信息，请稍候...");
        client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Tools.cancelProgress();
                Toast.makeText(getActivity(), "获取个人信息失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("response", response + "对吗");
                    JSONObject jsonObject = new JSONObject(response);

                    // getString and getInt throw if any profile field is missing. That ends in the
                    // JSONException catch, and no screen opens.
                    if (jsonObject.getBoolean("successful")) {
                        JSONObject jsonObject_data = jsonObject
                                .optJSONObject("data");
                        if (jsonObject_data != null) {
                            Tools.cancelProgress();

                            // 创建新的对象接收数据
                            User userInfo = new User(
                                    jsonObject_data.getString("name"),
                                    jsonObject_data.getString("mobile"),
                                    jsonObject_data.getString("email"),
                                    jsonObject_data.getString("nickname"),
                                    jsonObject_data.getString("birth"),
                                    jsonObject_data.getInt("gender"),
                                    jsonObject_data.getInt("idCardType"),
                                    jsonObject_data.getString("idCard"),
                                    jsonObject_data.getString("nationalityCode"),
                                    jsonObject_data.getString("cityCode"),
                                    jsonObject_data.getString("areaFullName"),
                                    jsonObject_data.getString("address"),
                                    jsonObject_data.getString("avator"),
                                    0,
                                    jsonObject_data
                                            .getInt("physicalCondition"),
                                    jsonObject_data.getInt("yearsRunning"),
                                    jsonObject_data
                                            .getInt("weeklyRunningNumber"),
                                    jsonObject_data
                                            .getString("firstFullDate"),
                                    jsonObject_data
                                            .getString("fullGoodResult"),
                                    jsonObject_data
                                            .getString("firstHalfDate"),
                                    jsonObject_data
                                            .getString("halfGoodResult"),
                                    jsonObject_data
                                            .getString("runningShoesBrand"),
                                    jsonObject_data
                                            .getString("runningClothingBrand"),
                                    jsonObject_data
                                            .getString("sportsWatchBrand"),
                                    jsonObject_data
                                            .getString("sportsDrinkBrand"),
                                    jsonObject_data.getString("cityName"),
                                    jsonObject_data.getString("nationalityName"),
                                    jsonObject_data
                                            .getString("memberInfoIsComplete"),
                                    jsonObject_data.getString("runningApp"),
                                    jsonObject_data
                                            .getInt("monthlyRunningDistance"),
                                    jsonObject_data.getInt("education"),
                                    jsonObject_data.getInt("profession"),
                                    jsonObject_data.getInt("industry"),
                                    jsonObject_data.getInt("yearlySalaries"),
                                    jsonObject_data.getInt("blood"),
                                    jsonObject_data.getInt("startNumber"),
                                    jsonObject_data.getString("wholeNamePin"));

                            // The User object goes as an extra and the pending action goes as a
                            // SerializableMap, both read by MyInforActivity.
                            Intent intent = new Intent(getActivity(),
                                    MyInforActivity.class);
                            intent.putExtra("userinfo", userInfo);

                            SerializableMap serializableMap = new SerializableMap();
                            serializableMap.setMap(map);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("map", serializableMap);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);

                        }
                    } else {
                        Tools.cancelProgress();
                        // A failed envelope only prints errorDesc to standard output; the user
                        // sees no message.
                        System.out.println(jsonObject.getString("errorDesc"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    Tools.cancelProgress();
                }
            }
        });

    }

    // 解析listview里的itme
    private Map<String, String> parseListItem(
            List<Map<String, Object>> listInfo, int poisition) {
        Map<String, String> map_temp = new HashMap<String, String>();
        String urlJoint = listInfo.get(poisition).get("appToUrl").toString();
        if (urlJoint.startsWith("shm://webview/")) {
            // 去掉url中的"shm://webview/"部分
            String urlTemp = urlJoint.replace("shm://webview/", "");

            map_temp.put("Type", "webview");
            map_temp.put("Url", urlTemp);
            map_temp.put("title", listInfo.get(poisition).get("title")
                    .toString());
            map_temp.put("needLogin", listInfo.get(poisition)
                    .get("needLogin").toString());
            map_temp.put("picPath", listInfo.get(poisition).get("picPath")
                    .toString());
        } else {
            String urlTemp = urlJoint.replace("shm://", "");
            map_temp.put("Type", "native");
            map_temp.put("Url", urlTemp);
            map_temp.put("title", listInfo.get(poisition).get("title")
                    .toString());
            map_temp.put("needLogin", listInfo.get(poisition)
                    .get("needLogin").toString());
            map_temp.put("picPath", listInfo.get(poisition).get("picPath")
                    .toString());
            map_temp.put("dataSource", listInfo.get(poisition).get("dataSource")
                    .toString());
        }
        return map_temp;
    }

    /**
     * Adapter for the looping banner. Carousel positions map to real indices with modulo, and the
     * same index is used for imageIdList, linkUrlArray and bannerList.
     */
    private class ImagePagerAdapter extends BaseAdapter {

        private boolean isInfiniteLoop;
        private List<String> imageIdList;
        /**
         * Captured at construction time. Each call to initInfoView builds a new list and a new
         * adapter, so the count stays accurate.
         */
        private int size;
        private Context context;
        private ArrayList<Map<String, String>> linkUrlArray;
        private BitmapUtils bitmapUtils;

        public ImagePagerAdapter(Context context, List<String> imageIdList,
                                 ArrayList<Map<String, String>> linkUrlArray) {

            this.context = context;

            this.imageIdList = imageIdList;
            if (imageIdList != null) {
                size = imageIdList.size();
            } else {
                size = 0;
            }
            this.linkUrlArray = linkUrlArray;
            isInfiniteLoop = false;
            // The same default banner picture shows while an image loads and when loading fails.
            bitmapUtils = new BitmapUtils(context);
            // 加载图片的时候默认加载的图片
            bitmapUtils.configDefaultLoadingImage(R.drawable.default_bannar);
            // 加载图片失败的时候默认加载的图片
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_bannar);
        }

        @Override
        public int getCount() {
            // In infinite mode the count is Integer.MAX_VALUE, and every position is folded back
            // onto the real list by getPosition; with no banners there is nothing to fold onto.
            return isInfiniteLoop && size > 0 ? Integer.MAX_VALUE : imageIdList.size();
        }

        /**
         * 根据实际的位置获取当前传入的position在imageIdList中对应的位置
         */
        private int getPosition(int position) {
            // 矫正，pagerPosition在imageIdList的真正位置
            return isInfiniteLoop ? position % size : position;
        }

        @Override
        public Object getItem(int position) {
            // Returns the carousel position itself; no item data is looked up.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each page is a full-size ImageView stretched with FIT_XY, and recycled views are reused
         * through their ViewHolder. The click listener is set again on every bind so it captures
         * this position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup container) {
            ViewHolder holder;
            View convertView = view;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = new ImageView(context);
                holder.imageView = (ImageView) convertView;
                holder.imageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The real index. For example, with 5 banners, position 5003 folds to 3.
            final int pp = getPosition(position);
            bitmapUtils.display(holder.imageView, imageIdList.get(pp));
            holder.imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index is folded again inside the click, since position is the raw
                    // carousel position captured at bind time.
                    final int i = getPosition(position);
                    final String tocken = bannerList.get(i)
                            .get("needLogin").toString();
                    // Banners that need login and have no token show a toast and open
                    // LoginActivity. No pending map is attached, so onActivityResult does not open
                    // this banner after login.
                    if (tocken.equals("true")) {
                        String str_tocken = Tools.getToken(getActivity());
                        if (str_tocken.equals("")) {
                            Toast.makeText(context, "请先登录", 3000).show();
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivityForResult(intent, 1);
                        } else {
                            // Reached only when needLogin is "true" and a token exists. The map's
                            // needLogin came from the same banner entry, so the token is always
                            // added to the URL below.
                            Map<String, String> map = linkUrlArray.get(i);
                            Intent intent = new Intent(context,
                                    WebViewActivity.class);
                            String Url = map.get("Url").toString();

                            if (Url.contains("needShare=1")) {
                                intent.putExtra("Share", true);
                            } else {
                                intent.putExtra("Share", false);
                            }
                            // 拼接tocken
                            String str_tocken2 = map.get("needLogin")
                                    .toString();
                            String newUrl = null;
                            if (str_tocken2.equals("true")) {
                                newUrl = Tools.addTokenUrl(context, Url);
                            } else {
                                newUrl = Url;
                            }

                            intent.putExtra("Titlebar", map.get("title")
                                    .toString());
                            intent.putExtra("Url", newUrl);
                            intent.putExtra("Title", map.get("title")
                                    .toString());
                            intent.putExtra("Image", map.get("picPath")
                                    .toString());
                            intent.putExtra("Content", map.get("title")
                                    .toString());
                            // Started with the adapter's context. The banner title fills Title,
                            // Titlebar and Content.
                            context.startActivity(intent);
                        }
                    } else {
                        // Banners that need no login open the same web view. The URL gets a token
                        // only if its needLogin is "true".
                        Map<String, String> map = linkUrlArray.get(i);
                        Intent intent = new Intent(context,
                                WebViewActivity.class);
                        String Url = map.get("Url").toString();

                        if (Url.contains("needShare=1")) {
                            intent.putExtra("Share", true);
                        } else {
                            intent.putExtra("Share", false);
                        }
                        // 拼接tocken
                        String str_tocken = map.get("needLogin")
                                .toString();
                        String newUrl = null;
                        if (str_tocken.equals("true")) {
                            newUrl = Tools.addTokenUrl(context, Url);
                        } else {
                            newUrl = Url;
                        }

                        intent.putExtra("Titlebar", map.get("title")
                                .toString());
                        intent.putExtra("Url", newUrl);
                        intent.putExtra("Title", map.get("title").toString());
                        intent.putExtra("Image", map.get("picPath")
                                .toString());
                        intent.putExtra("Content", map.get("title")
                                .toString());
                        context.startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        public boolean isInfiniteLoop() {
            return isInfiniteLoop;
        }

        /**
         * Returns the adapter itself so the flag can be set in the same expression that passes the
         * adapter to the carousel.
         */
        public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
            this.isInfiniteLoop = isInfiniteLoop;
            return this;
        }
    }

    /**
     * Destroys the navigation singleton and stops the speech engine before destroying it. These
     * are the singletons initView set up.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AMapNavi.getInstance(getActivity()).destroy();
        TTSController.getInstance(getActivity()).stopSpeaking();
        TTSController.getInstance(getActivity()).destroy();
    }

    /**
     * Shows a dialog built from the alert_dialog layout in the MyDialog style.
     */
    @SuppressWarnings("unused")
    private void AlertDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                getActivity(), R.style.MyDialog);
        builder.setView(R.layout.alert_dialog);
        builder.create().show();
    }
}
