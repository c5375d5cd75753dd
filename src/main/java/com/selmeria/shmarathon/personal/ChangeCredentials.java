/*
 * Lets the user pick an ID type from five labels and enter an ID number, then checks the number
 * with the server before returning both to the caller. onCreate reads the starting type and number
 * from the ZJLX and ZJHM extras, and init fills the views with them. onClick then routes taps on
 * the back icon, the save button, the type label and the number field. Saving runs local checks
 * first, then CheckIDNumber sends a signed GET, and only a successful reply sets RESULT_OK with
 * the new values and closes the screen.
 */
package com.selmeria.shmarathon.personal;

import com.selmeria.shmarathon.Constants;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑证件信息
 *
 */
public class ChangeCredentials extends SwipeBackActivity implements
		View.OnClickListener {
	private ImageView credentials_back;
	private TextView credentials_save;
	private TextView credentials_up;
	private EditText credentials_zjhm_ed;
	/**
	 * Labels for the type picker; type codes are 1-based, so code 3 maps to zj[2].
	 */
	private final String[] zj = { "身份证", "军官证", "护照", "台胞证", "回乡证" };
	/**
	 * Currently selected type code; -1 means nothing is chosen yet, which blocks saving.
	 */
	private int zjlxInt = -1;
	private String zjlxString;
	/**
	 * Number text read at the moment back or save is pressed; CheckIDNumber uses it both in the
	 * URL and in the result.
	 */
	private String zjhmString;
	/**
	 * zjhm and zjlx keep the values the screen opened with, so that unsaved edits can be detected.
	 */
	private String zjhm;
	private int zjlx;
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credentials_layout);

		zjlxString = getIntent().getStringExtra("ZJLX");
		// ZJLX arrives as a string and must parse as an integer, otherwise parseInt throws before
		// the views are set up.
		zjlx = Integer.parseInt(zjlxString);
		zjhm = getIntent().getStringExtra("ZJHM");
		init();

	}

	private void init() {
		credentials_back = (ImageView) findViewById(R.id.credentials_back);
		credentials_back.setOnClickListener(this);
		credentials_save = (TextView) findViewById(R.id.credentials_save);
		credentials_save.setOnClickListener(this);
		credentials_up = (TextView) findViewById(R.id.credentials_up);
		// A code of -1 leaves the label empty and zjlxInt unset; any other code must be 1 to 5, or
		// the array lookup throws.
		if (zjlx != -1) {
			zjlxInt = zjlx;
			credentials_up.setText(zj[zjlx - 1]);

		}
		credentials_up.setOnClickListener(this);
		credentials_zjhm_ed = (EditText) findViewById(R.id.credentials_zjhm_ed);
		if (!"".equals(zjhm)) {
			credentials_zjhm_ed.setText(zjhm);
			// Puts the cursor after the prefilled number.
			credentials_zjhm_ed.setSelection(zjhm.length());
		}
		credentials_zjhm_ed.setOnClickListener(this);

		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.credentials_back:
			zjhmString = credentials_zjhm_ed.getText().toString();
			// Leaves without asking only when both type and number equal their starting values;
			// picking 2 and then switching back to 1 still counts as unchanged.
			if (zjlx == zjlxInt && zjhm.equals(zjhmString)) {
				scrollToFinishActivity();
			} else {
				ShowPickDialog();
			}

			break;
		case R.id.credentials_save:
			zjhmString = credentials_zjhm_ed.getText().toString();
			// The type is checked before the number, so when both are missing only the type prompt
			// appears.
			if (zjlxInt == -1 || "".equals(zjhmString)) {
				if (zjlxInt == -1) {
					Toast.makeText(ChangeCredentials.this, "请选择证件类型",
							Toast.LENGTH_LONG).show();
				} else if ("".equals(zjhmString)) {
					Toast.makeText(ChangeCredentials.this, "请填写证件号",
							Toast.LENGTH_LONG).show();
				}
			} else {
				// Only type 1 gets a local check: IDCard.IDCardValidate returns YES (in any case)
				// on success, or else a message that is shown as-is, and the server request is
				// then skipped.
				if(zjlxInt==1){
					String str = IDCard.IDCardValidate(zjhmString);
					if(!str.equalsIgnoreCase("YES")){
						Toast.makeText(ChangeCredentials.this,str,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				CheckIDNumber();
			}
			break;
		case R.id.credentials_up:
			new AlertDialog.Builder(this).setTitle("选择证件类型")
					.setItems(zj, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							credentials_up.setText(zj[which]);
							// The dialog position is 0-based, so adding 1 keeps it consistent with
							// the codes read from ZJLX.
							zjlxInt = which + 1;
						}
					}).show();
			break;
		case R.id.credentials_zjhm_ed:
			// Tapping the number field with no type shown only raises a prompt; typing is not
			// blocked.
			if ("".equals(credentials_up.getText().toString())) {
				Toast.makeText(ChangeCredentials.this, "请选择证件类型",
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 提示编辑窗口
	 */
	public void ShowPickDialog() {
		// The negative button only dismisses the dialog and keeps the edits; the positive button
		// closes the screen without returning a result.
		new AlertDialog.Builder(this)
				.setTitle(R.string.Dialogtitle)
				.setMessage(R.string.DialogMessage)
				.setNegativeButton("继续编辑",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								scrollToFinishActivity();
							}
						}).show();
	}

	/**
	 * The system back key closes the screen at once with the swipe animation, skipping the
	 * unsaved-change prompt that the back icon shows.
	 */
	@Override
	public void onBackPressed() {
		// 这里重写返回键
		scrollToFinishActivity();
	}

	/**
	 * 网络请求校验验证证件号
	 */
	private void CheckIDNumber() {
		String url = Constants.SERVER_URL + "?method=shm.member.checkIdCard"
				+ "&idCard=" + zjhmString;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The signature covers everything after the '?': "method=shm.member.checkIdCard&idCard="
		// plus the number, so any change to the URL also changes what gets signed.
		client.addHeader("Authorization", Tools.CreateSign(url.substring(url.indexOf("?")+1)));
		// Both callbacks cancel this progress indicator, so every reply path clears it.
		Tools.showProgress(ChangeCredentials.this, "正在校验证件号码");
		client.get(ChangeCredentials.this, url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// 失败
						Tools.cancelProgress();
						Toast.makeText(ChangeCredentials.this, "校验失败，请检查网络连通性",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							Tools.cancelProgress();
							String responseString = new String(responseBody,
									"UTF-8");
							Log.d("response", responseString);
							JSONObject jsonObject = new JSONObject(
									responseString);
							// getBoolean throws JSONException when the key is missing; that case
							// only reaches the stack trace, and no toast is shown.
							Boolean bool = jsonObject.getBoolean("successful");

							if (!bool) {
								String errorDesc = jsonObject
										.getString("errorDesc");
								Toast.makeText(ChangeCredentials.this,
										errorDesc, Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent();
								// The result extras use lowercase keys, and the type goes back as
								// a string such as "3" to match the form of the ZJLX input.
								intent.putExtra("zjlx", zjlxInt + "");
								intent.putExtra("zjhm", zjhmString);
								ChangeCredentials.this.setResult(RESULT_OK,
										intent);
								scrollToFinishActivity();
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
