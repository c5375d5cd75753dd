/*
 * Hosts the binding fragment under a title chosen from the "code" extra and relays its outcome.
 * When a result for request code 1 arrives, a successful result's intent is passed back unchanged
 * to this screen's caller. This screen then slides closed whether the result succeeded or not.
 */
package com.selmeria.shmarathon;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.selmeria.shmarathon.fragment.BindingFragment;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class BindingActivity extends SwipeBackActivity {

	/**
	 * Created along with the activity and placed into flayout_binding once, in onCreate; replace
	 * drops any fragment already in that container.
	 */
	private BindingFragment bindingFragment = new BindingFragment();
	private FragmentManager fragmentManager ;
	
	private View btn_bindg_back ;
	private TextView binding_title;
	private SwipeBackLayout mSwipeBackLayout;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.binding_activity); 
		
		btn_bindg_back = findViewById(R.id.btn_bindg_back);
		binding_title = (TextView) findViewById(R.id.binding_title) ;
		
		// A missing extra reads as 0, and like any value outside 1 to 4 it leaves the layout's own
		// title text.
		int code = getIntent().getIntExtra("code", 0);
		if (code == 4 || code == 3) {
			binding_title.setText("身份验证");
		} else if (code == 1) {
			binding_title.setText("手机验证");
		} else if (code == 2) {
			binding_title.setText("邮箱验证");
		}
		//左滑结束activity
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		btn_bindg_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollToFinishActivity() ;
			}
		});
		
		fragmentManager = getFragmentManager(); 
		FragmentTransaction transaction = fragmentManager.beginTransaction(); 
		transaction.replace(R.id.flayout_binding, bindingFragment); 
		transaction.commit(); 
		
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes get only the super call here.
		if (requestCode == 1) {
			/**
			 * 接收请求码为1的返回信息
			 * 成功时将返回的intent原样返回
			 * 返回此类的前一个界面
			 */
			if (resultCode == RESULT_OK) {
				this.setResult(RESULT_OK, data);
			}
			// Also runs after a non-OK result, so a cancelled step still closes this screen and
			// the caller receives the default canceled result.
			scrollToFinishActivity() ;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
}
