// Stand-in for SwipeBackLayout's activity base (me.imid.swipebacklayout.lib.app.SwipeBackActivity), written from
// the app's calls: a support-v4 FragmentActivity whose content sits in a SwipeBackLayout, so a swipe from the left
// edge, or scrollToFinishActivity(), finishes the screen.
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends FragmentActivity {
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSwipeBackLayout = new SwipeBackLayout(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mSwipeBackLayout.attachToActivity(this);
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	/** Finishes the screen, sliding it out to the right. */
	public void scrollToFinishActivity() {
		finish();
		overridePendingTransition(0, android.R.anim.slide_out_right);
	}
}
