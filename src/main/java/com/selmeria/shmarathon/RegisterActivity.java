/*
 * Runs the registration screen, which holds the phone, email and picture-verification forms as
 * fragments in one container. onCreate picks the first form from the stored verification mode, or
 * on recreation takes back the restored fragments by tag. showtab adds each fragment once under
 * the tag of its index and later only shows or hides it, and it sets the screen title. The switch
 * text below the form swaps between the phone and email forms.
 */
package com.selmeria.shmarathon;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmeria.shmarathon.fragment.EmailRegFragment;
import com.selmeria.shmarathon.fragment.PhoneRegFragment;
import com.selmeria.shmarathon.fragment.PicVertifiRegFragment;
import com.selmeria.shmarathon.util.Tools;
import com.umeng.message.PushAgent;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private ImageView btn_back;
	private LinearLayout reg_linearlaout;
	private FragmentManager fragmentManager;
	private EmailRegFragment emailRegFragment;
	private PhoneRegFragment phoneRegFragment;
	private PicVertifiRegFragment picVertifiRegFragment;
	private TextView tv_qemail, reg_title, tv_tips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		PushAgent.getInstance(this).onAppStart();
		btn_back = (ImageView) findViewById(R.id.btn_back);
		reg_linearlaout = (LinearLayout) findViewById(R.id.reg_linearlaout);
		tv_qemail = (TextView) findViewById(R.id.tv_qemail);
		reg_title = (TextView) findViewById(R.id.reg_title);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
		// The rules text is set in code: 8 to 16 characters, three of four classes (upper case,
		// lower case, symbols, digits), and no run of three keyboard-adjacent keys.
		tv_tips.setText("请根据以下规则修改密码："
				+ "\n   1、密码长度8位至16位；"
				+ "\n   2、密码必须包含字母大写、字母小写、特殊符号、数字四类中的三类；"
				+ "\n   3、密码必须避免连续3位的键盘排序（如123，qwe）；");
		fragmentManager = getFragmentManager();

		// Mode "1" starts with phone registration, and mode "2" with picture verification. Any
		// other value shows no fragment until the switch text is tapped. When the activity is
		// recreated (e.g. on rotation) the restored fragments are still attached and keep the tab
		// the user was on: take them back instead of adding new ones over them.
		if (savedInstanceState != null) {
			phoneRegFragment = (PhoneRegFragment) fragmentManager.findFragmentByTag("0");
			emailRegFragment = (EmailRegFragment) fragmentManager.findFragmentByTag("1");
			picVertifiRegFragment = (PicVertifiRegFragment) fragmentManager.findFragmentByTag("2");
		} else if (Tools.getVerificationModeForReg(this).equals("1")) {
			showtab(0);
		} else if (Tools.getVerificationModeForReg(this).equals("2")) {
			showtab(2);
		}
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_qemail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String temp = tv_qemail.getText().toString();
				// The branch is chosen by comparing the shown text with these literals, so the
				// tv_qiephone and tv_qieemail resources must hold exactly these texts, or a tap
				// does nothing.
				if (temp.equals("切换邮箱注册")) {
					showtab(1);
					tv_qemail.setText(R.string.tv_qiephone);
				} else if (temp.equals("切换手机注册")) {
					showtab(0);
					tv_qemail.setText(R.string.tv_qieemail);
				}
			}
		});
	}

	/**
	 * Empty; clicks are handled by the listeners set in onCreate.
	 */
	@Override
	public void onClick(View v) {

	}

	/**
	 * Index 0 is phone, 1 email and 2 picture verification; any other index commits an empty
	 * transaction. The tags "0", "1" and "2" are the ones onCreate looks up after a recreation.
	 */
	public void showtab(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (index) {
		case 0:
			if (phoneRegFragment == null) {
				phoneRegFragment = new PhoneRegFragment();
			}
			// A fragment is added only once, since adding one that is already added throws
			// IllegalStateException; after that it is only shown.
			if (phoneRegFragment.isAdded()) {
				transaction.show(phoneRegFragment);
			} else {
				transaction.add(R.id.reg_flayout, phoneRegFragment, "0");
			}
			// The phone and email fragments hide each other; the picture-verification fragment
			// is hidden when the email one is shown (case 1).
			if (emailRegFragment != null && emailRegFragment.isVisible()) {
				transaction.hide(emailRegFragment);
			}
			reg_title.setText("手机注册");
			break;

		case 1:

			if (emailRegFragment == null) {
				emailRegFragment = new EmailRegFragment();
			}
			if (emailRegFragment.isAdded()) {
				transaction.show(emailRegFragment);
			} else {
				transaction.add(R.id.reg_flayout, emailRegFragment, "1");
			}
			if (phoneRegFragment != null && phoneRegFragment.isVisible()) {
				transaction.hide(phoneRegFragment);
			}
			if (picVertifiRegFragment != null && picVertifiRegFragment.isVisible()) {
				transaction.hide(picVertifiRegFragment);
			}
			reg_title.setText("邮箱注册");
			break;

		case 2:
			if (picVertifiRegFragment == null) {
				picVertifiRegFragment = new PicVertifiRegFragment();
			}
			if (picVertifiRegFragment.isAdded()) {
				transaction.show(picVertifiRegFragment);
			} else {
				transaction.add(R.id.reg_flayout, picVertifiRegFragment, "2");
			}
			// This case hides no other fragment and keeps the phone-registration title.
			reg_title.setText("手机注册");
			break;
		}
		// commit schedules the transaction on the main thread, so the fragment changes take effect
		// after this method returns.
		transaction.commit();
	}

}
