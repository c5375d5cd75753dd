/*
 * Shows a result page whose two controls each record an outcome for the calling activity and then
 * close it through the swipe-back slide-out; it holds no other state or logic.
 */
package com.selmeria.shmarathon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Reports its outcome to the caller: RESULT_FIRST_USER from the button, RESULT_OK from the back icon. The
 * hardware back key sets nothing, so the caller gets the default RESULT_CANCELED.
 */
public class PointsApplyResultActivity extends SwipeBackActivity {

	private Button points_apply_result_bt;
	private SwipeBackLayout mSwipeBackLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.points_apply_result_layout);
		ImageView back = (ImageView)findViewById(R.id.points_apply_result_back);
		points_apply_result_bt = (Button)findViewById(R.id.points_apply_result_bt);
		// Left-edge swipe-back with a transparent scrim.
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);  
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		points_apply_result_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result is set before the slide-out starts, so it is already in place when
				// the activity finishes.
				setResult(RESULT_FIRST_USER);
				scrollToFinishActivity();
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				scrollToFinishActivity();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
	
}
