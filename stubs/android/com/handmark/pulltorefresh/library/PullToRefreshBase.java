// Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), written from the
// app's calls: a vertical layout around a refreshable view. A pull past the view's start or end, where the mode
// allows it, shows a loading header or footer and calls onRefresh; onRefreshComplete() hides it again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final String LOADING = "加载中...";

	private final T mRefreshableView;
	private final TextView mHeader, mFooter;
	private final float mPullDistance;
	/**
	 * Only setMode changes this mode. The stub reads no ptrMode attribute from the layout, whereas
	 * Android-PullToRefresh takes the mode from that attribute.
	 */
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private float mStartY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPullDistance = 60 * getResources().getDisplayMetrics().density;
		mHeader = createLoadingView(context);
		mFooter = createLoadingView(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addLoadingHeader(mHeader);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooter, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Places the loading header above the refreshable view. */
	protected void addLoadingHeader(View header) {
		super.addView(header, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private static TextView createLoadingView(Context context) {
		TextView view = new TextView(context);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER);
		view.setText(LOADING);
		view.setVisibility(GONE);
		return view;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public boolean isHeaderShown() {
		return mHeader.getVisibility() == VISIBLE;
	}

	public boolean isFooterShown() {
		return mFooter.getVisibility() == VISIBLE;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				String text = LOADING + "\n最后更新：" + label;
				mHeader.setText(text);
				mFooter.setText(text);
			}
		};
	}

	/** Watches the touches on their way to the refreshable view for a pull past its start or end. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mStartY = y;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			boolean atStart = !mRefreshableView.canScrollVertically(-1);
			boolean atEnd = !mRefreshableView.canScrollVertically(1);
			if (mRefreshing || !(atStart || atEnd)) {
				// measure a pull from where the view reached its edge
				mStartY = y;
			} else if (atStart && y - mStartY > mPullDistance && (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH)) {
				// The refresh starts while the finger is still moving, as soon as the pull passes
				// 60 dp. Android-PullToRefresh instead waits for the finger to lift after a long
				// enough pull.
				startRefresh(mHeader);
			} else if (atEnd && mStartY - y > mPullDistance && (mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH)) {
				startRefresh(mFooter);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startRefresh(TextView loadingView) {
		mRefreshing = true;
		loadingView.setVisibility(VISIBLE);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}
}
