/*
 * Drives the profile tab: it keeps one inflated root view across view recreation, shows either a
 * login button or the member's nickname and avatar, and builds a fixed six-row menu. refresh
 * decides from the stored token whether to clear the user or fetch the profile through loadUser,
 * whose response sets user and then calls showUser. Login (request code 1) and profile editing
 * (request code 2) come back through onActivityResult, which either refreshes or takes the edited
 * User directly.
 */
package com.selmeria.shmarathon.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.Constants;
import com.selmeria.shmarathon.LoginActivity;
import com.selmeria.shmarathon.PointsListActivity;
import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.SettingsActivity;
import com.selmeria.shmarathon.WebViewActivity;
import com.selmeria.shmarathon.extend.CircleImageView;
import com.selmeria.shmarathon.model.User;
import com.selmeria.shmarathon.personal.MyInforActivity;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心：未登录时提供登录；登录后显示头像和昵称，进入个人资料，以及报名、成绩、照片、证书、积分和设置
 */
public class PersonageFragment extends Fragment {
	/**
	 * Row icons; position i pairs with titles[i] in initView, and the click handler relies on this
	 * order (4 is points, 5 is settings, 0 to 3 open web pages).
	 */
	private static final int[] ICONS = { R.drawable.myapply, R.drawable.bscj, R.drawable.bszp,
			R.drawable.bszs, R.drawable.myintegral, R.drawable.setting };

	private View rootView;
	private CircleImageView user_iv;
	private TextView user_name;
	private Button tv_login;
	private BitmapUtils bitmapUtils;
	private User user;

	public PersonageFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is reused when the fragment's view is recreated; it is detached from its
		// previous parent first because a view that still has a parent cannot be added to another
		// container.
		if (rootView == null) {
			rootView = View.inflate(getActivity(), R.layout.personage_fragment, null);
			initView(rootView);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		// Called with true on every view creation, so a logged-in user's profile is fetched again
		// each time the view is built.
		refresh(true);
		return rootView;
	}

	private void initView(View view) {
		user_iv = (CircleImageView) view.findViewById(R.id.user_iv);
		user_name = (TextView) view.findViewById(R.id.user_name);
		tv_login = (Button) view.findViewById(R.id.tv_login);
		bitmapUtils = new BitmapUtils(getActivity());
		// The same default image covers both loading and failure of the avatar download.
		bitmapUtils.configDefaultLoadingImage(R.drawable.boy);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.boy);
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), LoginActivity.class), 1);
			}
		});
		view.findViewById(R.id.user_iv_rl).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the avatar does nothing until a profile has loaded.
				if (user != null) {
					Intent intent = new Intent(getActivity(), MyInforActivity.class);
					intent.putExtra("userinfo", user);
					startActivityForResult(intent, 2);
				}
			}
		});

		final String[] titles = { getString(R.string.title_registration), getString(R.string.title_achievement),
				"我的照片", getString(R.string.title_certificate), getString(R.string.title_points),
				getString(R.string.title_settings) };
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < titles.length; i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("icon", ICONS[i]);
			row.put("title", titles[i]);
			rows.add(row);
		}
		ListView listview = (ListView) view.findViewById(R.id.personage_listview);
		listview.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.personage_item,
				new String[] { "icon", "title" }, new int[] { R.id.iv_item, R.id.tv_item }));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity act = getActivity();
				// Settings is reachable without a login; every other row first checks for a stored
				// token and sends the user to log in when it is empty.
				if (position == 5) {
					startActivity(new Intent(act, SettingsActivity.class));
				} else if (Tools.getToken(act).equals("")) {
					Toast.makeText(act, "请先登录", Toast.LENGTH_SHORT).show();
					startActivityForResult(new Intent(act, LoginActivity.class), 1);
				} else if (position == 4) {
					startActivity(new Intent(act, PointsListActivity.class));
				} else {
					// Indexed by position, so only positions 0 to 3 reach here; the chosen URL
					// gets the token appended before it opens in WebViewActivity with the row
					// title and sharing off.
					String[] urls = { Tools.getCompRegistrationUrl(act), Tools.getScoreUrl(act),
							Tools.getPhotoUrl(act), Tools.getCertificateUrl(act) };
					Intent intent = new Intent(act, WebViewActivity.class);
					intent.putExtra("Url", Tools.addTokenUrl(act, urls[position]));
					intent.putExtra("Titlebar", titles[position]);
					intent.putExtra("Share", false);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 切换到本页时调用；userInfoModified 为 true（首页修改过个人资料）时重新获取
	 */
	public void refresh(boolean userInfoModified) {
		// An empty token means logged out: the cached user is dropped and the login button shown
		// without a request. Otherwise the profile is fetched only when flagged or not yet loaded.
		if (Tools.getToken(getActivity()).equals("")) {
			user = null;
			showUser();
		} else if (userInfoModified || user == null) {
			loadUser();
		}
	}

	private void showUser() {
		// The login button is visible exactly when there is no user.
		tv_login.setVisibility(user == null ? View.VISIBLE : View.GONE);
		if (user == null) {
			user_name.setText("");
			user_iv.setImageResource(R.drawable.boy);
		} else {
			user_name.setText(user.getNickname());
			bitmapUtils.display(user_iv, user.getAvator());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the login screen; a successful login forces a fresh fetch.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			refresh(true);
		} else if (requestCode == 2 && resultCode == 2) {
			// 在个人资料里退出了登录
			refresh(false);
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data.getSerializableExtra("newUser") != null) {
			// The profile screen may hand back an edited User, which is shown directly without
			// another request.
			user = (User) data.getSerializableExtra("newUser");
			showUser();
		}
	}

	/**
	 * 获取个人信息
	 */
	private void loadUser() {
		// Query parameters are built into the URL itself; the token travels separately as a
		// request parameter.
		String url = Constants.SERVER_URL + "?method=shm.member.profile.get&os_type=android"
				+ "&os_version=" + Tools.getOSVersion()
				+ "&app_version=" + Tools.getVersion(getActivity())
				+ "&app_language=zh&channel=android";
		String token = Tools.getToken(getActivity());
		RequestParams params = new RequestParams();
		params.put("token", token);
		AsyncHttpClient client = new AsyncHttpClient();
		// The Authorization value is signed over the query string after '?' with &token=<token>
		// appended, that is
		// method=shm.member.profile.get&os_type=android&...&channel=android&token=<token>.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?") + 1) + "&token=" + token));
		Tools.showProgress(getActivity(), "正在获取用户信息，请稍候...");
		client.get(getActivity(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The progress dialog is dismissed before the isAdded check so it closes even when
				// the fragment has gone.
				Tools.cancelProgress();
				// 请求期间界面已关闭
				if (!isAdded()) {
					return;
				}
				try {
					// A parse error is caught below and leaves user unchanged, so showUser then
					// redraws the previous state.
					JSONObject jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
					if (jsonObject.getBoolean("successful")) {
						user = User.fromProfile(jsonObject.getJSONObject("data"));
					} else {
						user = null;
						// On an unsuccessful reply the user is cleared and the whole reply is
						// passed to Tools.TokenIsValid.
						Tools.TokenIsValid(getActivity(), jsonObject);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showUser();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On failure the user and header are left as they were; only a toast is shown, and
				// only while the fragment is attached.
				Tools.cancelProgress();
				if (isAdded()) {
					Toast.makeText(getActivity(), "获取个人信息失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
