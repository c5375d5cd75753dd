/*
 * Provides one text-editing screen that is reused for several profile fields. The TITLE extra
 * decides which of six input rows is shown, which input type it accepts, and how much of the old
 * value from NICHEN is prefilled. The back icon, the hardware back key and the save button each
 * find the visible field through the same chain of title checks, so a new title has to be added to
 * all three and to onCreate in matching order. Back compares the text with the old value and asks
 * before discarding edits. Save rejects blank input, normalizes and checks the pinyin name, and
 * returns the text under NewNICHEN.
 */
package com.selmeria.shmarathon.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.shmarathon.R;
import com.selmeria.shmarathon.util.Tools;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 修改昵称界面
 *
 */
public class ChangeNichen extends SwipeBackActivity implements
		TextView.OnEditorActionListener {
	private TextView bt_save;
	private ImageView up_back;
	private EditText ed_up;
	private TextView ed_text;
	private EditText ed_up2;
	private TextView ed_text2;
	private TextView chang_title;
	private TextView tv_prompt;

	private RelativeLayout changenichen_ly;
	private RelativeLayout changenichen_ly2;
	private RelativeLayout changenichen_ly3;
	private RelativeLayout changenichen_ly4;
	private RelativeLayout changenichen_ly5;
	private RelativeLayout changenichen_ly6;
	private EditText ed_up3;
	private TextView ed_text3;
	private EditText ed_up4;
	private TextView ed_text4;
	private EditText ed_up5;
	private TextView ed_text5;
	private EditText ed_up6;
	private TextView ed_text6;

	/**
	 * The value the screen opened with; both leaving and saving compare against it, and it must be
	 * non-null because length() and equals are called on it.
	 */
	private String oldn;
	private int idCardType;
	private SwipeBackLayout mSwipeBackLayout;

	/**
	 * The field title from the TITLE extra; every branch in this class keys off its exact text.
	 */
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changenichen_layout);

        up_back = (ImageView) findViewById(R.id.up_back);
        bt_save = (TextView) findViewById(R.id.bt_save);
        chang_title = (TextView) findViewById(R.id.chang_title);
        tv_prompt = (TextView) findViewById(R.id.tv_prompt);
        changenichen_ly = (RelativeLayout) findViewById(R.id.changenichen_ly);
        ed_text = (TextView) findViewById(R.id.ed_text);
        ed_up = (EditText) findViewById(R.id.ed_up);
        changenichen_ly2 = (RelativeLayout) findViewById(R.id.changenichen_ly2);
        ed_up2 = (EditText) findViewById(R.id.ed_up2);
        ed_text2 = (TextView) findViewById(R.id.ed_text2);
        changenichen_ly3 = (RelativeLayout) findViewById(R.id.changenichen_ly3);
        ed_up3 = (EditText) findViewById(R.id.ed_up3);
        ed_text3 = (TextView) findViewById(R.id.ed_text3);
        changenichen_ly4 = (RelativeLayout) findViewById(R.id.changenichen_ly4);
        ed_up4 = (EditText) findViewById(R.id.ed_up4);
        ed_text4 = (TextView) findViewById(R.id.ed_text4);
        changenichen_ly5 = (RelativeLayout) findViewById(R.id.changenichen_ly5);
        ed_up5 = (EditText) findViewById(R.id.ed_up5);
        ed_text5 = (TextView) findViewById(R.id.ed_text5);
        changenichen_ly6 = (RelativeLayout) findViewById(R.id.changenichen_ly6);
        ed_up6 = (EditText) findViewById(R.id.ed_up6);
        ed_text6 = (TextView) findViewById(R.id.ed_text6);

		oldn = getIntent().getStringExtra("NICHEN");
		title = getIntent().getStringExtra("TITLE");
		String promptString = getIntent().getStringExtra("prompt");
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		chang_title.setText(title);
		// Both emergency-contact phone titles share row 2, and only the mobile variant is limited
		// to digits.
		if ("紧急联系人固定电话".equals(title) || "紧急联系人手机".equals(title)) {

			// 修改紧急联系人页面单独处理
			changenichen_ly.setVisibility(View.GONE);
			changenichen_ly2.setVisibility(View.VISIBLE);

			ed_text2.setText(promptString);
			if ("紧急联系人手机".equals(title)) {
				ed_up2.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			// The prefill is cut to 18 characters: a 20-character value shows characters 0 to 17,
			// with the cursor at 18.
			if (oldn.length() <= 18) {
				ed_up2.setText(oldn);
				ed_up2.setSelection(oldn.length());
			} else {
				ed_up2.setText(oldn.subSequence(0, 18).toString());
				ed_up2.setSelection(oldn.subSequence(0, 18).toString().length());
			}
		} else if ("每月跑步距离".equals(title)) {
			changenichen_ly.setVisibility(View.GONE);
			changenichen_ly3.setVisibility(View.VISIBLE);
			ed_text3.setText(promptString);
			ed_up3.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Values longer than 4 characters are replaced with 9999 instead of being truncated,
			// so 12345 shows as 9999.
			if (oldn.length() <= 4) {
				ed_up3.setText(oldn);
				ed_up3.setSelection(oldn.length());
			} else {
				ed_up3.setText("9999");
				ed_up3.setSelection(4);
			}
			ed_up3.setOnEditorActionListener(this);
		} else if ("每周跑步次数".equals(title)) {
			changenichen_ly.setVisibility(View.GONE);
			changenichen_ly4.setVisibility(View.VISIBLE);
			ed_text4.setText(promptString);
			ed_up4.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The same kind of cap at 3 characters: anything longer shows as 999.
			if (oldn.length() <= 3) {
				ed_up4.setText(oldn);
				ed_up4.setSelection(oldn.length());
			} else {
				ed_up4.setText("999");
				ed_up4.setSelection(3);
			}

			ed_up4.setOnEditorActionListener(this);
		} else if ("居住地址".equals(title)||"紧急联系人地址".equals(title)) {
			changenichen_ly.setVisibility(View.GONE);
			changenichen_ly5.setVisibility(View.VISIBLE);
			ed_text5.setText(promptString);
			// Addresses are prefilled up to 60 characters, nicknames up to 16, and every other
			// title up to 50.
			if (oldn.length() > 60) {
				ed_up5.setText(oldn.substring(0, 60));
				ed_up5.setSelection(60);
			} else {
				ed_up5.setText(oldn);
				ed_up5.setSelection(oldn.length());
			}

			ed_up5.setOnEditorActionListener(this);
		} else if("昵称".equals(title)){
            changenichen_ly.setVisibility(View.GONE);
            changenichen_ly6.setVisibility(View.VISIBLE);
            ed_text6.setText(promptString);

            if (oldn.length() > 16) {
                ed_up6.setText(oldn.substring(0, 16));
                ed_up6.setSelection(16);
            } else {
                ed_up6.setText(oldn);
                ed_up6.setSelection(oldn.length());
            }

            ed_up6.setOnEditorActionListener(this);
        }

		else {
			// Any title not matched above, including the pinyin name, uses the default row ed_up,
			// which is the row the other branches hide.
			ed_text.setText(promptString);
			if (oldn.length() > 50) {
				ed_up.setText(oldn.substring(0, 50));
				ed_up.setSelection(50);
			} else {
				ed_up.setText(oldn);
				ed_up.setSelection(oldn.length());
			}
			ed_up.setOnEditorActionListener(this);
		}
		// A type extra of 1 shows the extra hint line; only for the 姓名全拼 title is its text
		// replaced with a format example.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 1) {
			tv_prompt.setVisibility(View.VISIBLE);
            if("姓名全拼".equals(title))
            {
                tv_prompt.setText("正确格式:如李明:Li Ming,李西安:Li Xi'an");
            }
		}
		up_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads from the same field that onCreate made visible for this title.
				String trim;
				if ("紧急联系人固定电话".equals(title) || "紧急联系人手机".equals(title)) {
					trim = ed_up2.getText().toString();
				} else if ("每月跑步距离".equals(title)) {
					trim = ed_up3.getText().toString();
				} else if ("每周跑步次数".equals(title)) {
					trim = ed_up4.getText().toString();
				} else if ("居住地址".equals(title)||"紧急联系人地址".equals(title)) {
					trim = ed_up5.getText().toString();
				}else if("昵称".equals(title)){
                    trim = ed_up6.getText().toString();
                }

				else {
					trim = ed_up.getText().toString();
				}
				// Unchanged text closes the screen directly; any difference asks before discarding
				// the edit.
				if (oldn.equals(trim)) {
					scrollToFinishActivity();

				} else {
					ShowPickDialog();
				}

			}
		});
		bt_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String trim;
				if ("紧急联系人固定电话".equals(title) || "紧急联系人手机".equals(title)) {
					trim = ed_up2.getText().toString();
				} else if ("每月跑步距离".equals(title)) {
					trim = ed_up3.getText().toString();
				} else if ("每周跑步次数".equals(title)) {
					trim = ed_up4.getText().toString();
				} else if ("居住地址".equals(title)||"紧急联系人地址".equals(title)) {
					trim = ed_up5.getText().toString();
				}
				else if("昵称".equals(title)){
                    trim = ed_up6.getText().toString();
                }
				else {
					trim = ed_up.getText().toString();
				}
				// Blank or whitespace-only input is refused, but a non-blank value is returned
				// untrimmed.
				if (trim.trim().length() == 0) {

					Toast.makeText(ChangeNichen.this, "输入内容不能为空", Toast.LENGTH_LONG)
							.show();
				} else if (oldn.equals(trim)) {
					// Saving an unchanged value closes the screen without setting a result, so the
					// caller does not see RESULT_OK.
					scrollToFinishActivity();

				} else {
					if("姓名全拼".equals(title)){
					// Pinyin names are capitalized before the Tools.isPinYing check, and the
					// capitalized form is what gets returned.
					trim = upperString(trim);
					if(!Tools.isPinYing(trim)){
						Toast.makeText(ChangeNichen.this, "请填写正确的姓名全拼",
								Toast.LENGTH_SHORT).show();
						return;
					  }
					}
					Intent intent = new Intent();
					// The text goes back under NewNICHEN whichever field was edited.
					intent.putExtra("NewNICHEN", trim);
					ChangeNichen.this.setResult(RESULT_OK, intent);
					scrollToFinishActivity();

				}

			}
		});
	}

	/**
	 * 转换为首字母大写
	 */
	private String upperString(String str){
		// Splits on single spaces and rejoins with one space; for example, "li  xi'an" gives the
		// pieces li, empty and xi'an and returns "Li Xi'an". Only the first letter of each piece
		// changes.
		String[] strs = str.split(" ");
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<strs.length;i++){
			// 连续空格会产生空片段
			if (strs[i].length() == 0) {
				continue;
			}
			sb.append(strs[i].substring(0, 1).toUpperCase() + strs[i].substring(1));
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	/**
	 * The button roles are the reverse of ChangeCredentials: here the negative button closes the
	 * screen and the positive one only dismisses the dialog.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.Dialogtitle)
				.setMessage(R.string.DialogMessage)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						scrollToFinishActivity();
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the back key on its down event with the same unsaved-change check as the back
		// icon.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			String trim;
			if ("紧急联系人固定电话".equals(title) || "紧急联系人手机".equals(title)) {
				trim = ed_up2.getText().toString();
			} else if ("每月跑步距离".equals(title)) {
				trim = ed_up3.getText().toString();
			} else if ("每周跑步次数".equals(title)) {
				trim = ed_up4.getText().toString();
			} else if ("居住地址".equals(title)||"紧急联系人地址".equals(title)) {
				trim = ed_up5.getText().toString();
			}else if("昵称".equals(title)){
                trim = ed_up6.getText().toString();
            }
			else {
				trim = ed_up.getText().toString();
			}
			if (oldn.equals(trim)) {
				scrollToFinishActivity();
			} else {
				ShowPickDialog();
			}
		}

		// Returns false for every key, reporting the event as not consumed.
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true marks every editor action as handled, so the keyboard action key on
		// fields given this listener skips the default handling.
		return true;
	}

}
