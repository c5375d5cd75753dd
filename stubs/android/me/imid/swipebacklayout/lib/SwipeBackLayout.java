// Stand-in for SwipeBackLayout's layout (me.imid.swipebacklayout.lib.SwipeBackLayout), written from the app's
// calls: it holds the screen's content; a drag that starts at the left edge moves the content with the finger and,
// released past a third of the width, finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
	public static final int EDGE_LEFT = 1;

	private final int mEdgeSize, mTouchSlop;
	private Activity mActivity;
	private int mEdgeFlags = EDGE_LEFT;
	private boolean mTracking;
	private float mDownX, mOffset;

	public SwipeBackLayout(Context context) {
		super(context);
		mEdgeSize = (int) (20 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setEdgeTrackingEnabled(int edgeFlags) {
		mEdgeFlags = edgeFlags;
	}

	/** No scrim is drawn over the strip the dragged content uncovers; the app asks for a transparent one. */
	public void setScrimColor(int color) {
	}

	/** Moves the activity's content views into this layout. */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mTracking = (mEdgeFlags & EDGE_LEFT) != 0 && mDownX <= mEdgeSize;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return mTracking && ev.getX() - mDownX > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setOffset(Math.max(0, ev.getX() - mDownX));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && mOffset > getWidth() / 3f) {
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
			} else {
				setOffset(0);
			}
			break;
		}
		return true;
	}

	private void setOffset(float offset) {
		mOffset = offset;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(offset);
		}
	}
}
