/*
 * Shows an about screen whose body is the settings_about_content string with an indented first
 * line. The user can leave by a left-edge swipe, the back arrow or the back key, and all three use
 * the same slide-out finish. Tapping the phone number opens the dialer with that number filled in.
 */
package com.selmeria.shmarathon;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class AboutUsActivity extends SwipeBackActivity {

	private SwipeBackLayout mSwipeBackLayout;
	
	private ImageView about_us_back;
	private TextView about_us_phone_content;
	private TextView about_us_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
		setContentView(R.layout.about_us_layout);
		
		about_us_back = (ImageView) findViewById(R.id.about_us_back);
		about_us_phone_content = (TextView) findViewById(R.id.about_us_phone_content);
		about_us_content = (TextView) findViewById(R.id.about_us_content);
		
		StringBuilder str = new StringBuilder() ;
		// Two full-width spaces indent the first line of the paragraph, in the usual layout for
		// Chinese text.
		str.append("　　");
		str.append(getResources().getString(R.string.settings_about_content));
		about_us_content.setText(str);
		
		//左滑结束activity
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setScrimColor(Color.TRANSPARENT);
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		
		about_us_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToFinishActivity();
			}
		});
		
		about_us_phone_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so nothing is
				// called until the user confirms.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + about_us_phone_content.getText().toString()));  
				AboutUsActivity.this.startActivity(intent);  
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		scrollToFinishActivity();
	}
}
