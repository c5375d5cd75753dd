/*
 * Hosts password recovery as two tabs, by phone and by email, each backed by a fragment placed in
 * forget_layout. Tapping a tab header calls setTabSelection. That method clears both indicator
 * images lin1 and lin2, then marks the chosen one. In one transaction it shows or adds that tab's
 * fragment and hides the other one if visible. Each fragment is created once and kept in a field,
 * so switching tabs hides it rather than recreating it.
 */
package com.selmeria.shmarathon;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmeria.shmarathon.fragment.EmailRetrieveFragment;
import com.selmeria.shmarathon.fragment.PhoneRetrieveFragment;
import com.umeng.message.PushAgent;

public class ForgetpwActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Comes from getFragmentManager rather than the support manager, so both retrieve fragments
	 * must extend android.app.Fragment.
	 */
	private FragmentManager fragmentManager;
	private ImageView btn_forget_back;
	private RelativeLayout phoneget_layout, emailget_layout;
	private TextView tv1, tv2, tv_tips1;
	private ImageView lin1, lin2;
	private PhoneRetrieveFragment phonefragment;
	private EmailRetrieveFragment emailfragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgetpw_layout);

		PushAgent.getInstance(this).onAppStart();

		init();

		// Phone recovery is the tab shown first.
		setTabSelection(0);

		btn_forget_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void init() {
		btn_forget_back = (ImageView) findViewById(R.id.btn_forget_back);

		emailget_layout = (RelativeLayout) findViewById(R.id.emailget_layout);
		phoneget_layout = (RelativeLayout) findViewById(R.id.phoneget_layout);

		tv_tips1 = (TextView) findViewById(R.id.tv_tips);
		// The rules are fixed text set here rather than taken from a resource.
		tv_tips1.setText("请根据以下规则修改密码：\n   1、密码长度8位至16位；\n   2、密码必须包含字母大写、字母小写、特殊符号、" +
				"数字四类中的三类；\n   3、密码必须避免连续3位的键盘排序（如123，qwe）；");

		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		lin1 = (ImageView) findViewById(R.id.lin1);
		lin2 = (ImageView) findViewById(R.id.lin2);

		fragmentManager = getFragmentManager();

		emailget_layout.setOnClickListener(this);
		phoneget_layout.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phoneget_layout:
			setTabSelection(0);
			break;
		case R.id.emailget_layout:
			setTabSelection(1);
			break;
		default:
			break;
		}

	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示手机找回，1表示邮箱找回。
	 */
	private void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		resetBtn();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 0:
			lin1.setBackgroundResource(R.drawable.title);
			// Created on first selection and reused afterwards.
			if (phonefragment == null) {
				// 如果phonefragment为空，则创建一个并添加到界面上
				phonefragment = new PhoneRetrieveFragment();
			}
			// A fragment that is already added is only shown again, which keeps its state; adding
			// it a second time is not allowed.
			if (phonefragment.isAdded()) {
				transaction.show(phonefragment);
			} else {
				transaction.add(R.id.forget_layout, phonefragment);
			}
			// Hides the other tab only if it exists and is visible. For example, on the first call
			// emailfragment is null and nothing is hidden.
			if (emailfragment != null && emailfragment.isVisible()) {
				transaction.hide(emailfragment);
			}
			break;
		case 1:
			lin2.setBackgroundResource(R.drawable.title);
			if (emailfragment == null) {
				emailfragment = new EmailRetrieveFragment();
			}
			if (emailfragment.isAdded()) {
				transaction.show(emailfragment);
			} else {
				transaction.add(R.id.forget_layout, emailfragment);
			}
			if (phonefragment != null && phonefragment.isVisible()) {
				transaction.hide(phonefragment);
			}
		default:
			break;
		}
		// All show, add and hide steps take effect together at commit.
		transaction.commit();

	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void resetBtn() {
		// Both indicators are set to white so that only the one set afterwards stands out.
		lin1.setBackgroundResource(R.color.white);
		lin2.setBackgroundResource(R.color.white);;
	}

}
